package com.talratec.smsboxad;

import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.talratec.smsboxad.DatabaseInterface.SmsHistoryTable;
import com.ti.asmack.R;

/**
 * This class is used to store SMS information.
 */
public class SMSData {
	public long mTime = 0;
	public String mMessage = "";
	public int mType = 0;
	public String mFilePath = "";
	private View mView = null;
	public ProgressBar mProgressBar = null;
	public String mNumber = "";
	public int mMediaType = 0;
	public long mDatabaseID = -1;

	public SMSData(long time, String message, int type) {
		mTime = time;
		// A null message throws here.
		mMessage = new String(message);
		mType = type;
	}

	public void setView(View view) {
		mView = view;
		if (mView != null) {
			mView.setTag(this);
		}
		mProgressBar = getProgressBarFromView(view);
		if (mProgressBar != null) {
			// The progress bar is only shown for type 129.
			if (mType == MMSHelper.NATIVE_MMS_SENDING)
				mProgressBar.setVisibility(View.VISIBLE);
			else
				mProgressBar.setVisibility(View.GONE);
		}
		Log.i("SMSData", "setView: mView:" + mView);
	}

	public View getAssociatedView() {
		// The tag check catches a recycled view that was handed to another SMSData, returning null
		// so stale progress is not drawn on it.
		if (mView != null && mView.getTag().equals(this)) {
			return mView;
		} else {
			Log.i("SMSData", "getAssociatedView: mView:" + mView);
		}
		return null;
	}

	public ProgressBar getProgressBar() {
		if (getAssociatedView() != null) {
			return mProgressBar;
		}
		return null;
	}

	/**
	 * The types drawn on the other party's side: incoming messages and media (0, 2, 132, 133,
	 * 134) and the incoming and missed call entries (6, 8).
	 */
	public boolean isFromOtherParty() {
		return mType == SmsHistoryTable.SMS_TYPE_INCOMING
				|| mType == SmsHistoryTable.SMS_TYPE_INCOMING_UNREAD
				|| mType == MMSHelper.NATIVE_MMS_RECEIVED
				|| mType == MMSHelper.NATIVE_MMS_RECEIVING
				|| mType == MMSHelper.NATIVE_MMS_RECEIVING_UNREAD
				|| mType == SmsHistoryTable.SMS_TYPE_INCOMING_CALL
				|| mType == SmsHistoryTable.SMS_TYPE_MISS_CALL;
	}

	public ProgressBar getProgressBarFromView(View view) {
		ProgressBar progressBar = null;
		if (view != null) {
			// These types use the other party's progress bar.
			if (isFromOtherParty()) {
				progressBar = (ProgressBar) view
						.findViewById(R.id.other_progress);
			} else {
				progressBar = (ProgressBar) view.findViewById(R.id.my_progress);
			}
		}
		return progressBar;
	}
}
