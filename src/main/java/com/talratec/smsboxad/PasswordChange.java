/*
 * Replaces the stored password using three fields: current, new and confirmation. Pressing save
 * runs the checks in order and shows a toast for the first one that fails. Only when all pass is
 * the new password written through SettingPreference and the activity finished.
 */
package com.talratec.smsboxad;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ti.asmack.R;

public class PasswordChange extends ControlActivity implements
		View.OnClickListener {

	private static String TAG = "PrivateSMS:singleSMS";

	public static String BUNDLE_NUMBER = "number";
	public static String BUNDLE_MESSAGE = "message";

	private Context mContext = null;

	private EditText mCurrPass = null;
	private EditText mNewPass = null;
	private EditText mConfNewPass = null;
	private Button mSave = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.passwordchange);
		mContext = this.getBaseContext();

		mCurrPass = (EditText) findViewById(R.id.currPass);
		mNewPass = (EditText) findViewById(R.id.newPass);
		mConfNewPass = (EditText) findViewById(R.id.confNewPass);
		mSave = (Button) findViewById(R.id.setPass);
		mSave.setOnClickListener(this);
	}

	@Override
	/**
	 * Call back called when activity ready to show us.
	 */
	protected void onResume() {
		super.onResume();
	}

	@Override
	/**
	 * Call back used when activity ready to suspend our working.
	 */
	protected void onPause() {
		super.onPause();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setPass:
			// The current password is compared only when one is stored; a null stored password
			// skips this check, so any text in the current field passes.
			if (SettingPreference.getPassword(this) != null
					&& !mCurrPass.getText().toString().equals(
							SettingPreference.getPassword(this))) {
				Toast toast = Toast.makeText(this,
						"Old password is wrong.", Toast.LENGTH_LONG);
				toast.show();
			} else if (TextUtils.isEmpty(mNewPass.getText()
					.toString())) {
				Toast toast = Toast.makeText(this,
						"Blank password is not allowed.",
						Toast.LENGTH_LONG);
				toast.show();
			} else if (!mNewPass.getText().toString().equals(
					mConfNewPass.getText().toString())) {
				Toast toast = Toast.makeText(this,
						"Password not mached.", Toast.LENGTH_LONG);
				toast.show();
			} else {
				// Reached when the new text is non-empty and equals the confirmation exactly, case
				// and spaces included; abc against abc with a trailing space is rejected above.
				SettingPreference.setPassword(mNewPass.getText()
						.toString(), this);
				this.finish();
			}
			break;
		}
	}
}
