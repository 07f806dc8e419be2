package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the old AdMob SDK's AdView (ad services are not rebuilt here): a view that layouts
 * can hold. It fetches nothing and shows nothing; loadAd tells the listener that no ad came.
 */
public class AdView extends View {
	private AdListener mListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (mListener != null) {
			// Called at once, on the caller's thread; the SDK reports only after an asynchronous
			// network fetch.
			mListener.onFailedToReceiveAd(this);
		}
	}
}
