package com.talratec.smsboxad;

import android.view.View;

/**
 * This class is used to capture all the information about SMS/MMS that comes or
 * goes from SMS Box.
 * 
 */
public class PrivateMessage {
	/** Used to maintain unique key for each incoming message. */
	public long mID = 0;

	/** Used to maintain the time of this Message(incoming or outgoing. */
	public long mTime = 0;

	/** Used to maintain the Number of the person sending the SMS. */
	public String mNumber = "";

	/**
	 * Used to maintain the name of the person sending the SMS. If number has
	 * associated contact, name of that contact will be stored.
	 */
	public String mName = "";

	/** Used to maintain associated photo location to this contact. */
	public String mImagePath = "";

	/** Used to maintain the entire SMS Text message. */
	public String mMessage = "";

	/**
	 * Used to maintain SMS type info like INBOX OUT BOX Draft etc.
	 */
	public int mSMSType = 0;

	/**
	 * Used to maintain Media(MMS) type info like if its text type then its type
	 * will be Text etc.
	 */
	public int mMediaType = 0;

	/**
	 * This field is used by UI as because UI needs to keep the reference of
	 * corresponding views which is associated with this object.
	 */
	public View mView = null;
}
