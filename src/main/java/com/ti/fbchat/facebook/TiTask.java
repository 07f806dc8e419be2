package com.ti.fbchat.facebook;

import android.util.Log;

public class TiTask {
	private static final String TAG = TiTask.class.getName();

	public void onTimerFired(int timerID) {
		Log.i(TAG,"TiTask: onTimerFired: ID["+timerID+"]");
		//override to handle the timer
	}
}
