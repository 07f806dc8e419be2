package com.talratec.smsboxad;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ti.fbchat.R;

/**
 * Adds, modifies or deletes a private contact entry (extra "number").
 */
public class AddEntry extends ControlActivity implements View.OnClickListener {
	/**
	 * Request codes for onActivityResult. The contact picker returns a URI and the message picker
	 * returns a "number" extra, so each is read differently.
	 */
	private static final int PICK_CONTACT = 1;
	private static final int PICK_SMS = 2;

	/** True while an entry is being written, so message moves wait. */
	public static boolean isAddingorDeletingOngoing = false;

	private EditText mNumber;
	private EditText mName;
	private UserEntryListView mStored;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addentry);
		mNumber = (EditText) findViewById(R.id.number);
		mName = (EditText) findViewById(R.id.add_name);
		// The "number" extra sets the mode. If a stored entry exists for it, the form modifies or
		// deletes that entry; otherwise it adds a new one.
		String number = getIntent().getStringExtra("number");
		mNumber.setText(number);
		mStored = DatabaseInterface.getRecFromNumber(number, this);
		if (mStored != null) {
			mName.setText(mStored.getName());
		}
		Button add = (Button) findViewById(R.id.btn_add_enty);
		add.setText(mStored != null ? R.string.add_modify_entry : R.string.add_add_entry);
		add.setOnClickListener(this);
		View delete = findViewById(R.id.btn_del_enty);
		delete.setVisibility(mStored != null ? View.VISIBLE : View.GONE);
		delete.setOnClickListener(this);
		findViewById(R.id.btn_cancel_enty).setOnClickListener(this);
		findViewById(R.id.contact).setOnClickListener(this);
		findViewById(R.id.fromsms).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact:
			Helper.getObject().getIntentForContact(this, PICK_CONTACT);
			break;
		case R.id.fromsms:
			startActivityForResult(new Intent(this, RecentSMSLog.class), PICK_SMS);
			break;
		case R.id.btn_add_enty:
			save();
			break;
		case R.id.btn_del_enty:
			// The flag is raised only for the length of the write, so code that moves messages can
			// wait for it.
			isAddingorDeletingOngoing = true;
			DatabaseInterface.deleteFromNumber(mStored.getNumber(), this);
			isAddingorDeletingOngoing = false;
			finish();
			break;
		case R.id.btn_cancel_enty:
			finish();
			break;
		}
	}

	private void save() {
		String number = mNumber.getText().toString().trim();
		if (TextUtils.isEmpty(number)) {
			Toast.makeText(this, "Please enter a number", Toast.LENGTH_LONG).show();
			return;
		}
		isAddingorDeletingOngoing = true;
		// Modifying reuses the stored object, so fields this form never shows, such as block types
		// and photo, are kept. The group is always set to the signed-in account.
		UserEntryListView ue = mStored != null ? mStored : new UserEntryListView();
		ue.setNumber(number);
		ue.setName(mName.getText().toString().trim());
		ue.mGroupName = SettingPreference.getValue(SettingPreference.KEY_GOOGLE_USER, this);
		boolean ok = true;
		if (mStored != null) {
			// The update matches on the number the screen was opened with, so editing the number
			// moves the entry to the new key. Its result is not checked, so a modify always ends
			// the screen.
			DatabaseInterface.updateNumber(getIntent().getStringExtra("number"), ue, this);
		} else {
			ok = DatabaseInterface.addContact(ue, this);
		}
		isAddingorDeletingOngoing = false;
		if (!ok) {
			Toast.makeText(this, R.string.add_fail_to_add, Toast.LENGTH_LONG).show();
			return;
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or an empty result leaves the number field as it was.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == PICK_CONTACT) {
			mNumber.setText(Helper.getObject().getNumberFromURI(data.getData(), this));
		} else if (requestCode == PICK_SMS) {
			mNumber.setText(data.getStringExtra("number"));
		}
	}
}
