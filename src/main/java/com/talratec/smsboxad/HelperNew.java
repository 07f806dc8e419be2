/*
 * Reaches contacts through the ContactsContract provider. It launches the contact picker, resolves
 * a number to a display name, turns a picked contact into its phone numbers and finds a contact
 * photo for a number. Each lookup queries the provider, reads the first matching row and closes
 * the cursors it opened itself. The first cursor in getNumberFromURI comes from managedQuery, so
 * the Activity manages it.
 */
package com.talratec.smsboxad;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class HelperNew extends Helper {

	public static String TAG="SmartCall:HelperNew";
	@Override
	public Intent getIntentForContact(Activity parent,int requestCode ) {

		Intent getContactIntent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
		parent.startActivityForResult(getContactIntent, requestCode);
		return getContactIntent;
	}

	@Override
	public String getNameFromNumberEx( String num, Context c )
	{
		Cursor contacts = null;
		try{

		// The number is URI-encoded so that characters such as + or # survive in the path segment.
		Uri phones = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(num));

		contacts = c.getContentResolver().query  (
				phones,
				new String[] {
					ContactsContract.PhoneLookup.DISPLAY_NAME,
					ContactsContract.PhoneLookup._ID},
				null,
				null,
				null);

		// Only the first match is used. A contact with an empty display name yields the number
		// itself.
		if (contacts.moveToFirst()) {
			String name = contacts.getString(
					contacts.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			if (TextUtils.isEmpty(name))
				name = num;
			contacts.close();
			return name;
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	// Reached when nothing matched or the query threw. Both cases return an empty string.
	if (contacts != null)
		contacts.close();
	return "";
	}

	@Override
	public String getNumberFromURI( Uri uri, Activity parent ) {
		// managedQuery ties this cursor to the Activity's lifecycle, so it is not closed here.
		Cursor c = parent.managedQuery(uri, null, null, null, null);
		if(c.moveToFirst())
		{
			String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
			String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

			// Get all phone numbers.
			Cursor phones =  parent.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
			String numbers = "";
			// Numbers are joined with commas after separators are stripped. For example, 555-1234
			// and (555) 987 give 5551234,555987. The type switch only logs.
			while (phones.moveToNext()) {
				int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				if(!TextUtils.isEmpty(numbers))
					numbers += ",";
				numbers += PhoneNumberUtils.stripSeparators(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
				switch (type) {
				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
					Log.d(TAG, "mobile Number: ");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
					Log.d(TAG, "workk Number: ");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
					Log.d(TAG, "home Number: ");
					break;
				}
			}
			phones.close();

			return numbers;
		}
		return "";
	}

	public Bitmap getNamePhotoFromNumber(String number, String name,Context context)
	{
		String finalNumber = CallBroadcastReceiver.getSearchNumberString(number);

		String thisID = new String(number);
		Bitmap bm = null;

		Log.d(TAG,"Final Number: "+ finalNumber);
		Cursor phones;
		// A search string shorter than 8 characters is matched exactly, first as given and then in
		// formatNumber's format. A longer one is matched as a suffix with LIKE, so 5551234567
		// finds a stored +15551234567.
		if (finalNumber.length()<8) { 
			phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.NUMBER +"=?", new String[] {finalNumber}, null);
			if(phones == null || !phones.moveToFirst() )
			{
				if(phones!=null)
					phones.close();
				Log.d(TAG, "second query  ='"+PhoneNumberUtils.formatNumber(finalNumber)+"'");
				phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.NUMBER+" =?", new String[] {PhoneNumberUtils.formatNumber(finalNumber)}, null);
			}
		} else{
			phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.NUMBER +" LIKE ?", new String[] {"%"+finalNumber}, null);
			if(phones == null || !phones.moveToFirst() )
			{
				if(phones!=null)
					phones.close();
				Log.d(TAG, "third query : LIKE '%"+PhoneNumberUtils.formatNumber(finalNumber)+"'");
				phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.NUMBER +" LIKE ?", new String[] {"%"+PhoneNumberUtils.formatNumber(finalNumber)}, null);
			}
		}
		// If the earlier queries found nothing, a last exact match uses the formatted original
		// number rather than the search string.
		if(phones == null ||  !phones.moveToFirst() ){
			if(phones!=null)
				phones.close();
			Log.d(TAG, "forth query ='"+PhoneNumberUtils.formatNumber(number)+"'");
			phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.NUMBER+"=?", new String[] {PhoneNumberUtils.formatNumber(number)}, null);
		}
		
		if(phones != null)
		{
			// The first matching phone row gives the contact id, which opens the contact's photo
			// stream. bm stays null when no row matched.
			if (phones.moveToFirst()) {
				String contactId = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
				InputStream photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
				bm = BitmapFactory.decodeStream(photo_stream);
				try {
					if (photo_stream != null)
						photo_stream.close();
				} catch (IOException e) {
				}

				// This query only logs the contact name and does not change the result.
				Cursor contacts = context.getContentResolver().query
				(ContactsContract.Contacts.CONTENT_URI,null, ContactsContract.Contacts._ID +"=?", new String[] {contactId}, null);

				if(contacts.moveToFirst())
				{
					String Name = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					Log.d(TAG, "searching in contect data...: name:"+ Name);
				}
				if(contacts!=null)
					contacts.close();
			}
			phones.close();
		}
		return bm;
	}
	
}
