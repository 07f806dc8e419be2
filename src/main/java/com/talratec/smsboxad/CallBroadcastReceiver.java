package com.talratec.smsboxad;

import android.content.Context;

/**
 * The number keys the message store and the contact list match on.
 */
public class CallBroadcastReceiver {
	private static final int KEY_DIGITS = 8;

	/**
	 * A phone number loses its separators, and one of more than 8 digits becomes "%" plus its last
	 * 8 digits, for LIKE. Anything else, such as a chat address, stays as it is.
	 */
	public static String getSearchNumberString(String number) {
		if (number == null) {
			return "";
		}
		// Example: "+1 (555) 123-4567" becomes "+15551234567". That has 11 digits, so the key is
		// "%51234567". A null number gives "".
		String digits = number.replaceAll("[\\s\\-()]", "");
		if (!digits.matches("\\+?\\d+")) {
			return number;
		}
		digits = digits.replace("+", "");
		return digits.length() > KEY_DIGITS ? "%" + digits.substring(digits.length() - KEY_DIGITS) : digits;
	}

	/**
	 * Numbers match when their keys are equal, so "+15551234567" and "5551234567" compare equal
	 * through their last 8 digits.
	 */
	public static boolean isSameNumebr(String number1, String number2) {
		return getSearchNumberString(number1).equals(getSearchNumberString(number2));
	}

	/** The stored private entry of this number, or null. */
	public static UserEntryListView isBlockedNumber(String number, Context context) {
		return DatabaseInterface.getRecFromNumber(number, context);
	}
}
