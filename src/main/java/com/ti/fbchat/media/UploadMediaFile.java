package com.ti.fbchat.media;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;

import com.talratec.smsboxad.BlockedSMSLogListView;
import com.talratec.smsboxad.DatabaseInterface;
import com.talratec.smsboxad.MMSHelper;
import com.talratec.smsboxad.SMSData;
import com.talratec.smsboxad.SmsBroadcastReceiver;
import com.ti.fbchat.facebook.FBService;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends a media file or fetches a received one, on its own thread.
 * 
 * With a file path it uploads: the message row is stored as 129 (sending), a slot is asked from
 * the chat server's HTTP upload service (XEP-0363), the file is PUT there and the link is sent as
 * "[Image] http://..." (128 sent, 129 pending, 130 failed). Without one it downloads the link of
 * the given message into the app's files and marks the row 132 with its file.
 */
public class UploadMediaFile implements Runnable {

	private static final String TAG = "UploadMediaFile";

	public static final String UPLOAD_NAMESPACE = "urn:xmpp:http:upload:0";
	private static final int BUFFER_SIZE = 8192;
	private static final int HTTP_TIMEOUT = 30000;

	private static String sUploadDomain = null;
	private static String sUploadService = null;

	static {
		// Registered once per class load so that slot replies are parsed into Slot before any
		// request is sent.
		ProviderManager.getInstance().addIQProvider("slot", UPLOAD_NAMESPACE, new SlotProvider());
	}

	private final Context mContext;
	private final String mFilePath;
	private final String mNumber;
	private final Handler mHandler;
	/**
	 * Posts to the main thread, where done() and the progress bar touch the database rows and
	 * views.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because setSMSData() writes it on the main thread while the worker thread reads it.
	 */
	private volatile SMSData mData;
	private volatile int mProgress = 0;
	private long mId = -1;
	private long mTime = 0;
	private int mMediaType = MMSHelper.MediaMessageType.Unknown;
	private String mContentType = "application/octet-stream";
	/**
	 * Stays "failed" unless a send sets it.
	 */
	private int mResultType = MMSHelper.NATIVE_MMS_SENT_FAIL;
	private String mResultMessage = null;
	private String mResultPath = null;

	public UploadMediaFile(Context ctx, String filePath, String number, Handler handler, SMSData data) {
		Context app = ctx.getApplicationContext();
		// The application context is kept because the transfer outlives the activity that started
		// it.
		mContext = (app != null) ? app : ctx;
		mFilePath = filePath;
		mNumber = (number == null) ? "" : number;
		mHandler = handler;
		mData = data;
	}

	private boolean isUpload() {
		return !TextUtils.isEmpty(mFilePath);
	}

	/**
	 * An upload stores its row here, on the caller's thread, so the conversation shows it at once;
	 * the network work runs on a new thread.
	 */
	public void execute() {
		if (isUpload()) {
			File file = new File(mFilePath);
			mTime = System.currentTimeMillis();
			mContentType = getContentType(file.getName());
			mMediaType = MMSHelper.getMediaType(mFilePath);
			// When the extension gives no media type, the content type decides; otherwise it stays
			// Unknown.
			if (mMediaType == MMSHelper.MediaMessageType.Unknown) {
				if (mContentType.startsWith("image/")) {
					mMediaType = MMSHelper.MediaMessageType.Image;
				} else if (mContentType.startsWith("audio/")) {
					mMediaType = MMSHelper.MediaMessageType.Audio;
				} else if (mContentType.startsWith("video/")) {
					mMediaType = MMSHelper.MediaMessageType.Video;
				}
			}
			String text = "[" + MMSHelper.getMediaTypeName(mMediaType) + "] " + file.getName();
			// The row is stored as sending with the file path before the thread starts.
			mId = SmsBroadcastReceiver.addMessageInDatabase(mContext, "" + mTime, mNumber, text,
					MMSHelper.NATIVE_MMS_SENDING, mFilePath);
			// The text has no link yet, so the media type taken from it would be Unknown.
			setMediaType(mId, mMediaType, mContext);
			// Callers that pass no data, such as MediaSender, get one that points at the new row.
			if (mData == null) {
				mData = new SMSData(mTime, text, MMSHelper.NATIVE_MMS_SENDING);
				mData.mNumber = mNumber;
				mData.mFilePath = mFilePath;
				mData.mMediaType = mMediaType;
				mData.mDatabaseID = mId;
			}
		} else if (mData != null) {
			mId = mData.mDatabaseID;
		} else {
			// With neither a file nor data, nothing is registered and no thread starts.
			Log.e(TAG, "execute: nothing to do");
			return;
		}
		Log.i(TAG, "execute: id:" + mId + " file:" + mFilePath);
		// Registered before the thread starts, so the remove in done() always finds this entry.
		UploadFileManager.add(mId, this);
		new Thread(this, TAG).start();
	}

