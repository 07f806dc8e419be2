package com.google.ads;

/**
 * Stand-in for the old AdMob SDK's AdListener: only the call the AdView stand-in makes.
 */
public interface AdListener {
	void onFailedToReceiveAd(AdView ad);
}
