package com.talratec.smsboxad;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ti.fbchat.R;

/**
 * The about box: layout licensing showing the about_licensing text.
 */
public class About {
	private final Context mContext;

	public About(Context context) {
		mContext = context;
	}

	public void showLicenseDialog() {
		// The layout is inflated without a parent, since the dialog supplies its own container.
		// The OK button only dismisses the dialog.
		View view = LayoutInflater.from(mContext).inflate(R.layout.licensing, null);
		((TextView) view.findViewById(R.id.license_view)).setText(R.string.about_licensing);
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.app_name)
				.setView(view)
				.setPositiveButton(R.string.ok, null)
				.show();
	}
}