	/** The network part; the rows are written back on the main thread, as the screens read them there. */
	@Override
	public void run() {
		boolean ok = false;
		try {
			if (isUpload()) {
				upload();
			} else {
				download();
			}
			ok = true;
		} catch (Throwable ex) {
			Log.e(TAG, "transfer failed: " + ex);
		}
		final boolean success = ok;
		mMainHandler.post(new Runnable() {
			public void run() {
				done(success);
			}
		});
	}

	private void done(boolean success) {
		SMSData data = mData;
		if (isUpload()) {
			if (success) {
				// Stores the text and type that the send produced, which holds the link.
				DatabaseInterface.updateMessageContent(mId, mResultType, mResultMessage, mFilePath, mContext);
			} else {
				// A failed download leaves its row unchanged; a failed upload is marked failed.
				mResultType = MMSHelper.NATIVE_MMS_SENT_FAIL;
				DatabaseInterface.updateMessageType(mId, mResultType, mContext);
			}
			if (data != null) {
				data.mType = mResultType;
				if (success) {
					data.mMessage = mResultMessage;
				}
			}
		} else if (success) {
			DatabaseInterface.updateMessageContent(mId, MMSHelper.NATIVE_MMS_RECEIVED, mResultMessage,
					mResultPath, mContext);
			if (data != null) {
				data.mFilePath = mResultPath;
				data.mType = MMSHelper.NATIVE_MMS_RECEIVED;
			}
		}
		Log.i(TAG, "done: id:" + mId + " success:" + success);
		UploadFileManager.remove(mId, this);
		hideProgress();
		if (SmsBroadcastReceiver.registeredHandler != null) {
			SmsBroadcastReceiver.registeredHandler.sendEmptyMessage(1);
		}
		if (mHandler != null) {
			mHandler.sendEmptyMessage(1);
		}
	}

	/** The conversation hands over the row it bound, so progress is drawn on the visible view. */
	public void setSMSData(SMSData data) {
		mData = data;
	}

	/** Shows the current progress on the row's progress bar; call on the main thread. */
	public void updateProgess() {
		SMSData data = mData;
		if (data != null) {
			ProgressBar pb = data.getProgressBar();
			if (pb != null) {
				pb.setVisibility(View.VISIBLE);
				pb.setMax(100);
				pb.setProgress(mProgress);
			}
		}
	}

	private void hideProgress() {
		SMSData data = mData;
		if (data != null) {
			ProgressBar pb = data.getProgressBar();
			if (pb != null) {
				pb.setVisibility(View.GONE);
			}
		}
	}

	private final Runnable mProgressRunnable = new Runnable() {
		public void run() {
			updateProgess();
		}
	};

	private void publishProgress(long done, long total) {
		// Whole percent, e.g. 4096 of 16384 bytes gives 25. An unknown total (0 or -1) keeps it at
		// 0. It is posted only when it changes, so there are at most 101 posts.
		int progress = (total > 0) ? (int) (done * 100 / total) : 0;
		if (progress != mProgress) {
			mProgress = progress;
			mMainHandler.post(mProgressRunnable);
		}
	}

	private void upload() throws Exception {
		File file = new File(mFilePath);
		XMPPConnection conn = (FBService.fbSerivce != null) ? FBService.fbSerivce.getConnection() : null;
		// Not signed in counts as a failed transfer.
		if (conn == null || !conn.isAuthenticated()) {
			throw new Exception("not signed in");
		}
		Slot slot = requestSlot(conn, file.getName(), file.length(), mContentType);
		put(slot, file);

		// The peer gets the GET url; the PUT url is used only for the upload itself.
		String message = "[" + MMSHelper.getMediaTypeName(mMediaType) + "] " + slot.getUrl;
		SMSData msg = new SMSData(mTime, message, MMSHelper.NATIVE_MMS_SENDING);
		msg.mNumber = mNumber;
		BlockedSMSLogListView.sendFBMultimediaMessage(msg, mContext);
		Log.i(TAG, "upload: sent " + message + " type:" + msg.mType);
		// The type after sending decides whether the row ends up sent, pending or failed.
		mResultType = msg.mType;
		mResultMessage = msg.mMessage;
	}

