package com.talratec.smsboxad;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the forms: registers with the application for the exit timer while it lives.
 */
public class ControlActivity extends Activity {

	public MyApplication getApp() {
		return (MyApplication) getApplication();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered so the exit timer can close this screen. It is removed again in onDestroy.
		getApp().addActivity(this);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Any touch or key press restarts the idle period.
		getApp().touch();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApp().removeActivity(this);
	}
}
