package com.ti.fbchat.facebook;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talratec.smsboxad.CallService;

import java.util.HashMap;
import java.util.Iterator;

public class TimerManager extends BroadcastReceiver{
	private static final String TAG = "TimerManager";

	static String TIMER_ALARM = "com.ti.fbchat.facebook.TimerManager.TIMER_ALARM";

	static String TIMER_ID = "TimerID";

	private static int mID = 0;  

	static TimerManager mTimerManager = null;

	static HashMap<Integer, Timer> mObjects = new HashMap<Integer, Timer>();

	private Context mContext = null;  

	public TimerManager() {
	}

	class Timer {
		int id = -1;

		TiTask obj = null;

		PendingIntent intent = null;  

		public Timer(int id, TiTask obj, PendingIntent intent) {
			this.id = id;
			this.obj = obj;
			this.intent = intent;
		}
	}

	synchronized public void Init(Context context) {
		mID = 0;
		mContext = context.getApplicationContext();
	}

	synchronized public void shutdown() {
		Iterator inter = mObjects.values().iterator();

		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		while (inter.hasNext()) {
			Timer timer = (Timer) inter.next();
			if (timer != null) {  
				am.cancel(timer.intent);
			}
		}
	}

	synchronized public boolean isTimerExist(long timerID){
		return mObjects.get((int)timerID) != null;		
	}
	synchronized public boolean removeTimer(long timerID){
		boolean bRet = false;

		Timer timer = mObjects.get((int)timerID);

		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		if (timer != null) {
			am.cancel(timer.intent);
			mObjects.remove((int)timerID);
			bRet = true;
		}
		return bRet;
	}
	synchronized public long addTimer(int after, TiTask obj) {
		if (mID >= Integer.MAX_VALUE)
			mID = 0;

		int timerID = ++mID;

		Intent intent = new Intent(mContext, TimerManager.class);
		intent.setAction(TIMER_ALARM);
		intent.putExtra(TIMER_ID, timerID);

		PendingIntent mPendingAlarm = PendingIntent.getBroadcast(mContext,
				timerID, intent, 0);

		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		mObjects.put(timerID, new Timer(timerID, obj, mPendingAlarm));

		Log.i(TAG,"Timer Added: ID:[" + timerID + "], After:[" + after + "], Object:[" + obj + "]");

		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + after,
				mPendingAlarm);

		return timerID;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		CallService.coreThread.post(new Runnable() {
			public void run() {
				onThreadReceive(context,intent);			
			}
		});		
	}
	
	public void onThreadReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals(TIMER_ALARM)) {
			Bundle b = intent.getExtras();

			int timerID = b.getInt(TIMER_ID);
			Timer timer = mObjects.get(timerID);

			if (timer != null) {  
				Log.i(TAG,"Timer Fired: ID:[" + timerID + "], Object:[" + timer.obj + "]");
				if (timer.obj != null) {
					timer.obj.onTimerFired(timerID);  
				}
			}
			else {
				Log.w(TAG,"Timer Fired: ID:[" + timerID + "], but not found in map: may be expired..");
				Intent service = new Intent(context, CallService.class);
				context.startService(service);
			}
			mObjects.remove(timerID);  
		}
	}
}
