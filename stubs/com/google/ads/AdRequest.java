package com.google.ads;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the old AdMob SDK's AdRequest: it only keeps what the app puts in it.
 */
public class AdRequest {
	/**
	 * Only stored and never read, whereas the SDK uses them when loading an ad.
	 */
	private final Set<String> mKeywords = new HashSet<String>();
	private final Set<String> mTestDevices = new HashSet<String>();

	public void addKeyword(String keyword) {
		mKeywords.add(keyword);
	}

	public void addTestDevice(String device) {
		mTestDevices.add(device);
	}
}
