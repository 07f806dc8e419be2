package com.ti.fbchat.facebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talratec.smsboxad.ChangeLog;
import com.talratec.smsboxad.ControlActivity;
import com.talratec.smsboxad.SettingPreference;
import com.ti.fbchat.R;

public class SignInForm extends ControlActivity implements View.OnClickListener {

	EditText user = null;
	EditText pass = null;
	Button okBtn = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.alert_dialog_text_entry);
		pass = (EditText)findViewById(R.id.password_edit);
		user = (EditText)findViewById(R.id.username_edit);
		okBtn = (Button)findViewById(R.id.ok_btn);
		okBtn.setOnClickListener(this);

		ChangeLog cl = new ChangeLog(this);
		if (cl.firstRun())
			cl.getLogDialog().show();
	}

	@Override
	protected void onDestroy()
	{	
		super.onDestroy();
		FBService.unRegisterForStatusupdate(mHandler);

		if (progress != null)
		{	
			progress.cancel();
		}
		progress = null;
	}

	ProgressDialog progress = null;

	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 201:
				if (progress != null) {
					progress.cancel();
				}
				progress = null;
				if((FBService.fbSerivce != null) && (FBService.fbSerivce.isFBServiceConnected())){
					SignInForm.this.finish();
				}else{
					showWarningDialog("Error","Fail to login: \n" + FBService.mLastLoginError);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.ok_btn:
			SettingPreference.setValue("google_user", user.getText().toString(),this);
			SettingPreference.setValue("google_user_pass", pass.getText().toString(),this);

			// Start a new requests to login and register a new event to wait for response/event
			if (progress != null) {
				progress.cancel();
			}
			progress = new ProgressDialog(this);
			progress.setTitle("Waiting ....");
			progress.setCancelable(false);
			progress.show();
			
			FBService.registerForStatusupdate(mHandler,201);
			FBService.restartService(this);
			break;
		}
	}
	private void showWarningDialog(String title,String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				SettingPreference.setValue("google_user", "",SignInForm.this);
				SettingPreference.setValue("google_user_pass", "",SignInForm.this);
			}});

		AlertDialog alert = builder.create();
		alert.show();
	}	
}
