package com.ti.fbchat.facebook;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talratec.smsboxad.BlockedSMSLogListView;
import com.talratec.smsboxad.DatabaseInterface;
import com.talratec.smsboxad.PrivateMainTabActivity;
import com.talratec.smsboxad.SettingPreference;
import com.talratec.smsboxad.SmsBroadcastReceiver;
import com.talratec.smsboxad.smartcall;
import com.ti.fbchat.R;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** FBService against the local chat server (stubs/prosody/start.sh): alice is the app, bob a second client. */
@RunWith(RobolectricTestRunner.class)
public class FBServiceTest {

	private static final String ALICE = "alice@localhost";
	private static final String BOB = "bob@localhost";

	private Application app;
	private XMPPConnection bob;
	/**
	 * Smack's listener thread writes it while the test thread reads it in waitFor, hence a
	 * copy-on-write list.
	 */
	private final List<String> bobGot = new CopyOnWriteArrayList<String>();
	/**
	 * Every screen a test opens, so tearDown can pause, stop and destroy it.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// screens that earlier test classes left open stay registered (the list is static) and
		// would reopen the shared database handles on their own, older data folder
		Field handlers = FBService.class.getDeclaredField("mStatusHandlers");
		handlers.setAccessible(true);
		((Map<?, ?>) handlers.get(null)).clear();
		// The database handles are static, so ones a previous test left open are closed first.
		new DatabaseInterface(app).forceClose();
		SmsBroadcastReceiver.registeredHandler = null;
		SettingPreference.setBoolValue("auto_download", false, app);
	}

	@After
	public void tearDown() {
		// closed screens unregister their status handlers, which are static
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		FBService.stopService(app);
		if (bob != null) {
			bob.disconnect();
		}
	}

	@Test
	public void signInFormClosesWithRightPasswordAndListShowsOnline() throws Exception {
		// No account or password is stored, as on a first run.
		startService("", "");
		// first run: the form opens over the conversation list
		ActivityController<PrivateMainTabActivity> list = Robolectric.buildActivity(PrivateMainTabActivity.class).setup();
		// Paused and stopped, as Android does to an activity that another one covers.
		list.pause().stop();
		SignInForm form = signIn(ALICE, "alicepw");
		waitFor("form closed", () -> form.isFinishing());
		assertTrue(FBService.isConnected());

		// Added only once resumed, because tearDown pauses, stops and destroys every entry.
		screens.add(list.restart().start().resume());
		assertTrue(texts(list.get().getWindow().getDecorView()).contains(":==>" + ALICE));
	}

	@Test
	public void signInFormShowsFailureWithWrongPassword() throws Exception {
		startService("", "");
		SignInForm form = signIn(ALICE, "wrong");
		waitFor("failure dialog", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Concatenating with "" turns a null message into "null", so startsWith cannot throw.
			return d != null && d.isShowing() && ("" + shadowOf(d).getMessage()).startsWith("Fail to login");
		});
		assertFalse(form.isFinishing());
		assertFalse(FBService.isConnected());
	}

	@Test
	public void contactMessageIsStoredAndShown() throws Exception {
		signedInAsAlice();
		Activity conversation = openConversation();
		// nanoTime makes the text unique, so row() finds this test's message and no other.
		String text = "hello alice " + System.nanoTime();
		bob().getChatManager().createChat(ALICE, null).sendMessage(text);
		// SQLite concatenation of two columns, e.g. "2/alice@localhost".
		waitFor("stored", () -> ("2/" + ALICE).equals(row(text, "_type || '/' || _ownernumber")));
		waitFor("shown", () -> texts(conversation.getWindow().getDecorView()).contains(text));
	}

	@Test
	public void conversationMessageReachesContact() throws Exception {
		signedInAsAlice();
		// Bob connects and listens before alice sends, so the message cannot arrive before his
		// listener exists.
		bob();
		Activity conversation = openConversation();
		String text = "hello bob " + System.nanoTime();
		send(conversation, text);
		waitFor("bob got it", () -> bobGot.contains(text));
		waitFor("stored as sent", () -> "1".equals(row(text, "_type")));
	}

	@Test
	public void pendingMessageGoesOutAfterSignIn() throws Exception {
		// Bob is online first. The wrong password keeps alice signed out, so the message is stored
		// and waits.
		bob();
		startService(ALICE, "wrong");
		Activity conversation = openConversation();
		String text = "later bob " + System.nanoTime();
		send(conversation, text);
		waitFor("stored as pending", () -> ("3/" + ALICE).equals(row(text, "_type || '/' || _ownernumber")));
		waitFor("retry timer set", () -> !TimerManager.mObjects.isEmpty());
		// A copy of the keys as they are now, since the map changes once alice signs in.
		Set<Integer> retry = new HashSet<Integer>(TimerManager.mObjects.keySet());

		// Only the password changes; the restart then signs in with the right one.
		SettingPreference.setValue("google_user_pass", "alicepw", app);
		FBService.restartService(app);
		waitFor("bob got it", () -> bobGot.contains(text));
		waitFor("marked sent", () -> "1".equals(row(text, "_type")));
		// the sign-in took the retry timer away
		assertTrue(Collections.disjoint(retry, TimerManager.mObjects.keySet()));
	}

	@Test
	public void contactPresenceShowsInContacts() throws Exception {
		signedInAsAlice();
		// Both sides add the other, and alice then waits until bob shows as available.
		bob().getRoster().createEntry(ALICE, "Alice", null);
		FBService.fbSerivce.getRoster().createEntry(BOB, "Bob", null);
		waitFor("bob online for alice", () -> FBService.fbSerivce.getRoster().getPresence(BOB).isAvailable());
		FBService.fbSerivce.syncRosterWithDB(true);
		waitFor("contact synced", () -> !FBService.fbSerivce.isContactSyncRunning()
				&& ALICE.equals(DatabaseInterface.getRecFromNumber(BOB, app).mGroupName));

		Activity contacts = open(smartcall.class, new Intent(app, smartcall.class));
		waitFor("bob shown available", () -> {
			// Split into lines and matched whole, so "Bob" must be a line of its own, not part of
			// a longer text.
			List<String> shown = Arrays.asList(texts(contacts.getWindow().getDecorView()).split("\n"));
			return shown.contains("Bob") && shown.contains("available");
		});
	}

	// ------------------------------------------------------------ helpers

	private void startService(String user, String pass) {
		// The settings are written before the service is created, so it starts with these values.
		SettingPreference.setValue("google_user", user, app);
		SettingPreference.setValue("google_user_pass", pass, app);
		Robolectric.buildService(FBService.class).create().startCommand(0, 1);
	}

	private void signedInAsAlice() throws Exception {
		startService(ALICE, "alicepw");
		waitFor("alice signed in", () -> FBService.isConnected());
	}

	private SignInForm signIn(String user, String pass) {
		// open records the controller, so tearDown closes the form too.
		SignInForm form = open(SignInForm.class, new Intent(app, SignInForm.class));
		((EditText) form.findViewById(R.id.username_edit)).setText(user);
		((EditText) form.findViewById(R.id.password_edit)).setText(pass);
		form.findViewById(R.id.ok_btn).performClick();
		return form;
	}

	private Activity openConversation() {
		Intent intent = new Intent(app, BlockedSMSLogListView.class).putExtra("sms_number", BOB);
		return open(BlockedSMSLogListView.class, intent);
	}

	private <T extends Activity> T open(Class<T> c, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(c, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	private void send(Activity conversation, String text) {
		((EditText) conversation.findViewById(R.id.android_im_text)).setText(text);
		conversation.findViewById(R.id.android_im_button).performClick();
	}

	private XMPPConnection bob() throws Exception {
		// Connects once per test, on first use; tearDown disconnects it.
		if (bob == null) {
			// Port 5222 is the standard XMPP client port; the last argument is the server's
			// domain.
			bob = new XMPPConnection(new ConnectionConfiguration("localhost", 5222, "localhost"));
			bob.connect();
			// Uses the resource "test"; MediaTest logs bob in as "media".
			bob.login("bob", "bobpw", "test");
			// Only chat-type messages are recorded, and their bodies may be null.
			bob.addPacketListener(p -> bobGot.add(((Message) p).getBody()), new MessageTypeFilter(Message.Type.chat));
		}
		return bob;
	}

	/** The column expression of the smshistory row with that text, or null. */
	private String row(String text, String column) {
		DatabaseInterface di = new DatabaseInterface(app);
		// Only the first matching row is read. No row, or a null cursor, gives null.
		Cursor c = di.query("smshistory", new String[] { column }, "_text=?", new String[] { text }, null);
		String ret = (c != null && c.moveToFirst()) ? c.getString(0) : null;
		if (c != null) {
			c.close();
		}
		return ret;
	}

	/**
	 * Unlike TestSupport.texts, visibility is checked on text views only, so the children of a
	 * hidden group are still listed.
	 */
	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/**
	 * Polls every 100 ms for up to 20 s. It idles the main looper first in each round, so work
	 * posted to the UI thread runs.
	 */
	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			// A condition that returns null counts as not yet true.
			Boolean ok = false;
			try {
				ok = condition.call();
			} catch (NullPointerException | IllegalStateException e) {
				// not there yet, or a background store closed the shared database handle meanwhile
			}
			if (Boolean.TRUE.equals(ok)) {
				return;
			}
			Thread.sleep(100);
		}
		fail("timed out waiting for: " + what);
	}
}
