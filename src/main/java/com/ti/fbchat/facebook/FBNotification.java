package com.ti.fbchat.facebook;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.talratec.smsboxad.SettingPreference;
import com.ti.fbchat.R;

public class FBNotification {
	private static int REG_NOTIFICATION_ID = 210;
	
	public static void removeRegNotification(Context ctx){
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(ns);
		mNotificationManager.cancel(REG_NOTIFICATION_ID);
	}
	public static int getRegNotiImage(FBService.REG_STATE state){
		int ret = R.drawable.pfc_offline;
		
		if (FBService.REG_STATE.Unavailable == state) {
			ret = R.drawable.pfc_offline;
		}
		else if (FBService.REG_STATE.Available == state) {
			ret = R.drawable.pfc_online;
		}
		else if (FBService.REG_STATE.Trying == state) {
			ret = R.drawable.pfc_offline;
		}

		return ret;
	}
	public static void setRegNotification(String status,FBService.REG_STATE state,Context ctx) {
		if (!SettingPreference.isServiceNotification(ctx)) {
			return;
		}
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(ns);

		CharSequence tickerText = null;
		CharSequence contentTitle = "PFC";
		CharSequence contentText = TextUtils.isEmpty(status) ? state.toString() : status;
		int notificationID = REG_NOTIFICATION_ID;
		long when = System.currentTimeMillis();
		
		Intent notificationIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
		
		Notification notification = null;
		if (SettingPreference.getBoolValue("notification_visible", true, ctx)) {
			notification = new Notification(getRegNotiImage(state), tickerText, when);
		}
		else {
			notification = new Notification(0, "", when);
		}

		//Mark the notification as ongoing.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		notification.setLatestEventInfo(ctx, contentTitle, contentText, contentIntent);
	    mNotificationManager.notify(notificationID, notification);
	}	
}
