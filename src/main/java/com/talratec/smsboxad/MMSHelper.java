package com.talratec.smsboxad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.ti.asmack.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Moves MMS rows between the system MMS provider and the app's private "smshistory" table, and
 * caches MMS images there as bytes keyed by time.
 */
public class MMSHelper {
	private static final String CONTENT_MMS = "content://mms";
	private static final String CONTENT_MMS_PART = "content://mms/part";
	public static String TAG = "MMSHelper";
	/**
	 * Native m_type values as stored by the MMS provider. Only 128 (sent) and 132 (received) are
	 * selected for moving.
	 */
	public static final int NATIVE_MMS_SENT = 128;
	public static final int NATIVE_MMS_SENDING = 129;
	public static final int NATIVE_MMS_SENT_FAIL = 130;
	public static final int NATIVE_MMS_RECEIVED = 132;
	public static final int NATIVE_MMS_RECEIVING = 133;
	public static final int NATIVE_MMS_RECEIVING_UNREAD = 134;

	/**
	 * Replacement m_type values written back to moved rows. They differ from 128/132, so a later
	 * query for 128/132 no longer picks up a row that was already moved.
	 */
	public static final int CUSTOM_MMS_SENT = 1001;
	public static final int CUSTOM_MMS_RECEIVED = 1003;

	/**
	 * Media kinds used for message thumbnails. Unknown (0) is the default whenever a type cannot
	 * be determined.
	 */
	public interface MediaMessageType {
		int Unknown = 0;
		int Image = 1;
		int Audio = 2;
		int Video = 3;
		int Location = 4;
	}

