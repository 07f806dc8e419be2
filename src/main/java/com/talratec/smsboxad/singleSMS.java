package com.talratec.smsboxad;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ti.fbchat.R;

/**
 * One message (its time in BUNDLE_MESSAGE_TIME): contact and text, delete and forward.
 */
public class singleSMS extends ControlActivity implements View.OnClickListener {
	public static final String BUNDLE_MESSAGE_TIME = "message_time";

	private PrivateMessage mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.singlesms);
		long time = getIntent().getLongExtra(BUNDLE_MESSAGE_TIME, 0);
		mMessage = DatabaseInterface.getMessageFromTime(time, this);
		// Closing here lets the rest of the screen use mMessage without null checks.
		if (mMessage == null) {
			finish();
			return;
		}
		UserEntryListView user = DatabaseInterface.getRecFromNumber(mMessage.mNumber, this);
		// Shows the number when there is no stored contact or its name is empty.
		String name = user != null ? user.getName() : "";
		((TextView) findViewById(R.id.tw_contact)).setText(TextUtils.isEmpty(name) ? mMessage.mNumber : name);
		SmileyParser.init(this);
		((TextView) findViewById(R.id.smscontents)).setText(SmileyParser.getInstance().addSmileySpans(mMessage.mMessage));
		findViewById(R.id.smsdelete).setOnClickListener(this);
		findViewById(R.id.smsforward).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.smsdelete:
			// Removes the row and any media file it refers to.
			CallService.deleteFromPrivate(this, mMessage.mTime);
			finish();
			break;
		case R.id.smsforward:
			// Opens a messaging app with the text and an empty recipient, so the user picks the
			// recipient there.
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.putExtra("sms_body", mMessage.mMessage);
			sendIntent.putExtra("address", "");
			sendIntent.setType("vnd.android-dir/mms-sms");
			startActivity(sendIntent);
			break;
		}
	}
}