	private void download() throws Exception {
		SMSData data = mData;
		// execute() only starts a download when data is set, so data is never null here.
		String link = MMSHelper.parseUrlFromMessage(data.mMessage);
		if (TextUtils.isEmpty(link)) {
			throw new Exception("no link in " + data.mMessage);
		}
		// For example, "my%20pic.jpg" decodes to "my pic.jpg" and is stored as "my_pic.jpg".
		String name = URLDecoder.decode(MMSHelper.getFileNameFromUrl(link), "UTF-8");
		name = safeFileName(name);
		if (TextUtils.isEmpty(name)) {
			name = "media";
		}
		File file = new File(getMediaDir(mContext), System.currentTimeMillis() + "_" + name);

		HttpURLConnection http = (HttpURLConnection) new URL(link).openConnection();
		http.setConnectTimeout(HTTP_TIMEOUT);
		http.setReadTimeout(HTTP_TIMEOUT);
		InputStream in = null;
		OutputStream out = null;
		try {
			int code = http.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("GET " + link + " answered " + code);
			}
			// -1 when the server gives no length, so progress then stays at 0.
			long total = http.getContentLength();
			in = http.getInputStream();
			out = new FileOutputStream(file);
			copy(in, out, total);
		} catch (Exception ex) {
			// A partly written file is removed, so no row ever points at it.
			file.delete();
			throw ex;
		} finally {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			http.disconnect();
		}