	/**
	 * Moves recent sent or received MMS from blocked numbers into the private database. It does
	 * nothing while AddEntry reports an add or delete in progress.
	 */
	public static void SyncLastEntries(Context context) {
		if (!AddEntry.isAddingorDeletingOngoing) {

			String m_type = NATIVE_MMS_SENT + "";
			String m_type1 = NATIVE_MMS_RECEIVED + "";
			// The provider's "date" column is in seconds, so this keeps messages from the last
			// 3000 seconds (50 minutes).
			String m_log_selection = " ( m_type='" + m_type + "' OR m_type='" + m_type1
					+ "' ) and date>" + (System.currentTimeMillis() / 1000L - 3000);
			ArrayList<Integer> alMetchingIds = new ArrayList<Integer>();
			Uri uri = Uri.parse(CONTENT_MMS);
			Cursor cursor = context.getContentResolver().query(uri, null, m_log_selection,
					null, null);
			if (cursor != null) {
				Log.d(TAG, " SyncLastEntries-->" + " Count : " + cursor.getCount()
						+ " Coumnt count = " + cursor.getColumnCount());
			}
			while (cursor != null && cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex("_id"));
				String m_id = cursor.getString(cursor.getColumnIndex("m_id"));
				long t_id = cursor.getLong(cursor.getColumnIndex("thread_id"));
				// Rows without an m_id are skipped entirely.
				if (m_id != null) {
					Log.d(TAG, " ID = " + id + "m_id = " + m_id + ", t_id =" + t_id);
					Uri uriAddr = Uri.parse(CONTENT_MMS + "/" + id + "/addr");
					Cursor curAddr = context.getContentResolver().query(uriAddr, null, null,
							null, null);
					Log.d(TAG, " >>> Count : " + cursor.getCount() + " Coumnt count = "
							+ cursor.getColumnCount());
					while (curAddr != null && curAddr.moveToNext()) {
						String address = curAddr.getString(curAddr.getColumnIndex("address"));
						// A null result means the address is not blocked, so the message stays
						// where it is.
						if (CallBroadcastReceiver.isBlockedNumber(address, context) == null) {
							Log.e(TAG, "addess Not matched = " + address);
							continue;
						} else {
							String time = cursor.getString(cursor.getColumnIndex("date"));
							String type = cursor.getString(cursor.getColumnIndex("m_type"));
							int privateType;
							String imagePath = "";
							String finalFilename = "";
							String mmsMsg = "";
							Log.e(TAG, "addess matched = " + address + ", m_type:[" + type
									+ "]");

							// A non-numeric m_type skips only this address, not the whole message.
							try {
								privateType = Integer.parseInt(type);
							} catch (Exception ex) {
								continue;
							}
							try {
								// Without an image part, imagePath and finalFilename stay "" and only
								// the text is kept.
								String[] data = getMMSPath(context, id);
								finalFilename = "";
								imagePath = (data[0] == null) ? "" : CONTENT_MMS_PART + "/" + data[0];
								Uri partURI = Uri.parse(imagePath);
								Log.d("TestImage", "Image Path: " + imagePath);
								try {
									String localPath = context.getFilesDir().getAbsolutePath();
									// The copy name uses the current millisecond, so two copies
									// made within the same millisecond would share a name.
									if (data[0] != null) {
										finalFilename = localPath + "/" + "upload_"
												+ System.currentTimeMillis() + ".jpg";
										File newFile = new File(finalFilename);
										InputStream is = context.getContentResolver()
												.openInputStream(partURI);
										Helper.copy(is, newFile);
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								mmsMsg = data[1];
								if (mmsMsg == null) {
									mmsMsg = "";
								}

							} catch (Exception ex) {
								ex.printStackTrace();
							}
							// time is in seconds; appending "000" gives milliseconds, so
							// 1400000000 becomes "1400000000000".
							SmsBroadcastReceiver.addMessageInDatabase(context,
									(time + "000"), address, mmsMsg, privateType,
									finalFilename);

							// The image key is the seconds value followed by "1000", so 1400000000
							// becomes 14000000001000.
							if (addImageToTable(context, Long.parseLong(time + "1000"),
									imagePath)) {
								File file = new File(imagePath);
								file.delete();
							}

							if (privateType == NATIVE_MMS_RECEIVED) {
								SmsBroadcastReceiver.showNotification("Multimedia Message",
										address, context);
							}

							// Rewriting m_type removes the row from later 128/132 queries. The
							// thread id is stored negated, so 42 becomes -42.
							ContentValues value = new ContentValues(30);
							if (privateType == NATIVE_MMS_SENT) {
								value.put("m_type", CUSTOM_MMS_SENT + "");
							} else {
								value.put("m_type", CUSTOM_MMS_RECEIVED + "");
							}
							// A thread id that is already zero or negative is left as it is.
							if (t_id > 0) {
								value.put("thread_id", -1 * t_id);
							}
							boolean deleteFlag = SettingPreference.getBoolValue(
									"delete_conversation", false, context);
							if (deleteFlag) {
								CallService.deleteConversation(context, t_id);
							}
							try {
								int count = context.getContentResolver().update(uri, value,
										"_id='" + id + "'", null);
								Log.i(TAG, "Count =" + count);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
					if (curAddr != null) {
						curAddr.close();
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			Log.e(TAG, "Total [" + alMetchingIds.size() + "]metches found");
		}
	}

	/**
	 * Moves every sent or received MMS whose address matches num into the private database. This
	 * pass has no time limit.
	 */
	public static void moveMmsToPrivatedatabase(Context context, String num) {

		String m_type = NATIVE_MMS_SENT + "";
		String m_type1 = NATIVE_MMS_RECEIVED + "";
		String m_log_selection = "m_type='" + m_type + "' OR m_type='" + m_type1 + "'";

		ArrayList<Integer> alMetchingIds = new ArrayList<Integer>();
		Uri uri = Uri.parse(CONTENT_MMS);

		Cursor cursor = context.getContentResolver().query(uri, null, m_log_selection,
				null, null);
		if (cursor != null) {
			Log.d(TAG, " , Count : " + cursor.getCount() + " Coumnt count = "
					+ cursor.getColumnCount());
		}
		// The CPU lock covers the whole loop, and the finally block always releases it, even if a
		// row fails.
		Helper.lockCPU(context);
		try {
			while (cursor != null && cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex("_id"));
				String m_id = cursor.getString(cursor.getColumnIndex("m_id"));
				long t_id = cursor.getLong(cursor.getColumnIndex("thread_id"));
				Log.d(TAG, " ID = " + id + "m_id = " + m_id + ", t_id =" + t_id);
				if (m_id != null) {
					Uri uriAddr = Uri.parse(CONTENT_MMS + "/" + id + "/addr");
					Cursor curAddr = context.getContentResolver().query(uriAddr, null, null,
							null, null);
					Log.d(TAG, " >>> Count : " + cursor.getCount() + " Coumnt count = "
							+ cursor.getColumnCount());
					while (curAddr != null && curAddr.moveToNext()) {
						String address = curAddr.getString(curAddr.getColumnIndex("address"));
						if (!CallBroadcastReceiver.isSameNumebr(num, address)) {
							Log.e(TAG, "addess Not matched = " + address);
						} else {
							// Here "date" is read as a long in seconds. The relative-time log
							// below treats it as milliseconds.
							long time = cursor.getLong(cursor.getColumnIndex("date"));
							String type = cursor.getString(cursor.getColumnIndex("m_type"));
							int privateType;
							String imagePath = "";
							String finalFilename = "";
							String[] data = null;
							try {
								privateType = Integer.parseInt(type);
							} catch (Exception ex) {
								continue;
							}
							Log.e(TAG,
									"addess matched = "
											+ address
											+ " Time = "
											+ DateUtils.getRelativeTimeSpanString(time,
													System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
													DateUtils.FORMAT_ABBREV_RELATIVE) + " Long = "
											+ time + " current time = "
											+ System.currentTimeMillis());
							try {
								data = getMMSPath(context, id);
								imagePath = (data[0] == null) ? "" : CONTENT_MMS_PART + "/" + data[0];
								Uri partURI = Uri.parse(imagePath);
								Log.d("TestImage", "Image Path: " + imagePath);
								InputStream is = null;
								try {
									String localPath = context.getFilesDir().getAbsolutePath();
									if (data[0] != null) {
										finalFilename = localPath + "/" + "upload_"
												+ System.currentTimeMillis() + ".jpg";
										File newFile = new File(finalFilename);
										is = context.getContentResolver()
												.openInputStream(partURI);
										Helper.copy(is, newFile);
									}

								} catch (Exception ex) {
									ex.printStackTrace();
								} finally {
									try {
										if (is != null) {
											is.close();
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							SmsBroadcastReceiver.addMessageInDatabase(context,
									(time + "000"), address, (data == null) ? "" : data[1], privateType, finalFilename);
							if (addImageToTable(context, Long.parseLong(time + "1000"),
									imagePath)) {
								File file = new File(imagePath);
								file.delete();
							}

							ContentValues value = new ContentValues(30);
							if (privateType == NATIVE_MMS_SENT) {
								value.put("m_type", CUSTOM_MMS_SENT + "");
							} else {
								value.put("m_type", CUSTOM_MMS_RECEIVED + "");
							}
							if (t_id > 0) {
								value.put("thread_id", -1 * t_id);
							}
							try {
								int count = context.getContentResolver().update(uri, value,
										"_id='" + id + "'", null);
								Log.i(TAG, "Count =" + count);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
					if (curAddr != null) {
						curAddr.close();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			Helper.unlockCPU();
		}
		if (cursor != null) {
			cursor.close();
		}
		Log.e(TAG, "Total [" + alMetchingIds.size() + "]metches found");
	}

	/**
	 * Moves every sent or received MMS in one thread into the private database. Unlike the
	 * number-based version, no number is checked; the message is processed once, for the address
	 * row of the other party.
	 */
	public static void moveMmsToPrivatedatabase(Context context, long thread_id) {

		String m_type = NATIVE_MMS_SENT + "";
		String m_type1 = NATIVE_MMS_RECEIVED + "";
		String m_log_selection = "(m_type='" + m_type + "' OR m_type='" + m_type1
				+ "') AND thread_id=" + thread_id;

		Uri uri = Uri.parse(CONTENT_MMS);

		Cursor cursor = context.getContentResolver().query(uri, null, m_log_selection,
				null, null);
		if (cursor != null) {
			Log.d(TAG, " , Count : " + cursor.getCount() + " Coumnt count = "
					+ cursor.getColumnCount());
		}
		Helper.lockCPU(context);
		try {
			while (cursor != null && cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex("_id"));
				String m_id = cursor.getString(cursor.getColumnIndex("m_id"));
				long t_id = cursor.getLong(cursor.getColumnIndex("thread_id"));
				Log.d(TAG, " ID = " + id + "m_id = " + m_id + ", t_id =" + t_id);
				if (m_id != null) {
					Uri uriAddr = Uri.parse(CONTENT_MMS + "/" + id + "/addr");
					Cursor curAddr = context.getContentResolver().query(uriAddr, null, null,
							null, null);
					Log.d(TAG, " >>> Count : " + cursor.getCount() + " Coumnt count = "
							+ cursor.getColumnCount());
					while (curAddr != null && curAddr.moveToNext()) {
						String address = curAddr.getString(curAddr.getColumnIndex("address"));
						long time = cursor.getLong(cursor.getColumnIndex("date"));
						String type = cursor.getString(cursor.getColumnIndex("m_type"));
						int privateType;
						String imagePath = "";
						String finalFilename = "";
						String[] data = null;
						try {
							privateType = Integer.parseInt(type);
						} catch (Exception ex) {
							continue;
						}
						// Only the other party's row is used: the sender (137) of a received message,
						// the recipient (151) of a sent one.
						if (curAddr.getInt(curAddr.getColumnIndex("type")) != (privateType == NATIVE_MMS_SENT ? 151 : 137)) {
							continue;
						}
						Log.e(TAG,
								"addess matched = "
										+ address
										+ " Time = "
										+ DateUtils.getRelativeTimeSpanString(time,
												System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
												DateUtils.FORMAT_ABBREV_RELATIVE) + " Long = "
										+ time + " current time = "
										+ System.currentTimeMillis());
						try {
							data = getMMSPath(context, id);
							imagePath = (data[0] == null) ? "" : CONTENT_MMS_PART + "/" + data[0];
							Uri partURI = Uri.parse(imagePath);
							Log.d("TestImage", "Image Path: " + imagePath);
							InputStream is = null;
							try {
								String localPath = context.getFilesDir().getAbsolutePath();
								if (data[0] != null) {
									finalFilename = localPath + "/" + "upload_"
											+ System.currentTimeMillis() + ".jpg";
									File newFile = new File(finalFilename);
									is = context.getContentResolver().openInputStream(partURI);
									Helper.copy(is, newFile);
								}

							} catch (Exception ex) {
								ex.printStackTrace();
							} finally {
								try {
									if (is != null) {
										is.close();
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						SmsBroadcastReceiver.addMessageInDatabase(context, (time + "000"),
								address, (data == null) ? "" : data[1], privateType, finalFilename);
						// The return value is ignored, so no file is deleted here.
						addImageToTable(context, Long.parseLong(time + "1000"), imagePath);

						ContentValues value = new ContentValues(30);
						if (privateType == NATIVE_MMS_SENT) {
							value.put("m_type", CUSTOM_MMS_SENT + "");
						} else {
							value.put("m_type", CUSTOM_MMS_RECEIVED + "");
						}
						if (t_id > 0) {
							value.put("thread_id", -1 * t_id);
						}
						try {
							int count = context.getContentResolver().update(uri, value,
									"_id='" + id + "'", null);
							Log.i(TAG, "Count =" + count);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					if (curAddr != null) {
						curAddr.close();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			Helper.unlockCPU();
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Reverses the move for one number. Private rows of type 128/132 are matched back to provider
	 * rows by their date in seconds.
	 */
	public static void moveMmSFromPrivatedatabase(Context context, String num) {
		Log.i(TAG, "moveSmSFromPrivatedatabase: " + num);

		DatabaseInterface di = new DatabaseInterface(context);

		Cursor cursor = null;

		String searchNumberString = CallBroadcastReceiver.getSearchNumberString(num);

		// getSearchNumberString may return a LIKE pattern. Only a string containing "%" is matched
		// with LIKE; otherwise the match is exact.
		if (searchNumberString.contains("%")) {
			cursor = di.query("smshistory", null, "_number LIKE '" + searchNumberString
					+ "' AND (_type='128' OR _type='132') ", null, null);
		} else {
			cursor = di.query("smshistory", null, "_number='" + searchNumberString
					+ "' AND (_type='128' OR _type='132') ", null, null);
		}

		if (cursor != null && cursor.moveToFirst()) {
			Log.i(TAG, "Number of reocord to Move: " + cursor.getCount());

			int dateColumn = cursor.getColumnIndex("time");
			int bodyColumn = cursor.getColumnIndex("_text");
			int numColumn = cursor.getColumnIndex("_number");
			int typeColumn = cursor.getColumnIndex("_type");

			do {

				int type = cursor.getInt(typeColumn);
				String time = cursor.getString(dateColumn);
				// stored times are in milliseconds, the MMS provider uses seconds
				if (time.length() == 13) {
					time = time.substring(0, time.length() - 3);
				}
				// Rows found by the query already have type 128 or 132, so this check repeats the
				// filter.
				if (type == NATIVE_MMS_SENT || type == NATIVE_MMS_RECEIVED) {
					// getThreadIDFromTime returns -1 when no provider row has this date.
					long t_id = getThreadIDFromTime(context, time);

					ContentValues value = new ContentValues(30);
					// Restores the native m_type value.
					value.put("m_type", "" + type);
					// Only a negated (hidden) thread id is flipped back, so -42 becomes 42.
					if (t_id < 0) {
						value.put("thread_id", -1 * t_id);
					}
					try {
						int count = context.getContentResolver().update(Uri.parse(CONTENT_MMS),
								value, "date='" + time + "'", null);
						Log.i("Morgan", "Count =" + count);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			} while (cursor.moveToNext());
			if (cursor != null) {
				cursor.close();
			}
			di.close();
		} else {
			Log.i(TAG, "No data found to move in Nativedata for " + searchNumberString);
			if (cursor != null) {
				cursor.close();
			}
			di.close();
		}
	}

	/**
	 * Writes msgType as m_type for one provider row. It returns the number of rows changed, or 0
	 * on failure.
	 */
	public static int updateMessageType(Context context, int id, int msgType) {
		int count = 0;
		ContentValues value = new ContentValues(30);
		value.put("m_type", "" + msgType);
		try {
			count = context.getContentResolver().update(Uri.parse(CONTENT_MMS), value,
					"_id='" + id + "'", null);
			Log.i("M", "Count =" + count);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return count;
	}

	/**
	 * Returns {image part _id, plain-text body}. The _id is null when the message has no image
	 * part, and the body is "" when there is no text part or its text is null.
	 */
	public static String[] getMMSPath(Context context, String id) {
		Cursor cursor = context.getContentResolver().query(Uri.parse(CONTENT_MMS_PART), null,
				"( ct LIKE 'image/%' ) and  mid='" + id + "'", null, null);
		String path[] = new String[2];
		if (cursor != null && cursor.moveToFirst()) {
			Log.i(TAG, "Number of reocord to Move: " + cursor.getCount());
			path[0] = cursor.getString(cursor.getColumnIndex("_id"));
		} else {
			Log.i(TAG, "No image found from part " + id);
		}
		if (cursor != null) {
			cursor.close();
		}
		cursor = context.getContentResolver().query(Uri.parse(CONTENT_MMS_PART), null,
				"( ct LIKE 'text/plain' ) and  mid='" + id + "'", null, null);
		path[1] = "";
		if (cursor != null && cursor.moveToFirst()) {
			Log.i(TAG, "Number of reocord to Move: " + cursor.getCount());
			path[1] = cursor.getString(cursor.getColumnIndex("text"));
			cursor.close();
			Log.i(TAG, "Path = " + path[0] + "  text = " + path[1] + "for id " + id);
			if (path[1] == null) {
				path[1] = "";
			}
		} else {
			Log.i(TAG, "No text found from part " + id + "Showing blank");
			if (cursor != null) {
				cursor.close();
			}
		}

		Log.i(TAG, "Path length = " + path.length);
		return path;
	}

	/**
	 * Converts a millisecond time string to seconds by dropping its last three characters, so
	 * "1400000000123" becomes "1400000000". It returns the first matching _id, or null.
	 */
	public static String getIdFromTime(Context context, String time) {
		// A string shorter than three characters makes substring throw.
		String cTime = time.substring(0, time.length() - 3);
		Log.i(TAG, "getIdFromTime --> for time " + cTime);
		Cursor cursor = context.getContentResolver().query(Uri.parse(CONTENT_MMS), null,
				" date='" + cTime + "' ", null, null);
		String id = null;
		if (cursor != null && cursor.moveToFirst()) {
			Log.d(TAG,
					" , Count : " + cursor.getCount() + " Coumnt count = "
							+ cursor.getColumnCount() + "  m_Type = "
							+ cursor.getString(cursor.getColumnIndex("m_type")));
			id = cursor.getString(cursor.getColumnIndex("_id"));
			cursor.close();
		} else {
			Log.i(TAG, "No data found for time " + cTime);
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * Expects time already in seconds. It returns the first matching thread_id, or -1 when nothing
	 * matches.
	 */
	public static long getThreadIDFromTime(Context context, String time) {
		Log.i(TAG, "getThreadIDFromTime --> for time " + time);
		Cursor cursor = context.getContentResolver().query(Uri.parse(CONTENT_MMS), null,
				" date='" + time + "' ", null, null);
		long thread_id = -1;
		if (cursor != null && cursor.moveToFirst()) {
			Log.d(TAG,
					" , Count : " + cursor.getCount() + " Coumnt count = "
							+ cursor.getColumnCount() + "  m_Type = "
							+ cursor.getString(cursor.getColumnIndex("m_type"))
							+ "  thread_id = "
							+ cursor.getString(cursor.getColumnIndex("thread_id")));
			thread_id = cursor.getLong(cursor.getColumnIndex("thread_id"));
			cursor.close();
		} else {
			Log.i(TAG, "No data found for time " + time);
			if (cursor != null) {
				cursor.close();
			}
		}
		return thread_id;
	}

	/**
	 * Builds a message whose first character is drawn as the MMS image. If no bitmap can be
	 * loaded, a text placeholder follows the message instead.
	 */
	public static SpannableStringBuilder addImage(Context context, CharSequence msgText,
			long time, boolean isResize) {
		SpannableStringBuilder msg;
		if (msgText == null) {
			msgText = "";
		}
		// The leading space is the character the ImageSpan replaces, and the newline puts the text
		// below the image.
		msgText = " \n" + msgText;
		Bitmap bitmap = getMMSImage(context, time, isResize);

		if (bitmap != null) {
			msg = new SpannableStringBuilder(msgText);
			ImageSpan myImage = new ImageSpan(context, bitmap);
			msg.setSpan(myImage, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			String str = msgText.toString();
			str += SmileyParser.getInstance().addSmileySpans("path not available ");
			msg = new SpannableStringBuilder(str);
		}
		return msg;
	}

	/**
	 * With isResize it tries the cached thumbnail bytes first. Otherwise, or when the cache
	 * misses, it loads the image from the saved file, falling back to the provider part.
	 */
	static Bitmap getMMSImage(Context context, long time, boolean isResize) {
		Log.d("getMMSImage", "time:" + time + ", isThumbnel:" + isResize);
		String imagePath = "";
		InputStream is = null;
		Bitmap bitmap = null;
		byte[] mImageBytes = null;
		if (isResize) {
			mImageBytes = getImageFromTable(context, time);
		}

		try {
			// Blobs of 100 bytes or fewer are treated as missing, the same threshold the writers
			// use.
			if (mImageBytes != null && mImageBytes.length > 100) {

				is = new ByteArrayInputStream(mImageBytes);
			} else {
				PrivateMessage msg = DatabaseInterface.getMessageFromTime(time, context);
				if (TextUtils.isEmpty(msg.mImagePath) || !new File(msg.mImagePath).exists()) {
					// msg.mTime is in milliseconds; getIdFromTime drops the last three digits.
					String m_id = getIdFromTime(context, msg.mTime + "");
					String[] part = getMMSPath(context, m_id);
					// If no image part exists, imagePath stays "" and opening it fails; the catch
					// returns null.
					if (part != null && part.length >= 2 && part[0] != null) {
						imagePath = CONTENT_MMS_PART + "/" + part[0];
					}
				} else {
					imagePath = Uri.fromFile(new File(msg.mImagePath)).toString();
				}
				is = context.getContentResolver().openInputStream(Uri.parse(imagePath));

			}
			// A thumbnail is decoded at half resolution and then scaled so its longer side is 150
			// px. A full image keeps its decoded size.
			if (isResize) {
				bitmap = reSizeBitmap(is, 150, 2);
			} else {
				bitmap = reSizeBitmap(is, -1, 1);
			}
			if (is != null) {
				is.close();
			}

			// The cache is written only when the image came from a path, not from cached bytes, so
			// the cache is never rewritten with itself.
			if (bitmap != null && !TextUtils.isEmpty(imagePath) && isResize) {
				addBitmapToTable(context, time, bitmap);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}

	static Bitmap reSizeBitmap(InputStream is, int image_size) {
		return reSizeBitmap(is, image_size, 1);
	}

	/**
	 * Scales so the longer side equals image_size, keeping the aspect ratio. For example, 600x400
	 * with image_size 150 gives a scale of 0.25 and a 150x100 result. An image_size of 0 or less
	 * returns the decoded bitmap unscaled. Any failure returns null.
	 */
	static Bitmap reSizeBitmap(InputStream is, int image_size, int samplesize) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = samplesize;
			Bitmap temp = BitmapFactory.decodeStream(is, null, options);
			// decodeStream returns null for undecodable data; the resulting exception is caught
			// and null is returned.
			float width_tmp = temp.getWidth(), height_tmp = temp.getHeight();
			float scale = 1;
			if (image_size > 0) {
				if (width_tmp > height_tmp) {
					scale = image_size / width_tmp;
				} else {
					scale = image_size / height_tmp;
				}
				int width = (int) (width_tmp * scale);
				int height = (int) (height_tmp * scale);
				bitmap = Bitmap.createScaledBitmap(temp, width, height, true);
				if (bitmap != temp) {
					temp.recycle();
				}
			} else {
				bitmap = temp;

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Fills the image table for every stored MMS that has a file path, using the row's _id as the
	 * time key.
	 */
	public static void moveImageFileToDB(Context context) {
		Log.i(TAG, "moveImageFileToDB: ");

		DatabaseInterface di = new DatabaseInterface(context);
		Cursor cursor = di.query("smshistory", null, "_type='128' OR _type='132'", null, null);

		if (cursor != null && cursor.moveToFirst()) {
			Log.i(TAG, "Number of reocord to Move: " + cursor.getCount());

			int idColom = cursor.getColumnIndex("_id");
			int fileColumn = cursor.getColumnIndex("_file");
			int typeColumn = cursor.getColumnIndex("_type");

			do {
				long time = cursor.getLong(idColom);
				int type = cursor.getInt(typeColumn);
				String filePath = cursor.getString(fileColumn);
				if ((type == NATIVE_MMS_SENT || type == NATIVE_MMS_RECEIVED)
						&& !TextUtils.isEmpty(filePath)) {
					addImageToTable(context, time, filePath);
				}
			} while (cursor.moveToNext());
			if (cursor != null) {
				cursor.close();
			}
			di.close();
		} else {
			Log.i(TAG, "No data found for mms");
			if (cursor != null) {
				cursor.close();
			}
			di.close();
		}
	}

	/**
	 * Reads the content at imagePath, which may be a content: or file: URI, and stores it under
	 * time. It returns false for an empty path, data of 100 bytes or fewer, or any error.
	 */
	static boolean addImageToTable(Context context, long time, String imagePath) {
		boolean ret = false;
		if (TextUtils.isEmpty(imagePath)) {
			return ret;
		}
		Uri partURI = Uri.parse(imagePath);

		Log.d("PSB", "Image Path: " + imagePath);
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(partURI);

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] tmp = new byte[1024];
			int count;
			while ((count = is.read(tmp)) > 0) {
				outputStream.write(tmp, 0, count);
			}
			byte[] mByteArray = outputStream.toByteArray();
			if (mByteArray.length > 100) {
				ret = DatabaseInterface.addPhotoImage(time, mByteArray, context);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Stores the bitmap as PNG under time, with the same 100-byte minimum as addImageToTable.
	 */
	static boolean addBitmapToTable(Context context, long time, Bitmap image) {
		boolean ret = false;
		if (image == null) {
			return ret;
		}

		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			try {
				image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			byte[] mByteArray = outputStream.toByteArray();
			if (mByteArray.length > 100) {
				ret = DatabaseInterface.addPhotoImage(time, mByteArray, context);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns the cached bytes of the first row whose time equals the given time, or null if there
	 * is none.
	 */
	static byte[] getImageFromTable(Context context, long time) {
		Log.i(TAG, "getImageFromTable: ");

		DatabaseInterface di = new DatabaseInterface(context);
		Cursor cursor = di.query("smshistory", new String[] { "_photobytes" },
				"time= " + time, null, null);
		byte[] mByteArray = null;
		if (cursor != null && cursor.moveToFirst()) {
			Log.i(TAG, "Number of reocord to Move: " + cursor.getCount());
			try {
				int photoColumn = cursor.getColumnIndex("_photobytes");
				mByteArray = cursor.getBlob(photoColumn);
			} catch (Exception ex) {
				mByteArray = null;
				ex.printStackTrace();
			}
			if (cursor != null) {
				cursor.close();
			}
			di.close();
		} else {
			Log.i(TAG, "No data found for mms");
			if (cursor != null) {
				cursor.close();
			}
			di.close();
		}
		return mByteArray;
	}

	public static int parseMsgForMediaType(String msg) {
		String extention = "";
		int mediaType = MediaMessageType.Unknown;
		String url = parseUrlFromMessage(msg);
		if (!TextUtils.isEmpty(url)) {
			try {
				// With no leading bracket, extention stays "" and the result is Unknown.
				if (msg.startsWith("[") && msg.indexOf("]") > 0) {
					extention = msg.substring(1, msg.indexOf("]"));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			mediaType = getMediaTypeFromName(extention);
		}
		return mediaType;

	}

	/**
	 * Matches by file extension. Image and audio extensions must be lowercase, which getExtension
	 * already ensures, while video extensions are compared ignoring case.
	 */
	public static int getMediaType(String filenme) {
		String extention = getExtension(filenme);
		int mediaType = MediaMessageType.Unknown;
		if (extention != null) {
			if (extention.equals("jpg") || extention.equals("jpeg") || extention.equals("png")
					|| extention.equals("gif")) {
				mediaType = MediaMessageType.Image;
			} else if (extention.equals("amr") || extention.equals("mp3")
					|| extention.equals("wav")) {
				mediaType = MediaMessageType.Audio;
			} else if (extention.equalsIgnoreCase("3GPP2") || extention.equalsIgnoreCase("3GP")
					|| extention.equalsIgnoreCase("3GPP") || extention.equalsIgnoreCase("3G2")
					|| extention.equalsIgnoreCase("mp4") || extention.equalsIgnoreCase("MPEG")
					|| extention.equalsIgnoreCase("M4V") || extention.equalsIgnoreCase("AVI")) {

				mediaType = MediaMessageType.Video;
			}
		}
		return mediaType;
	}

	public static String getMediaTypeName(int mediatype) {
		String mediatypeString = "";
		switch (mediatype) {
		case MediaMessageType.Image:
			mediatypeString = "Image";
			break;

		case MediaMessageType.Video:
			mediatypeString = "Video";
			break;

		case MediaMessageType.Location:
			mediatypeString = "Location";
			break;

		case MediaMessageType.Audio:
			mediatypeString = "Audio";
			break;

		default:
			mediatypeString = "Unknown";
			break;
		}
		return mediatypeString;
	}

	/**
	 * Unknown media types hide the thumbnail view. Other types set an image but never make the
	 * view visible again.
	 */
	public static void setMediaThimbnel(SMSData data, ImageView imgThumbnel, Context context) {
		if (imgThumbnel != null && data != null) {
			switch (data.mMediaType) {
			case MediaMessageType.Image:
				Bitmap bt = getMMSImage(context, data.mTime, true);
				if (bt != null) {
					imgThumbnel.setImageBitmap(bt);
				} else {
					imgThumbnel.setImageResource(R.drawable.ic_gallery_empty2);
				}
				break;

			case MediaMessageType.Video:
				imgThumbnel.setImageResource(R.drawable.media_video_icon);
				break;

			case MediaMessageType.Location:
				imgThumbnel.setImageResource(R.drawable.media_location_icon);
				break;

			case MediaMessageType.Audio:
				imgThumbnel.setImageResource(R.drawable.media_audio_icon);
				break;

			default:
				imgThumbnel.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * Case-insensitive inverse of getMediaTypeName. Any other word gives Unknown; a null argument
	 * throws.
	 */
	public static int getMediaTypeFromName(String mediatypeString) {
		int mediatype = MediaMessageType.Unknown;
		if (mediatypeString.equalsIgnoreCase("Image")) {
			mediatype = MediaMessageType.Image;
		} else if (mediatypeString.equalsIgnoreCase("Video")) {
			mediatype = MediaMessageType.Video;
		} else if (mediatypeString.equalsIgnoreCase("Audio")) {
			mediatype = MediaMessageType.Audio;
		} else if (mediatypeString.equalsIgnoreCase("Location")) {
			mediatype = MediaMessageType.Location;
		}
		return mediatype;
	}

	/**
	 * Returns the lowercase text after the last dot, or "" for null input. For example, "a.JPG"
	 * gives "jpg", while ".rc" and "a." give "".
	 */
	public static String getExtension(String fileNameorUrl) {
		String extension = "";
		try {
			int dotPos = fileNameorUrl.lastIndexOf('.');
			// the dot must be neither the first nor the last character
			if (dotPos > 0 && dotPos < (fileNameorUrl.length() - 1))
			{
				extension = fileNameorUrl.substring(dotPos + 1).toLowerCase();
			}
		} catch (Exception ex) {

		}
		return extension;
	}

	public static String getFileNameFromUrl(String url) {
		String name = "";
		try {

			int lastSlashPos = url.lastIndexOf('/');

			if (lastSlashPos > 0) {
				name = url.substring(lastSlashPos + 1, url.length());
			}
			int index = name.lastIndexOf('.');
			if (index < 0) {
				name = "";
			}
		} catch (Exception ex) {
			name = "";
		}
		return name;
	}

	public static String getExtentionFromUrl(String url) {
		String extention = "";
		String name = getFileNameFromUrl(url);
		extention = getExtension(name);
		return extention;

	}

	/**
	 * Takes the text from the first "http" up to the next space. Without "http", substring(-1)
	 * throws and "" is returned.
	 */
	public static String parseUrlFromMessage(String msg) {
		String URL = "";
		try {
			URL = msg.substring(msg.indexOf("http"), msg.length());
			URL.trim();
			int spaceIndex = URL.indexOf(' ');
			if (spaceIndex >= 0) {
				URL = URL.substring(0, spaceIndex);
			}

		} catch (Exception ex) {

		}
		return URL;
	}

}
