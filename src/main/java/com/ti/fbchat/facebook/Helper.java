package com.ti.fbchat.facebook;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

public class Helper {
	public static final String TAG	 	 = "Helper";
	public static PowerManager mPM 	 = null;
	public static PowerManager.WakeLock mWL = null;
	
	public static WifiManager.WifiLock mWifiLock = null;

	public static int WAKELOCK_COUNTER = 0;
	public static int WIFILOCK_COUNTER = 0;
	
	static public synchronized void lockCPU(Context ctx){
		WAKELOCK_COUNTER++;
		Log.i(TAG, "lockCPU : counter[" + WAKELOCK_COUNTER + "]");
		
		if (mPM == null) {	
			mPM = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
		}	
		if (mWL == null) {
			mWL = mPM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TiSpy.lock");
		}

		if (mWL.isHeld()) {
			Log.i(TAG, "lockCPU: already locked");
		}
		else {
			mWL.acquire();
			
		}
	}

	static public synchronized void unlockCPU(){
		WAKELOCK_COUNTER--;
		Log.i(TAG, "unlockCPU : counter[" + WAKELOCK_COUNTER + "]");
		
		if ((mWL == null) || (mWL.isHeld() == false) || (WAKELOCK_COUNTER > 0)) {
			Log.i(TAG, "unlockCPU: already unlocked");
		}
		else {
			mWL.release();
			mWL = null;
		}
	}
	static public synchronized void lockWiFi(Context ctx){
		WIFILOCK_COUNTER++;
		Log.i(TAG, "lockWiFI : counter[" + WIFILOCK_COUNTER + "]");
		
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

		if (mWifiLock == null) {	
			mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,"MyWifiLock");
		}

		if(mWifiLock.isHeld()) {
			Log.i(TAG, "lockWiFi: already locked");
		}
		else {
			mWifiLock.acquire();
		}
	}
	static public synchronized void unlockWiFi(){
		WIFILOCK_COUNTER--;
		Log.i(TAG, "unlockWiFI : counter[" + WIFILOCK_COUNTER + "]");
		
		if ( (mWifiLock == null) || (mWifiLock.isHeld() == false) || (WIFILOCK_COUNTER > 0)) {
			Log.i(TAG, "unlockWiFI: already unlocked");
		}
		else {
			mWifiLock.release();
			mWifiLock = null;
		}
	}	
}
