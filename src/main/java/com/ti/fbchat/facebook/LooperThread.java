package com.ti.fbchat.facebook;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

public class LooperThread extends Thread {
	public volatile Handler mHandler;

	public LooperThread() {
		start();
		while(mHandler == null) {
			SystemClock.sleep(1);
		}
	}
	public void customRun(){
		//implement your stuff
	}
	public void run() {
		super.run();
		Looper.prepare();
		mHandler = new Handler() {
			public void handleMessage(Message msg){
				if (msg.what == 1) {
					mHandler.getLooper().quit();
				}
			}
		};
		customRun();
		Looper.loop();
	}
	public void post(Runnable runnable) {
		mHandler.post(runnable);
	}
	
	public void terminate() {
		mHandler.sendEmptyMessage(1);
	}
}
