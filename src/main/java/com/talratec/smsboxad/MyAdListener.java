package com.talratec.smsboxad;

import android.util.Log;

import com.google.ads.AdListener;
import com.google.ads.AdView;

/**
 * The listener the screens give their ad views.
 */
public class MyAdListener implements AdListener {
	public void onFailedToReceiveAd(AdView ad) {
		// A missing ad is only logged; nothing here asks for another.
		Log.i("MyAdListener", "No ad received");
	}
}
