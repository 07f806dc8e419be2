/*
 * Reads contacts through the legacy Contacts provider. One method opens the people picker, one
 * maps a phone number to a display name, and one turns the picker's result URI into a list of that
 * person's numbers. getNamePhotoFromNumber only runs the name lookup and always returns null, so
 * callers get no photo from this class.
 */
package com.talratec.smsboxad;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

public class HelperOld extends Helper {
	public static String TAG = "SmartCall:Helper";

	// Starts the contact picker for the given request code.
	public Intent getIntentForContact(Activity caller, int requestCode) {
		Log.d(TAG, "getIntentForContactOld");
		// The picker's result reaches the caller's onActivityResult under requestCode;
		// getNumberFromURI reads People columns from the returned data URI.
		Intent intent = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
		caller.startActivityForResult(intent, requestCode);
		return intent;
	}

	// Photos are not supported here; the name is only looked up.
	public Bitmap getNamePhotoFromNumber(String numberFrom, String name,
			Context context) {
		getNameFromNumberEx(numberFrom, context);
		return null;
	}

	/**
	 * Tries the number exactly as given first and, if that finds no row, PhoneNumberUtils'
	 * formatted form, so a contact stored either way matches. Returns the first row's
	 * display_name, the number itself when that name is empty, or an empty string when neither
	 * query matches.
	 */
	public String getNameFromNumberEx(String numberFrom, Context context) {
		String[] proj = new String[] { "display_name", Contacts.People.NUMBER };
		Uri nameUri = Uri.withAppendedPath(
				Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(numberFrom));

		String numbFormatted = PhoneNumberUtils.formatNumber(numberFrom);
		Uri nameUri2 = Uri.withAppendedPath(
				Contacts.Phones.CONTENT_FILTER_URL, Uri
						.encode(numbFormatted));
		ContentResolver resolver = context.getContentResolver();
		Cursor nameCursor = resolver
				.query(nameUri, proj, null, null, null);
		// The first cursor is closed before the second query replaces it, and the last one before
		// returning.
		if (!nameCursor.moveToFirst()) {
			nameCursor.close();
			nameCursor = resolver.query(nameUri2, proj,
					null, null, null);
		}

		String displayName = "";
		if (nameCursor.moveToFirst()) {
			displayName = nameCursor
					.getString(nameCursor
							.getColumnIndex("display_name"));
			if (TextUtils.isEmpty(displayName))
				displayName = numberFrom;
		}
		nameCursor.close();
		return displayName;
	}

	/**
	 * The first query reads the picked person's _ID and the second selects Phones rows whose
	 * PERSON_ID equals it. Numbers are joined with commas after stripSeparators, so 555-1234 and
	 * (555) 987 give 5551234,555987. A URI with no row gives an empty string.
	 */
	public String getNumberFromURI(Uri contactData, Activity caller) {
		Cursor c = caller.managedQuery(contactData, null, null, null, null);
		if (c.moveToFirst()) {
			c.getString(c.getColumnIndexOrThrow(Contacts.People.NAME));
			String personId = c.getString(c
					.getColumnIndex(Contacts.People._ID));
			c = caller
					.getContentResolver()
					.query(
							Contacts.Phones.CONTENT_URI,
							null,
							Contacts.Phones.PERSON_ID
									+ " = " + personId, null, null);
		
			
			String numbers = "";
			
			// loop through all the phone numbers for the contact
			while (c.moveToNext()) {
				int numberType = c.getInt(c
						.getColumnIndex(Contacts.PhonesColumns.TYPE));
			
				// numbers are collected as a comma separated list
				if (!TextUtils.isEmpty(numbers)) {
					numbers = numbers + ","; 
				}
				numbers = numbers
						+ PhoneNumberUtils.stripSeparators(c
								.getString(c
										.getColumnIndex(Contacts.PhonesColumns.NUMBER)));
				Log.d(TAG, "Number: " + numbers);
				switch (numberType) {
				case Contacts.Phones.TYPE_HOME:
					Log.d(TAG, "home Number: "
							+ c.getString(c
									.getColumnIndex(Contacts.PhonesColumns.NUMBER)));
					break;

				case Contacts.Phones.TYPE_MOBILE:
					Log.d(TAG, "mobile Number: "
							+ c.getString(c
									.getColumnIndex(Contacts.PhonesColumns.NUMBER)));
					break;

				case Contacts.Phones.TYPE_WORK:
					Log.d(TAG, "workk Number: "
							+ c.getString(c
									.getColumnIndex(Contacts.PhonesColumns.NUMBER)));
					break;
				}
			}
			c.close();
			
			return numbers;
		}
		return "";
	}
}
