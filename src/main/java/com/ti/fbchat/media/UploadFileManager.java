package com.ti.fbchat.media;

import android.util.Log;

import java.util.HashMap;

/**
 * The uploads and downloads in flight, keyed by the database id of their message row, so a
 * conversation row bound again can find its transfer and show its progress.
 */
public class UploadFileManager {

	private static final String TAG = "UploadFileManager";

	/**
	 * Lives as long as the process; every access goes through the synchronized methods.
	 */
	private static final HashMap<Long, UploadMediaFile> mTransfers = new HashMap<Long, UploadMediaFile>();

	public static synchronized UploadMediaFile get(long id) {
		return mTransfers.get(id);
	}

	static synchronized void add(long id, UploadMediaFile transfer) {
		Log.i(TAG, "add: " + id);
		mTransfers.put(id, transfer);
	}

	/** Removes the entry only if it still belongs to this transfer. */
	static synchronized void remove(long id, UploadMediaFile transfer) {
		Log.i(TAG, "remove: " + id);
		// A newer transfer registered for the same id must not be removed when an older one ends.
		if (mTransfers.get(id) == transfer) {
			mTransfers.remove(id);
		}
	}
}