		Log.i(TAG, "download: " + link + " -> " + file);
		mResultMessage = data.mMessage;
		mResultPath = file.getAbsolutePath();
	}

	private void copy(InputStream in, OutputStream out, long total) throws Exception {
		byte[] buf = new byte[BUFFER_SIZE];
		long done = 0;
		int len;
		// Stops at end of stream (-1) and also on a read of 0 bytes.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
			done += len;
			publishProgress(done, total);
		}
	}

	private void put(Slot slot, File file) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(slot.putUrl).openConnection();
		http.setConnectTimeout(HTTP_TIMEOUT);
		http.setReadTimeout(HTTP_TIMEOUT);
		http.setRequestMethod("PUT");
		http.setDoOutput(true);
		long total = file.length();
		// Streams with a fixed length instead of buffering the whole body, and the Content-Length
		// matches the size sent in the slot request.
		http.setFixedLengthStreamingMode((int) total);
		http.setRequestProperty("Content-Type", mContentType);
		// Slot headers come after Content-Type.
		for (Map.Entry<String, String> header : slot.headers.entrySet()) {
			http.setRequestProperty(header.getKey(), header.getValue());
		}
		InputStream in = new FileInputStream(file);
		try {
			OutputStream out = http.getOutputStream();
			copy(in, out, total);
			out.close();
			int code = http.getResponseCode();
			Log.i(TAG, "PUT " + slot.putUrl + " answered " + code);
			// Any 2xx status counts as stored.
			if (code / 100 != 2) {
				throw new Exception("PUT answered " + code);
			}
		} finally {
			in.close();
			http.disconnect();
		}
	}

	private static Slot requestSlot(XMPPConnection conn, String name, long size, String contentType)
			throws Exception {
		SlotRequest request = new SlotRequest(name, size, contentType);
		request.setType(IQ.Type.GET);
		request.setTo(findUploadService(conn));
		// The collector is created before sending so the reply cannot arrive unseen.
		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(request.getPacketID()));
		Packet reply;
		try {
			conn.sendPacket(request);
			// Returns null when no reply comes within the timeout.
			reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} finally {
			collector.cancel();
		}
		// An error reply, no answer or a slot without both urls ends the upload.
		if (!(reply instanceof Slot) || ((Slot) reply).getType() != IQ.Type.RESULT
				|| TextUtils.isEmpty(((Slot) reply).putUrl) || TextUtils.isEmpty(((Slot) reply).getUrl)) {
			throw new Exception("no upload slot: " + (reply == null ? "no answer" : reply.toXML()));
		}
		return (Slot) reply;
	}

	/**
	 * The server itself or the first of its items that offers HTTP upload; "upload." + domain when
	 * discovery finds none.
	 */
	private static synchronized String findUploadService(XMPPConnection conn) {
		String domain = conn.getServiceName();
		// Only a discovered service is cached; the "upload." fallback is looked up again on the
		// next call.
		if (domain.equals(sUploadDomain)) {
			return sUploadService;
		}
		String service = null;
		try {
			ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(conn);
			// Creates a manager when the connection has none yet.
			if (sdm == null) {
				sdm = new ServiceDiscoveryManager(conn);
			}
			if (sdm.discoverInfo(domain).containsFeature(UPLOAD_NAMESPACE)) {
				service = domain;
			} else {
				Iterator<DiscoverItems.Item> items = sdm.discoverItems(domain).getItems();
				// The first item that offers the feature wins; an item whose query fails is
				// skipped.
				while (service == null && items.hasNext()) {
					String jid = items.next().getEntityID();
					try {
						if (sdm.discoverInfo(jid).containsFeature(UPLOAD_NAMESPACE)) {
							service = jid;
						}
					} catch (Exception ex) {
						Log.i(TAG, "disco#info " + jid + ": " + ex);
					}
				}
			}
		} catch (Exception ex) {
			Log.i(TAG, "service discovery failed: " + ex);
		}
		if (service == null) {
			service = "upload." + domain;
		} else {
			sUploadDomain = domain;
			sUploadService = service;
		}
		Log.i(TAG, "upload service: " + service);
		return service;
	}

	/** Writes the media type of a stored row. */
	private static void setMediaType(long id, int mediaType, Context ctx) {
		synchronized (DatabaseInterface.class) {
			DatabaseInterface di = new DatabaseInterface(ctx);
			ContentValues value = new ContentValues(1);
			value.put(DatabaseInterface.SmsHistoryTable.KEY_MEDIA_TYPE, mediaType);
			di.update(DatabaseInterface.SmsHistoryTable.TABLE_NAME, value,
					DatabaseInterface.SmsHistoryTable.KEY_ID + "=?", new String[] { "" + id });
			di.close();
		}
	}

	static String getContentType(String name) {
		// MimeTypeMap is tried first, then URLConnection's guess, then "application/octet-stream";
		// e.g. "a.jpg" gives image/jpeg.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MMSHelper.getExtension(name));
		if (TextUtils.isEmpty(type)) {
			type = URLConnection.guessContentTypeFromName(name);
		}
		if (TextUtils.isEmpty(type)) {
			type = "application/octet-stream";
		}
		return type;
	}

	/** Letters, digits, '.', '-' and '_' are kept; anything else becomes '_'. */
	static String safeFileName(String name) {
		// E.g. "my pic(1).jpg" becomes "my_pic_1_.jpg". No path separator survives, so the name
		// stays inside the media directory.
		return (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/** Where sent and received media are kept: the app's external files, else its own files. */
	public static File getMediaDir(Context ctx) {
		File dir = null;
		try {
			dir = ctx.getExternalFilesDir(null);
		} catch (Exception ex) {
			Log.i(TAG, "no external files: " + ex);
		}
		if (dir == null) {
			dir = ctx.getFilesDir();
		}
		// Created on every call; an existing directory is left as it is.
		dir.mkdirs();
		return dir;
	}

	/** <request xmlns='urn:xmpp:http:upload:0' filename='..' size='..' content-type='..'/> */
	static class SlotRequest extends IQ {
		private final String mName;
		private final long mSize;
		private final String mType;

		SlotRequest(String name, long size, String type) {
			mName = name;
			mSize = size;
			mType = type;
		}

		@Override
		public String getChildElementXML() {
			// The name and type are escaped, so quotes in a file name cannot break the attribute.
			return "<request xmlns='" + UPLOAD_NAMESPACE + "' filename='" + StringUtils.escapeForXML(mName)
					+ "' size='" + mSize + "' content-type='" + StringUtils.escapeForXML(mType) + "'/>";
		}
	}

	/** The answer: <slot><put url='..'><header name='..'>..</header></put><get url='..'/></slot> */
	static class Slot extends IQ {
		String putUrl = null;
		String getUrl = null;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		@Override
		public String getChildElementXML() {
			return "<slot xmlns='" + UPLOAD_NAMESPACE + "'/>";
		}
	}

	static class SlotProvider implements IQProvider {
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			Slot slot = new Slot();
			// The depth of <slot>; parsing ends at its own end tag, so an unknown child is read
			// past, not returned at.
			int depth = parser.getDepth();
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("put".equals(name)) {
						slot.putUrl = parser.getAttributeValue("", "url");
					} else if ("get".equals(name)) {
						slot.getUrl = parser.getAttributeValue("", "url");
					} else if ("header".equals(name)) {
						String header = parser.getAttributeValue("", "name");
						// nextText() also moves past </header>.
						String value = parser.nextText();
						// Only the headers XEP-0363 allows, without line breaks.
						if ("Authorization".equalsIgnoreCase(header) || "Cookie".equalsIgnoreCase(header)
								|| "Expires".equalsIgnoreCase(header)) {
							slot.headers.put(header, value.replaceAll("[\r\n]", ""));
						}
					}
				} else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
					break;
				} else if (event == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
			return slot;
		}
	}
}
