package com.talratec.smsboxad;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/**
 * Exit timer: once the period passes without a touch, every registered screen is closed.
 */
public class Waiter extends Thread {
	private static final String TAG = "Waiter";
	private final long period;
	private final MyApplication app;
	private volatile long lastUsed;
	private volatile boolean stop = false;

	public Waiter(long period, MyApplication app) {
		this.period = period;
		this.app = app;
		touch();
	}

	public void run() {
		while (!stop) {
			// uptimeMillis stops during deep sleep, so time asleep does not count toward the idle
			// period.
			if (SystemClock.uptimeMillis() - lastUsed >= period) {
				Log.i(TAG, "Idle for " + period + " ms, closing all screens");
				// Touched first, so screens close once per idle period rather than on every
				// one-second check.
				touch();
				// Activities are finished on the main thread, so the close is posted there.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						app.finishAllActivity();
					}
				});
			}
			try {
				// Checks once a second, so the close can come up to 1 s after the period ends.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	public void touch() {
		lastUsed = SystemClock.uptimeMillis();
	}

	public void stopit() {
		stop = true;
		// The interrupt wakes the sleep, so the thread ends at once instead of after up to a
		// second.
		interrupt();
	}
}
