package com.talratec.smsboxad;

import android.os.Bundle;
import android.widget.TextView;

import com.ti.fbchat.R;

/**
 * Shows the whole message of the time in extra "msgTime", smileys drawn; a media message with
 * its image.
 */
public class ZoomActivity extends ControlActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zoomview);
		// A missing extra gives time 0. If no message is found, the screen closes before any view
		// is filled.
		long time = getIntent().getLongExtra("msgTime", 0);
		PrivateMessage msg = DatabaseInterface.getMessageFromTime(time, this);
		if (msg == null) {
			finish();
			return;
		}
		SmileyParser.init(this);
		CharSequence text = SmileyParser.getInstance().addSmileySpans(msg.mMessage);
		// Types from NATIVE_MMS_SENT to NATIVE_MMS_RECEIVING_UNREAD, both included, count as media
		// messages. This relies on those constants forming one range.
		if (msg.mSMSType >= MMSHelper.NATIVE_MMS_SENT && msg.mSMSType <= MMSHelper.NATIVE_MMS_RECEIVING_UNREAD) {
			text = MMSHelper.addImage(this, text, time, false);
		}
		((TextView) findViewById(R.id.zoomview)).setText(text);
	}
}
