package com.ti.fbchat.facebook;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.talratec.smsboxad.BitmapScaler;
import com.talratec.smsboxad.CallService;
import com.talratec.smsboxad.DatabaseInterface;
import com.talratec.smsboxad.DatabaseInterface.SmsHistoryTable;
import com.talratec.smsboxad.DatabaseInterface.UserMasterTable;
import com.talratec.smsboxad.MMSHelper;
import com.talratec.smsboxad.SMSData;
import com.talratec.smsboxad.SettingPreference;
import com.talratec.smsboxad.SmsBroadcastReceiver;
import com.talratec.smsboxad.UserEntryListView;
import com.ti.fbchat.media.UploadMediaFile;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Keeps the chat account (setting google_user / google_user_pass) signed in, stores incoming
 * messages, sends messages and keeps the contacts (usermaster) in step with the roster.
 */
public class FBService extends Service {
	private static final String TAG = "FBService";

	/**
	 * 5222 is the standard XMPP client port.
	 */
	private static final int PORT = 5222;
	private static final String DEFAULT_HOST = "chat.facebook.com";
	private static final String RESOURCE = "PFC";
	/**
	 * A failed or lost sign-in is retried after 60 s.
	 */
	private static final int RETRY_AFTER = 60 * 1000;
	private static final int NETWORK_EVENT = 301;

	public enum REG_STATE {
		Unavailable, Available, Trying
	}

	/**
	 * Set in onCreate and cleared on destroy or by stopService. Static callers read it into a
	 * local once, because another thread may change it.
	 */
	public static FBService fbSerivce = null;
	public static String mLastLoginError = "";

	/**
	 * Guarded by its own lock. Each handler receives its own what code on every status change.
	 */
	private static HashMap<Handler, Integer> mStatusHandlers = new HashMap<Handler, Integer>();

	private volatile XMPPConnection mConnection = null;
	private volatile REG_STATE mState = REG_STATE.Unavailable;
	private volatile String mStateText = "";
	private LooperThread mWorker = null;
	private TimerManager mTimerManager = null;
	private long mRetryTimerID = -1;
	private volatile boolean mStopped = false;
	private boolean mContactSyncRunning = false;
	private boolean mSyncAgain = false;
	private boolean mSyncForce = false;

	// ---------------------------------------------------------------- status handlers

	public static void registerForStatusupdate(Handler handler, int what) {
		synchronized (mStatusHandlers) {
			mStatusHandlers.put(handler, what);
		}
	}

	public static void unRegisterForStatusupdate(Handler handler) {
		synchronized (mStatusHandlers) {
			mStatusHandlers.remove(handler);
		}
	}

	private static void notifyStatus() {
		synchronized (mStatusHandlers) {
			for (Handler h : mStatusHandlers.keySet()) {
				// Posted under the lock, so register and unregister wait until every handler has
				// been sent its message.
				Message.obtain(h, mStatusHandlers.get(h)).sendToTarget();
			}
		}
	}

	// ---------------------------------------------------------------- service control

	public static void restartService(Context ctx) {
		Log.i(TAG, "restartService: running:" + (fbSerivce != null));
		// If the service is not running, starting it signs in through onStartCommand. If it is
		// running, it signs in again and drops the current connection.
		if (fbSerivce == null) {
			ctx.startService(new Intent(ctx, FBService.class));
		} else {
			fbSerivce.startSignIn();
		}
	}

	public static void stopService(Context ctx) {
		Log.i(TAG, "stopService");
		FBService service = fbSerivce;
		// Cleared before shutdown, so isConnected and restartService stop using this instance at
		// once.
		fbSerivce = null;
		if (service != null) {
			service.shutdown();
		}
		ctx.stopService(new Intent(ctx, FBService.class));
	}

	public static boolean isConnected() {
		FBService service = fbSerivce;
		return service != null && service.isFBServiceConnected();
	}

