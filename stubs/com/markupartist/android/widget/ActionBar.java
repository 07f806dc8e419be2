package com.markupartist.android.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the title-bar widget library the app used: a row holding a home button, a title
 * and one ImageButton per added action. Only the members the app calls.
 */
public class ActionBar extends LinearLayout {
	private final ImageButton mHome;
	private final TextView mTitle;
	private final LinearLayout mActions;

	/**
	 * Builds its children in code, whereas the library inflates them from its own layout resource.
	 */
	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mHome = new ImageButton(context);
		mHome.setVisibility(GONE);
		addView(mHome, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mTitle = new TextView(context);
		mTitle.setTextSize(18);
		addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mActions = new LinearLayout(context);
		addView(mActions, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setHomeAction(Action action) {
		bind(mHome, action);
	}

	public void setHomeImage(Bitmap bitmap) {
		mHome.setImageBitmap(bitmap);
		mHome.setVisibility(VISIBLE);
	}

	/** Keeps the spans, so the smiley status icons show. */
	public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}

	public void addAction(Action action) {
		ImageButton button = new ImageButton(getContext());
		bind(button, action);
		mActions.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	private void bind(ImageButton button, final Action action) {
		button.setImageResource(action.getDrawable());
		button.setVisibility(VISIBLE);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				action.performAction(view);
			}
		});
		if (action instanceof IntentAction) {
			((IntentAction) action).mButton = button;
		}
	}

	public interface Action {
		int getDrawable();

		void performAction(View view);

		ImageButton getImageButton();
	}

	public static class IntentAction implements Action {
		private final Context mContext;
		private final Intent mIntent;
		private final int mDrawable;
		ImageButton mButton;

		public IntentAction(Context context, Intent intent, int drawable) {
			mContext = context;
			mIntent = intent;
			mDrawable = drawable;
		}

		public int getDrawable() {
			return mDrawable;
		}

		public void performAction(View view) {
			// Lets ActivityNotFoundException through, whereas the library's IntentAction catches
			// it and shows a toast.
			mContext.startActivity(mIntent);
		}

		public ImageButton getImageButton() {
			return mButton;
		}
	}
}
