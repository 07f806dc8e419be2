package com.talratec.smsboxad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes stored photo bytes.
 */
public class BitmapScaler {
	private static final int THUMBNAIL_SIZE = 48;

	/** Null for null, empty or undecodable bytes; with thumbnail, a 48px copy. */
	public static Bitmap getBitmapFromBytes(Context context, byte[] bytes, boolean thumbnail) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bitmap != null && thumbnail) {
			// Both sides are forced to 48 px, so a non-square photo is stretched rather than
			// cropped.
			bitmap = Bitmap.createScaledBitmap(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true);
		}
		return bitmap;
	}
}