	public static void updateRegNotification(Context ctx) {
		FBService service = fbSerivce;
		if (service != null) {
			FBNotification.setRegNotification(service.mStateText, service.mState, ctx);
		} else {
			// With no service running, the notification shows the last error as Unavailable.
			FBNotification.setRegNotification(mLastLoginError, REG_STATE.Unavailable, ctx);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
		fbSerivce = this;
		// Sign-in and disconnect both run only on this one worker thread, so they never overlap.
		mWorker = new LooperThread();
		mTimerManager = new TimerManager();
		mTimerManager.Init(this);
		if (CallService.mNetworkListener != null) {
			CallService.mNetworkListener.registerHandler(mNetworkHandler, NETWORK_EVENT);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand: state:" + mState);
		// Skipped when already connected or signing in, so repeated start commands do not drop a
		// live connection.
		if (!isFBServiceConnected() && mState != REG_STATE.Trying) {
			startSignIn();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		shutdown();
		// Cleared only if still this instance, so a newer service created in the meantime keeps
		// its reference.
		if (fbSerivce == this) {
			fbSerivce = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private synchronized void shutdown() {
		// Runs once. mStopped also makes later sign-ins and retries return early.
		if (mStopped) {
			return;
		}
		mStopped = true;
		cancelRetry();
		if (CallService.mNetworkListener != null) {
			CallService.mNetworkListener.unregisterHandler(mNetworkHandler);
		}
		// the socket is closed on the worker, never on the main thread; the worker ends after it
		mWorker.post(new Runnable() {
			public void run() {
				disconnect();
			}
		});
		mWorker.terminate();
	}

	private Handler mNetworkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			NetworkConnectivityListener listener = CallService.mNetworkListener;
			if (listener == null) {
				return;
			}
			// Either check counts as online.
			boolean online = listener.getState() == NetworkConnectivityListener.State.CONNECTED || listener.isConnected();
			Log.i(TAG, "network event: online:" + online);
			if (online && !isFBServiceConnected()) {
				startSignIn();
			}
		}
	};

	// ---------------------------------------------------------------- sign in

	private synchronized void startSignIn() {
		// Synchronized with shutdown, so once mStopped is set nothing more is posted to the
		// worker.
		if (mStopped) {
			return;
		}
		mWorker.post(new Runnable() {
			public void run() {
				try {
					signIn();
				} catch (RuntimeException e) {
					Log.e(TAG, "signIn: " + e);
				}
			}
		});
	}

	private void setState(REG_STATE state, String text) {
		mState = state;
		mStateText = text;
		// Every state change also updates the status notification.
		FBNotification.setRegNotification(text, state, this);
	}

	private void disconnect() {
		XMPPConnection conn = mConnection;
		// Cleared before closing, so isFBServiceConnected is false while the socket closes.
		mConnection = null;
		if (conn != null) {
			try {
				conn.disconnect();
			} catch (Exception e) {
				Log.e(TAG, "disconnect: " + e);
			}
		}
	}

	/** Runs on the worker thread. */
	private void signIn() {
		if (mStopped) {
			return;
		}
		// Any pending retry and the old connection are dropped first, so at most one connection
		// exists.
		cancelRetry();
		disconnect();

		String user = SettingPreference.getValue(SettingPreference.KEY_GOOGLE_USER, this).trim();
		String pass = SettingPreference.getValue(SettingPreference.KEY_GOOGLE_USER_PASS, this);
		// With no account, no retry is scheduled; scheduleRetry also returns on an empty user.
		if (TextUtils.isEmpty(user)) {
			Log.i(TAG, "signIn: no account");
			mLastLoginError = "No account";
			setState(REG_STATE.Unavailable, mLastLoginError);
			notifyStatus();
			return;
		}

		String name = user;
		String host = DEFAULT_HOST;
		String serviceName = DEFAULT_HOST;
		int at = user.indexOf('@');
		if (at > 0) {
			name = user.substring(0, at);
			host = user.substring(at + 1);
			serviceName = host;
		}
		Log.i(TAG, "signIn: " + name + " at " + host);
		setState(REG_STATE.Trying, "Signing in " + user);

		ConnectionConfiguration config = new ConnectionConfiguration(host, PORT, serviceName);
		config.setSecurityMode(SecurityMode.disabled);
		// Smack's own reconnection is off. Reconnecting is done by connectionClosedOnError and
		// scheduleRetry.
		config.setReconnectionAllowed(false);
		final XMPPConnection conn = new XMPPConnection(config);
		try {
			conn.connect();
			// Added before login, so messages that arrive right after login are not missed.
			conn.addPacketListener(mMessageListener, new MessageTypeFilter(org.jivesoftware.smack.packet.Message.Type.chat));
			conn.login(name, pass, RESOURCE);
			conn.getRoster().addRosterListener(mRosterListener);
			conn.addConnectionListener(new ConnectionListener() {
				public void connectionClosed() {
				}
				public void connectionClosedOnError(Exception e) {
					Log.e(TAG, "connection closed: " + e);
					// Only the current connection reacts. A close from a replaced connection, or
					// one after shutdown, is ignored.
					if (conn == mConnection && !mStopped) {
						mConnection = null;
						mLastLoginError = "" + e.getMessage();
						setState(REG_STATE.Unavailable, mLastLoginError);
						notifyStatus();
						scheduleRetry();
					}
				}
				public void reconnectingIn(int seconds) {
				}
				public void reconnectionSuccessful() {
				}
				public void reconnectionFailed(Exception e) {
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "signIn failed: " + e);
			// Falls back to toString when the message is empty, so the error text is never blank.
			mLastLoginError = TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
			try {
				// Closes the partial connection; errors from closing are ignored.
				conn.disconnect();
			} catch (Exception ex) {
			}
			setState(REG_STATE.Unavailable, mLastLoginError);
			notifyStatus();
			scheduleRetry();
			return;
		}

		// Published only after login succeeds, so getConnection never returns a half-made
		// connection.
		mConnection = conn;
		mLastLoginError = "";
		Log.i(TAG, "signed in as " + conn.getUser());
		setState(REG_STATE.Available, "Online: " + user);
		// Pending messages are sent before screens are told and before the contact sync starts.
		sendPendingMessages();
		notifyStatus();
		syncRosterWithDB(false);
	}

	private synchronized void scheduleRetry() {
		if (mStopped || TextUtils.isEmpty(SettingPreference.getValue(SettingPreference.KEY_GOOGLE_USER, this))) {
			return;
		}
		cancelRetry();
		mRetryTimerID = mTimerManager.addTimer(RETRY_AFTER, new TiTask() {
			@Override
			public void onTimerFired(int timerID) {
				Log.i(TAG, "retry timer fired");
				// The timer fires once. Clearing the id means cancelRetry will not try to remove a
				// spent timer.
				mRetryTimerID = -1;
				startSignIn();
			}
		});
	}

	private synchronized void cancelRetry() {
		if (mRetryTimerID != -1) {
			mTimerManager.removeTimer(mRetryTimerID);
			mRetryTimerID = -1;
		}
	}

	public boolean isFBServiceConnected() {
		XMPPConnection conn = mConnection;
		// Requires both: a socket can be connected before login has finished.
		return conn != null && conn.isConnected() && conn.isAuthenticated();
	}

	/** The signed-in connection, or null. */
	public XMPPConnection getConnection() {
		return isFBServiceConnected() ? mConnection : null;
	}

	public Roster getRoster() {
		XMPPConnection conn = getConnection();
		return conn != null ? conn.getRoster() : null;
	}

	// ---------------------------------------------------------------- messages

	public boolean sendMsg(String number, String text) {
		XMPPConnection conn = getConnection();
		if (conn == null) {
			Log.i(TAG, "sendMsg: not connected");
			return false;
		}
		try {
			// A new chat with no listener each time; replies come in through the packet listener.
			conn.getChatManager().createChat(number, null).sendMessage(text);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "sendMsg failed: " + e);
			return false;
		}
	}

	/** Sends the account's pending (3) messages and marks them sent (1). */
	private void sendPendingMessages() {
		// Only rows of the signed-in account are sent.
		String owner = SettingPreference.getValue(SettingPreference.KEY_GOOGLE_USER, this);
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<String> numbers = new ArrayList<String>();
		ArrayList<String> texts = new ArrayList<String>();

		// The database handles are static and shared with the open screens: work under the lock
		// DatabaseInterface's own static methods use, and leave them open, as closing here could
		// cut a cursor a screen is reading on the main thread.
		synchronized (DatabaseInterface.class) {
			DatabaseInterface di = new DatabaseInterface(this);
			Cursor c = di.query(SmsHistoryTable.TABLE_NAME,
					new String[] { SmsHistoryTable.KEY_ID, SmsHistoryTable.KEY_NUMBER, SmsHistoryTable.KEY_TEXT },
					SmsHistoryTable.KEY_TYPE + "=? AND " + SmsHistoryTable.KEY_OWNER_NUMBER + "=?",
					new String[] { "" + SmsHistoryTable.SMS_TYPE_OUTGOING_SENDING, owner }, null);
			if (c != null) {
				while (c.moveToNext()) {
					ids.add(c.getLong(0));
					numbers.add(c.getString(1));
					texts.add(c.getString(2));
				}
				c.close();
			}
		}

		// Sent outside the lock because sending is network I/O. Messages that fail stay pending
		// (3) until the next sign-in.
		for (int i = 0; i < ids.size(); i++) {
			if (sendMsg(numbers.get(i), texts.get(i))) {
				DatabaseInterface.updateMessageType(ids.get(i), SmsHistoryTable.SMS_TYPE_OUTGOING, this);
			}
		}
		Log.i(TAG, "pending messages: " + ids.size());
	}

	private PacketListener mMessageListener = new PacketListener() {
		public void processPacket(Packet packet) {
			org.jivesoftware.smack.packet.Message msg = (org.jivesoftware.smack.packet.Message) packet;
			// Messages without a body or a sender are dropped.
			if (TextUtils.isEmpty(msg.getBody()) || msg.getFrom() == null) {
				return;
			}
			try {
				// The resource is stripped, so every resource of a contact feeds one conversation.
				onMessage(StringUtils.parseBareAddress(msg.getFrom()), msg.getBody());
			} catch (RuntimeException e) {
				Log.e(TAG, "message not stored: " + e);
			}
		}
	};

	private void onMessage(String address, String body) {
		long time = System.currentTimeMillis();
		int mediaType = MMSHelper.parseMsgForMediaType(body);
		// Media messages are stored as NATIVE_MMS_RECEIVING_UNREAD, all others as
		// SMS_TYPE_INCOMING_UNREAD.
		int type = (mediaType == MMSHelper.MediaMessageType.Unknown) ? SmsHistoryTable.SMS_TYPE_INCOMING_UNREAD
				: MMSHelper.NATIVE_MMS_RECEIVING_UNREAD;
		Log.i(TAG, "message from " + address + " type:" + type);

		// Stored before the notification and the screen update, so a screen that reloads finds the
		// new row.
		long id = SmsBroadcastReceiver.addMessageInDatabase(this, "" + time, address, body, type, "");

		Roster roster = getRoster();
		RosterEntry entry = (roster != null) ? roster.getEntry(address) : null;
		// The roster name is used if it is set; otherwise the bare address.
		String name = (entry != null && !TextUtils.isEmpty(entry.getName())) ? entry.getName() : address;
		SmsBroadcastReceiver.showNotification(name, address, this);

		Handler handler = SmsBroadcastReceiver.registeredHandler;
		if (handler != null) {
			handler.sendEmptyMessage(1);
		}

		// Auto download is on by default.
		if ((mediaType == MMSHelper.MediaMessageType.Image || mediaType == MMSHelper.MediaMessageType.Audio)
				&& SettingPreference.getBoolValue(SettingPreference.KEY_AUTO_DOWNLOAD, true, this)) {
			SMSData data = new SMSData(time, body, type);
			// Carries the row id so the download can be tied to this row.
			data.mDatabaseID = id;
			data.mNumber = address;
			data.mMediaType = mediaType;
			new UploadMediaFile(this, null, "", null, data).execute();
		}
	}

	// ---------------------------------------------------------------- contacts

	private RosterListener mRosterListener = new RosterListener() {
		public void entriesAdded(Collection<String> addresses) {
			syncRosterWithDB(false);
		}
		public void entriesUpdated(Collection<String> addresses) {
			syncRosterWithDB(false);
		}
		// Removed roster entries stay in usermaster.
		public void entriesDeleted(Collection<String> addresses) {
		}
		// Presence changes only notify screens; nothing is stored.
		public void presenceChanged(Presence presence) {
			notifyStatus();
		}
	};

	public synchronized boolean isContactSyncRunning() {
		return mContactSyncRunning;
	}

	/**
	 * Writes the roster into usermaster (group = google_user) in the background. Photos are
	 * loaded for new contacts and those without one; force loads them all again.
	 */
	public synchronized void syncRosterWithDB(boolean force) {
		// OR'd in, so a forced request made during a running sync is not lost.
		mSyncForce |= force;
		if (mContactSyncRunning) {
			// A request during a running sync makes the same thread run once more instead of
			// starting a second thread.
			mSyncAgain = true;
			return;
		}
		if (!isFBServiceConnected()) {
			return;
		}
		mContactSyncRunning = true;
		new Thread(new Runnable() {
			public void run() {
				boolean again = true;
				while (again) {
					boolean force;
					// Read and cleared together, so a request arriving during doSync sets the
					// flags again for the next round.
					synchronized (FBService.this) {
						force = mSyncForce;
						mSyncForce = false;
						mSyncAgain = false;
					}
					try {
						doSync(force);
					} catch (Exception e) {
						Log.e(TAG, "contact sync failed: " + e);
					}
					synchronized (FBService.this) {
						// The running flag is cleared in the same lock that ends the loop, so any
						// later request sees no sync running and starts a new thread.
						again = mSyncAgain && isFBServiceConnected();
						if (!again) {
							mContactSyncRunning = false;
						}
					}
				}
				notifyStatus();
			}
		}).start();
	}

	private void doSync(boolean force) {
		XMPPConnection conn = getConnection();
		if (conn == null) {
			return;
		}
		Log.i(TAG, "contact sync: force:" + force);
		loadOwnVCard(conn);

		String group = SettingPreference.getValue(SettingPreference.KEY_GOOGLE_USER, this);
		for (RosterEntry entry : conn.getRoster().getEntries()) {
			String number = StringUtils.parseBareAddress(entry.getUser());
			String name = TextUtils.isEmpty(entry.getName()) ? number : entry.getName();
			String[] whereArgs = new String[] { number, group };
			String selection = UserMasterTable.KEY_NUMBER + "=? AND " + UserMasterTable.KEY_GROUP + "=?";

			// Checked for each entry, so sign-out or shutdown stops the sync part way through.
			if (mStopped || getConnection() == null) {
				break;
			}
			boolean exists = false;
			byte[] photo = null;
			// Database work is done under the DatabaseInterface lock. vCard loads happen outside
			// it because they go over the network.
			synchronized (DatabaseInterface.class) {
				DatabaseInterface di = new DatabaseInterface(this);
				Cursor c = di.query(UserMasterTable.TABLE_NAME, new String[] { UserMasterTable.KEY_ID, UserMasterTable.KEY_PHOTO_BYTES },
						selection, whereArgs, null);
				if (c != null) {
					if (c.moveToFirst()) {
						exists = true;
						photo = c.getBlob(1);
					}
					c.close();
				}
			}

			// If the avatar fails to load, the existing photo is kept.
			if (force || !exists || photo == null) {
				byte[] avatar = loadAvatar(conn, number);
				if (avatar != null) {
					photo = avatar;
				}
			}

			synchronized (DatabaseInterface.class) {
				// Matches on number and group, so the same address under another account is a
				// separate row.
				if (exists) {
					ContentValues value = new ContentValues();
					value.put(UserMasterTable.KEY_NAME, name);
					value.put(UserMasterTable.KEY_PHOTO_BYTES, photo);
					DatabaseInterface di = new DatabaseInterface(this);
					di.update(UserMasterTable.TABLE_NAME, value, selection, whereArgs);
				} else {
					UserEntryListView ue = new UserEntryListView();
					ue.setNumber(number);
					ue.setName(name);
					ue.mGroupName = group;
					ue.photoByte = photo;
					DatabaseInterface.addContact(ue, this);
				}
			}
		}
		Log.i(TAG, "contact sync done");
	}

	private byte[] loadAvatar(XMPPConnection conn, String jid) {
		try {
			VCard vCard = new VCard();
			vCard.load(conn, jid);
			return vCard.getAvatar();
		} catch (Exception e) {
			Log.i(TAG, "no vCard for " + jid + ": " + e);
			return null;
		}
	}

	// ---------------------------------------------------------------- own name and picture

	private void loadOwnVCard(XMPPConnection conn) {
		String name = "";
		byte[] photo = null;
		try {
			VCard vCard = new VCard();
			vCard.load(conn, StringUtils.parseBareAddress(conn.getUser()));
			String first = vCard.getFirstName() == null ? "" : vCard.getFirstName();
			String last = vCard.getLastName() == null ? "" : vCard.getLastName();
			// Example: first "First" and last "" give "First" after trim. The nickname is used
			// only when both are empty.
			name = (first + " " + last).trim();
			if (TextUtils.isEmpty(name) && vCard.getNickName() != null) {
				name = vCard.getNickName();
			}
			photo = vCard.getAvatar();
		} catch (Exception e) {
			Log.i(TAG, "no own vCard: " + e);
		}
		// Written even when the load fails, so a failure clears the previously stored name and
		// photo.
		SettingPreference.setValue(SettingPreference.KEY_OWN_NAME, name, this);
		// Stored as Base64 text because preferences hold strings.
		SettingPreference.setValue(SettingPreference.KEY_OWN_PHOTO_BYTE,
				photo == null ? "" : Base64.encodeToString(photo, Base64.DEFAULT), this);
	}

	public static String getOwnName(Context ctx) {
		String name = SettingPreference.getValue(SettingPreference.KEY_OWN_NAME, ctx);
		// Falls back to the account address when no own name is stored.
		if (TextUtils.isEmpty(name)) {
			name = SettingPreference.getValue(SettingPreference.KEY_GOOGLE_USER, ctx);
		}
		return name;
	}

	public static Bitmap getOwnImage(Context ctx) {
		String photo = SettingPreference.getValue(SettingPreference.KEY_OWN_PHOTO_BYTE, ctx);
		if (TextUtils.isEmpty(photo)) {
			return null;
		}
		// Malformed Base64 makes decode throw IllegalArgumentException, so it returns null.
		try {
			return BitmapScaler.getBitmapFromBytes(ctx, Base64.decode(photo, Base64.DEFAULT), false);
		} catch (Exception e) {
			Log.e(TAG, "getOwnImage: " + e);
			return null;
		}
	}
}
