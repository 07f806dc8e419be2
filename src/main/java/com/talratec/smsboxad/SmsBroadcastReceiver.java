package com.talratec.smsboxad;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.talratec.smsboxad.DatabaseInterface.SmsHistoryTable;

/**
 * The private message store: rows of smshistory, and the private notification of new ones.
 */
public class SmsBroadcastReceiver {
	private static final String TAG = "SmsBroadcastReceiver";
	private static final int PRIVATE_NOTIFICATION_ID = 211;

	/** The open screen that shows messages; it gets 1 for each stored incoming message. */
	public static Handler registeredHandler = null;

	/** Stores a message of the signed-in account; time is in ms. Returns the row id. */
	public static long addMessageInDatabase(Context context, String time, String number, String text, int type, String file) {
		String key = CallBroadcastReceiver.getSearchNumberString(number);
		ContentValues value = new ContentValues();
		value.put(SmsHistoryTable.KEY_NUMBER, number);
		// For long numbers this column holds the last 8 digits ("%51234567" becomes "51234567");
		// otherwise it holds the number as given.
		value.put(SmsHistoryTable.KEY_NUMBER_SHORT, key.startsWith("%") ? key.substring(1) : number);
		// Rows are tagged with the account signed in at the time of storing.
		value.put(SmsHistoryTable.KEY_OWNER_NUMBER, SettingPreference.getValue(SettingPreference.KEY_GOOGLE_USER, context));
		// time must be decimal digits; otherwise Long.parseLong throws NumberFormatException and
		// nothing is stored.
		value.put(SmsHistoryTable.KEY_TIME, Long.parseLong(time));
		value.put(SmsHistoryTable.KEY_TEXT, text);
		value.put(SmsHistoryTable.KEY_TYPE, type);
		value.put(SmsHistoryTable.KEY_FILE_PATH, file);
		value.put(SmsHistoryTable.KEY_MEDIA_TYPE, MMSHelper.parseMsgForMediaType(text));
		DatabaseInterface di = new DatabaseInterface(context);
		long id = di.insert(SmsHistoryTable.TABLE_NAME, value);
		di.close();
		Log.i(TAG, "stored message id:" + id + " type:" + type);
		return id;
	}

	/** Counts the message as unopened and shows the private notification, as the settings say. */
	public static void showNotification(String title, String address, Context context) {
		if (!SettingPreference.isPrivateNotification(context)) {
			return;
		}
		// Counted only when private notifications are on; otherwise the unopened count is left
		// unchanged.
		int unopened = SettingPreference.getPrivateUnopenSMS(context) + 1;
		SettingPreference.setPrivateUnopenSMS(unopened, context);

		String customTitle = SettingPreference.getCustomNotiTitle(context);
		CharSequence contentTitle = TextUtils.isEmpty(customTitle) ? title : customTitle;
		// Example: 1 gives "1 new message", 3 gives "3 new messages".
		CharSequence contentText = unopened + " new message" + (unopened > 1 ? "s" : "");
		Notification notification = new Notification(SettingPreference.getCustomNotiImage(context),
				contentTitle, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		if (SettingPreference.isLEDOn(context)) {
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			// The LED blinks green, 300 ms on and 1000 ms off.
			notification.ledARGB = Color.GREEN;
			notification.ledOnMS = 300;
			notification.ledOffMS = 1000;
		}
		if (SettingPreference.isVibrate(context)) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		String ringtone = SettingPreference.getRingtone(context);
		if (!TextUtils.isEmpty(ringtone)) {
			notification.sound = Uri.parse(ringtone);
		}
		Intent intent = new Intent(context, MainTabActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 and no flags, so every call reuses one PendingIntent. The intent is the
		// same every time.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 211 makes each new message replace the previous notification rather than
		// add one. removePrivateNotification cancels the same id.
		nm.notify(PRIVATE_NOTIFICATION_ID, notification);
	}

	public static void removePrivateNotification(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(PRIVATE_NOTIFICATION_ID);
	}
}
