package com.talratec.smsboxad;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.talratec.smsboxad.DatabaseInterface.SmsHistoryTable;
import com.ti.fbchat.facebook.FBService;
import com.ti.fbchat.facebook.LooperThread;
import com.ti.fbchat.facebook.NetworkConnectivityListener;

import java.io.File;

/**
 * The app's service: keeps the chat service running, follows the network and makes the automatic
 * backup.
 */
public class CallService extends Service {
	private static final String TAG = "CallService";
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	public static LooperThread coreThread = new LooperThread();
	public static NetworkConnectivityListener mNetworkListener = null;

	/**
	 * onCreate creates the listener before registering this receiver, so the listener exists when
	 * the first broadcast arrives.
	 */
	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mNetworkListener.onReceive(context, intent);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		if (mNetworkListener == null) {
			mNetworkListener = new NetworkConnectivityListener();
		}
		mNetworkListener.Init(this);
		registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		// After the user has exited the app, the chat service is not started again.
		if (!SettingPreference.getBoolValue(SettingPreference.KEY_IS_APP_EXITED, this)) {
			startService(new Intent(this, FBService.class));
		}
		autoBackup();
		// START_STICKY: the system recreates the service after killing it, which runs this method
		// again with a null intent.
		return START_STICKY;
	}

	private void autoBackup() {
		int days = SettingPreference.getIntValue(SettingPreference.KEY_AUTO_BACK_DURATION_PREFERENCE_VALUE, 2, this);
		long last = Config.getLongValue(Config.LAST_AUTO_BACKUP_DATE_KEY, 0, this);
		long now = System.currentTimeMillis();
		// Backs up once the configured number of days (default 2) has passed since the last
		// successful backup; for example, 2 days is 172,800,000 ms. An empty export path leaves
		// the date unchanged, so the next start tries again.
		if (now - last >= days * DAY_MS && !TextUtils.isEmpty(DatabaseInterface.exportDatabase(this, null))) {
			Config.setLongValue(Config.LAST_AUTO_BACKUP_DATE_KEY, now, this);
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mConnectivityReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Deletes the message of that time, and its file. */
	public static void deleteFromPrivate(Context context, long time) {
		// Read before the row is deleted, because the file path is stored only on the row.
		PrivateMessage msg = DatabaseInterface.getMessageFromTime(time, context);
		if (msg != null && !TextUtils.isEmpty(msg.mImagePath)) {
			new File(msg.mImagePath).delete();
		}
		DatabaseInterface di = new DatabaseInterface(context);
		di.delete(SmsHistoryTable.TABLE_NAME, SmsHistoryTable.KEY_TIME + "=?", new String[] { "" + time });
		di.close();
	}

	/** Deletes every message of the number, matched as the conversation matches it. */
	public static void deleteAllFromPrivate(Context context, String number) {
		String key = CallBroadcastReceiver.getSearchNumberString(number);
		DatabaseInterface di = new DatabaseInterface(context);
		// A key with "%" comes from a long number, so LIKE matches every row whose number ends in
		// the same 8 digits. Shorter numbers match exactly.
		di.delete(SmsHistoryTable.TABLE_NAME, SmsHistoryTable.KEY_NUMBER + (key.contains("%") ? " LIKE ?" : "=?"),
				new String[] { key });
		di.close();
	}

	/** Deletes that SMS thread of the phone. */
	public static void deleteConversation(Context context, long threadId) {
		try {
			// Errors are only logged; if the provider refuses, the thread stays.
			context.getContentResolver().delete(Uri.parse("content://sms/conversations/" + threadId), null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
