/*
 * Shared static utilities plus an abstract contacts interface whose concrete class is chosen by
 * platform level. getObject lazily creates one instance, HelperOld on SDK level DONUT or lower and
 * HelperNew above, and returns that same instance on every later call. The static members check
 * installed packages, dump cursors, copy streams, hold a reference-counted partial wake lock and
 * create backup folders on external storage.
 */
package com.talratec.smsboxad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class Helper {

	public static final String PAID_PACKAGE = "com.ti.fbchatpaid";
	public static final String FREE_PACKAGE = "com.ti.fbchat";

	public static PowerManager mPM = null;
	public static PowerManager.WakeLock mWL = null;
	public static int WAKELOCK_COUNTER = 0;
	/**
	 * Computed once, when the class loads.
	 */
	static boolean bIsOldOs = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT);
	static Helper mHelper = null;

	abstract public String getNameFromNumberEx( String number, Context c );
	abstract public Intent getIntentForContact(Activity parent, int requestCode);
	abstract public String getNumberFromURI(Uri uri, Activity parent);

	abstract public Bitmap getNamePhotoFromNumber(String number, String name,Context context);

	public static Helper getObject() {

		if (mHelper == null) {
			Log.d("SmartCall", "OS Version: " + Build.VERSION.SDK_INT+", is old:"+bIsOldOs);
			if (bIsOldOs)
				mHelper = new HelperOld();
			else
				mHelper = new HelperNew();
		}
		return mHelper;
	}

	public static boolean isBothVersionInstalled(Context context)
	{
		// True only when both packages are installed. Each check scans the full installed list, so
		// this makes two scans.
		return (isPackageInstalled(PAID_PACKAGE, context) && isPackageInstalled(FREE_PACKAGE, context));
	}
	
	/**
	 * Linear scan over every installed package, comparing names exactly.
	 */
	public static boolean isPackageInstalled(String pack, Context context) {
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
		for(int i=0;i<packs.size();i++) {
			PackageInfo p = packs.get(i);
			if (p.packageName.equals(pack)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Logs each column of the first row as text. A column that cannot be read as a string is
	 * skipped silently. On an empty cursor every read throws and is skipped, so an empty string is
	 * logged.
	 */
	public static void printCursorColom(Cursor mCursor) {
		try {
			StringBuffer info = new StringBuffer();
			mCursor.moveToFirst();
			for (int i = 0; i < mCursor.getColumnCount(); i++) {
				try {
					info.append(mCursor.getColumnName(i)).append(":").append(
							mCursor.getString(i)).append("(Str)").append("\n");
				} catch (Exception e) {
				}
			}
			Log.i("printCursorColom", info.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns no more bytes. Returns true on success and false if
	 * reading or writing throws. The output file is closed in every case, but in is left open for
	 * the caller, and an error while closing still propagates as IOException.
	 */
	public static boolean copy(InputStream in, File dst) throws IOException {
		Log.d("Helper", "Copy File: "+in+"==>"+dst.getAbsolutePath());
		OutputStream out = null;

		try {
			out = new FileOutputStream(dst);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null)
				out.close();
		}

		return false;
	}

	/**
	 * Each call adds one to the counter. The wake lock is created on first use and acquired only
	 * if not already held, so nested calls share a single lock. Example: two lockCPU calls and
	 * then one unlockCPU leave the counter at 1 and the lock held.
	 */
	public static synchronized void lockCPU(Context context) {
		WAKELOCK_COUNTER++;
		Log.i("Helper", "lockCPU : counter[" + WAKELOCK_COUNTER + "]");

		if (Helper.mPM == null)
			Helper.mPM = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
		if (mWL == null)
			Helper.mWL = Helper.mPM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"TiSpy.lock");

		if (mWL.isHeld())
			Log.i("Helper", "lockCPU: already locked");
		else
			mWL.acquire();

	}

	public static synchronized void unlockCPU() {
		WAKELOCK_COUNTER--;
		Log.i("Helper", "unlockCPU : counter[" + WAKELOCK_COUNTER + "]");

		// The lock is released only once the counter is back to 0 or below. The lock object is
		// then dropped, so the next lockCPU creates a fresh one.
		if (mWL != null && mWL.isHeld() && WAKELOCK_COUNTER<=0) {
			mWL.release();
			mWL = null;
		} else
			Log.i("Helper", "unlockCPU: already unlocked");
	}

	

	/**
	 * Creates the folder under external storage if it is missing and returns its path with a
	 * trailing slash, so callers can append a file name directly.
	 */
	public static String getDBBackupDir() {
		File path = new File(Environment.getExternalStorageDirectory() + "/pfc/dbs/");
		if(!path.exists())
			path.mkdirs();
		return path.getAbsolutePath() +"/";
	}
	public static String getImageBackupDir() {
		File path = new File(Environment.getExternalStorageDirectory() + "/pfc/images/");
		if(!path.exists())
			path.mkdirs();
		return path.getAbsolutePath() +"/";
	}
	public static String getAudioBackupDir() {
		File path = new File(Environment.getExternalStorageDirectory() + "/pfc/audio/");
		if(!path.exists())
			path.mkdirs();
		return path.getAbsolutePath() +"/";
	}
}
