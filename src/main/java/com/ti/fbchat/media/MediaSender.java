package com.ti.fbchat.media;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.talratec.smsboxad.BlockedSMSLogListView;
import com.talratec.smsboxad.ControlActivity;
import com.talratec.smsboxad.Helper;
import com.talratec.smsboxad.MMSHelper;
import com.talratec.smsboxad.SMSData;
import com.talratec.smsboxad.SmsBroadcastReceiver;
import com.ti.fbchat.R;
import com.ti.fbchat.facebook.FBService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Lets the user send a photo, a recording, a file or the current location to the contact given
 * in the extra "sender". A chosen file is copied into the app's files and handed to
 * UploadMediaFile; the location goes out at once as a "[Location] http://..." message.
 */
public class MediaSender extends ControlActivity implements View.OnClickListener {

	private static final String TAG = "MediaSender";

	public static final int REQUEST_PHOTO = 1;
	public static final int REQUEST_PHOTO_PICK = 2;
	public static final int REQUEST_AUDIO = 3;
	public static final int REQUEST_AUDIO_PICK = 4;
	public static final int REQUEST_FILE_PICK = 5;

	private static final String STATE_PHOTO_PATH = "photo_path";

	private String mSender = "";
	private String mPhotoPath = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediasender);

		// A missing extra becomes "", so the stored rows and sent messages never carry a null
		// number.
		mSender = getIntent().getStringExtra("sender");
		if (mSender == null) {
			mSender = "";
		}
		// The camera may run while this activity is destroyed and recreated; the restored path is
		// what lets the result still find the photo.
		if (savedInstanceState != null) {
			mPhotoPath = savedInstanceState.getString(STATE_PHOTO_PATH);
		}
		Log.i(TAG, "sender: " + mSender);

		findViewById(R.id.photo_button).setOnClickListener(this);
		findViewById(R.id.photo_pick_button).setOnClickListener(this);
		findViewById(R.id.audio_button).setOnClickListener(this);
		findViewById(R.id.audio_pick_button).setOnClickListener(this);
		findViewById(R.id.file_button).setOnClickListener(this);
		findViewById(R.id.location_button).setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the photo path while the camera is in front, for the recreation handled in
		// onCreate.
		outState.putString(STATE_PHOTO_PATH, mPhotoPath);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo_button: {
			// The camera writes the photo straight into the app's files.
			File photo = new File(UploadMediaFile.getMediaDir(this), "photo_" + System.currentTimeMillis() + ".jpg");
			// The path is kept before the camera starts because the result does not name the file.
			// The timestamp keeps each shot in its own file.
			mPhotoPath = photo.getAbsolutePath();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			startForResult(intent, REQUEST_PHOTO);
		}
			break;
		case R.id.photo_pick_button:
			startForResult(pickIntent("image/*"), REQUEST_PHOTO_PICK);
			break;
		case R.id.audio_button:
			startForResult(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), REQUEST_AUDIO);
			break;
		case R.id.audio_pick_button:
			startForResult(pickIntent("audio/*"), REQUEST_AUDIO_PICK);
			break;
		case R.id.file_button:
			startForResult(pickIntent("*/*"), REQUEST_FILE_PICK);
			break;
		case R.id.location_button:
			// The activity closes only when a location was found and stored; otherwise the user
			// can still pick something else.
			if (sendLocation()) {
				finish();
			}
			break;
		}
	}

	/**
	 * CATEGORY_OPENABLE asks only for content that can be opened as a stream, which copyToFiles
	 * needs.
	 */
	private static Intent pickIntent(String type) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(type);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		return intent;
	}

	/**
	 * When no app handles the intent, a toast is shown instead of letting the activity crash.
	 */
	private void startForResult(Intent intent, int requestCode) {
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException ex) {
			Log.e(TAG, "no activity for " + intent);
			showToast("No application available for this");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult: request:" + requestCode + " result:" + resultCode + " data:" + data);
		// A cancelled or failed pick leaves the activity open and sends nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		String path = null;
		// A zero-length file means the camera wrote nothing there; then a Uri in the result, if
		// any, is copied instead.
		if (requestCode == REQUEST_PHOTO && mPhotoPath != null && new File(mPhotoPath).length() > 0) {
			path = mPhotoPath;
		} else if (data != null && data.getData() != null) {
			path = copyToFiles(data.getData());
		}
		if (path == null) {
			showToast("Unable to read the media");
			return;
		}
		// Null handler and data make UploadMediaFile store its own row; the upload outlives this
		// activity.
		new UploadMediaFile(this, path, mSender, null, null).execute();
		finish();
	}

	/** Copies the chosen content into the app's files; returns the copy's path or null. */
	private String copyToFiles(Uri uri) {
		// A file: Uri takes its name from the last path segment. Other Uris take the provider's
		// display name.
		String name = null;
		InputStream in = null;
		try {
			if ("file".equals(uri.getScheme())) {
				name = uri.getLastPathSegment();
				in = new FileInputStream(uri.getPath());
			} else {
				Cursor c = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
						null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						name = c.getString(0);
					}
					c.close();
				}
				in = getContentResolver().openInputStream(uri);
			}
			// An empty or missing name becomes "media".
			if (TextUtils.isEmpty(name)) {
				name = "media";
			}
			name = UploadMediaFile.safeFileName(name);
			// An extension is added from the MIME type so the content type can later be found from
			// the name, e.g. "IMG 1" of image/jpeg becomes "IMG_1.jpg".
			if (TextUtils.isEmpty(MMSHelper.getExtension(name))) {
				String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(
						getContentResolver().getType(uri));
				if (!TextUtils.isEmpty(ext)) {
					name += "." + ext;
				}
			}
			// The timestamp prefix keeps two picks with the same name from overwriting each other.
			File out = new File(UploadMediaFile.getMediaDir(this), System.currentTimeMillis() + "_" + name);
			if (in != null && Helper.copy(in, out)) {
				Log.i(TAG, "copied " + uri + " -> " + out);
				return out.getAbsolutePath();
			}
		} catch (Exception ex) {
			// Any failure, including an unreadable Uri, returns null, and the caller shows "Unable
			// to read the media".
			Log.e(TAG, "copy failed: " + uri + ": " + ex);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Sends the newest last known location as "[Location] http://maps.google.com/maps?q=LAT,LON",
	 * stored like any media message.
	 */
	private boolean sendLocation() {
		Location best = null;
		try {
			LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Only enabled providers are asked; the newest fix by getTime() wins.
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "location: " + ex);
		}
		if (best == null) {
			showToast("Location not available");
			return false;
		}

		String text = "[" + MMSHelper.getMediaTypeName(MMSHelper.MediaMessageType.Location)
				+ "] http://maps.google.com/maps?q=" + best.getLatitude() + "," + best.getLongitude();
		long time = System.currentTimeMillis();
		SMSData data = new SMSData(time, text, MMSHelper.NATIVE_MMS_SENDING);
		data.mNumber = mSender;
		// Without the service the message is not sent and the row is stored as failed.
		if (FBService.fbSerivce != null) {
			BlockedSMSLogListView.sendFBMultimediaMessage(data, this);
		} else {
			data.mType = MMSHelper.NATIVE_MMS_SENT_FAIL;
		}
		Log.i(TAG, "location: " + text + " type:" + data.mType);
		// The row is stored and true returned even when sending failed, so the activity closes
		// either way.
		SmsBroadcastReceiver.addMessageInDatabase(this, "" + time, mSender, text, data.mType, "");
		return true;
	}

	private void showToast(String str) {
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
	}
}
