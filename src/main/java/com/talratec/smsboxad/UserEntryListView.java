package com.talratec.smsboxad;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.ti.fbchat.R;

import org.jivesoftware.smack.packet.Presence;

/**
 * One contact of the private list: its number (bare chat address), name, block types, draft,
 * photo and presence.
 */
public class UserEntryListView {
	/** The order is the contacts list's sort order: available contacts first. */
	public enum USER_PRESENCE {
		Available, Unavailable
	}

	private String mNumber = "";
	private String mName = "";
	private boolean mNameSet = false;
	public int mSmsType = 0;
	public int mCallType = 0;
	public String mDraftMsg = "";
	public byte[] photoByte = null;
	public String mGroupName = "";
	public String mPhotoPath = "";
	public Presence mPresence = null;
	public Bitmap mPhoto = null;
	public View mView = null;

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	public String getName() {
		// A null name is returned as "".
		return mName == null ? "" : mName;
	}

	public void setName(String name) {
		setName(name, false);
	}

	/** With force, the name counts as set even when empty, so it is looked up only once. */
	public void setName(String name, boolean force) {
		mName = name;
		// Without force, an empty name leaves the entry unset, so it can be looked up again.
		mNameSet = force || !TextUtils.isEmpty(name);
	}

	public boolean isNameSet() {
		return mNameSet;
	}

	public void setCallType(int callType) {
		mCallType = callType;
	}

	public void setSmcType(int smsType) {
		mSmsType = smsType;
	}

	public USER_PRESENCE getUserPresence() {
		// A missing presence counts as Unavailable, which sorts after Available contacts.
		return (mPresence != null && mPresence.isAvailable()) ? USER_PRESENCE.Available : USER_PRESENCE.Unavailable;
	}

	/** The presence's status (or mode) text for the row, "" without one. */
	public String getPresenceType() {
		if (mPresence == null) {
			return "";
		}
		if (!TextUtils.isEmpty(mPresence.getStatus())) {
			return mPresence.getStatus();
		}
		// The mode is used first, and the type only when the mode is null.
		return mPresence.getMode() != null ? mPresence.getMode().toString() : mPresence.getType().toString();
	}

	public int getCallTypeIcon() {
		// 0 means no icon, so callers must check for it before using the value as a resource.
		switch (mCallType) {
		case Config.FeatureType.ANSWER_END:
			return R.drawable.ic_answer_and_end;
		case Config.FeatureType.DECLINE:
			return R.drawable.ic_decline;
		case Config.FeatureType.SILENCE:
			return R.drawable.ic_sound_off;
		case Config.FeatureType.TOGGLE_RADIO:
			return R.drawable.ic_cell_tower;
		case Config.FeatureType.AVOID_CALL_LOGS:
		case Config.FeatureType.AVOID_CALL_LOGS_INCOMING:
		case Config.FeatureType.AVOID_CALL_LOGS_OUTGOING:
		case Config.FeatureType.AVOID_CALL_LOGS_MISS:
			return R.drawable.ic_menu_no_calllog;
		default:
			return 0;
		}
	}

	public int getSmsTypeIcon() {
		switch (mSmsType) {
		case Config.SMSFeatureType.DELETE_ONLY:
			return R.drawable.nosmsicon;
		case Config.SMSFeatureType.DELETE_STORE:
			return R.drawable.inbox;
		default:
			return 0;
		}
	}
}
