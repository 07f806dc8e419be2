package com.talratec.smsboxad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListAdapter;

import com.ti.fbchat.R;
import com.ti.fbchat.facebook.FBService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

	@Before
	public void setUp() {
		TestSupport.reset();
		// Messages belong to the account in "google_user"; the tests below read them as alice.
		SettingPreference.setValue("google_user", "alice@localhost", TestSupport.app());
	}

	@Test
	public void numberKeys() {
		// Separators are dropped and the last eight digits kept behind '%': "+91 98765-43210"
		// gives "%76543210". A key already in that form comes back unchanged.
		assertEquals("%76543210", CallBroadcastReceiver.getSearchNumberString("+91 98765-43210"));
		assertEquals("%76543210", CallBroadcastReceiver.getSearchNumberString("%76543210"));
		// Seven digits are kept whole, with no '%'.
		assertEquals("5551234", CallBroadcastReceiver.getSearchNumberString("555-1234"));
		// An address with '@' is kept as it is.
		assertEquals("bob.smith@chat.example.com", CallBroadcastReceiver.getSearchNumberString("bob.smith@chat.example.com"));
		// Different prefixes and separators still match on the trailing digits; addresses must
		// match exactly.
		assertTrue(CallBroadcastReceiver.isSameNumebr("00919876543210", "+91 (987) 654-3210"));
		assertFalse(CallBroadcastReceiver.isSameNumebr("bob@localhost", "bob@example.com"));
	}

	@Test
	public void incomingMessageOfThisAccountIsListedUnread() {
		TestSupport.store("bob@localhost", "hello alice", 2);
		TestSupport.store("bob@localhost", "are you there?", 2);
		// Dave's message is stored while carol is the account, so alice's list must not show it.
		SettingPreference.setValue("google_user", "carol@localhost", TestSupport.app());
		TestSupport.store("dave@localhost", "for carol only", 2);
		SettingPreference.setValue("google_user", "alice@localhost", TestSupport.app());

		MainTabActivity main = Robolectric.buildActivity(PrivateMainTabActivity.class).setup().get();
		ListAdapter adapter = main.getListAdapter();
		// Two messages from one number make a single row, showing the latest text.
		assertEquals(1, adapter.getCount());
		View row = adapter.getView(0, null, main.getListView());
		String shown = TestSupport.texts(row);
		assertTrue(shown, shown.contains("are you there?"));
		assertTrue(shown, shown.contains("bob@localhost"));
		assertTrue(shown, shown.contains("2"));
		assertEquals(main.getResources().getColor(R.color.unread_msg), ((ColorDrawable) row.getBackground()).getColor());
	}

	@Test
	public void privateNotificationCountsUnopenedMessagesAsSettingsSay() {
		NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
		SettingPreference.setCustomNotiTitle("Reminder", TestSupport.app());
		// The second call updates the same notification, so its text counts 2.
		SmsBroadcastReceiver.showNotification("bob", "bob@localhost", TestSupport.app());
		SmsBroadcastReceiver.showNotification("bob", "bob@localhost", TestSupport.app());
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Reminder", shadowOf(shown).getContentTitle().toString());
		assertEquals("2 new messages", shadowOf(shown).getContentText().toString());
		// the launcher entry is hidden after the first run; the list itself stays reachable
		assertEquals(MainTabActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// With private notifications off, a new message shows nothing.
		SmsBroadcastReceiver.removePrivateNotification(TestSupport.app());
		SettingPreference.setPrivateNotification(false, TestSupport.app());
		SmsBroadcastReceiver.showNotification("bob", "bob@localhost", TestSupport.app());
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void deleteOneMessageThenTheWholeThread() {
		// One second back, so this message's time differs from the ones stored next; deletion by
		// time removes only it.
		long first = System.currentTimeMillis() - 1000;
		SmsBroadcastReceiver.addMessageInDatabase(TestSupport.app(), "" + first, "bob@localhost", "one", 0, "");
		TestSupport.store("bob@localhost", "two", 1);
		TestSupport.store("carol@localhost", "other", 0);

		CallService.deleteFromPrivate(TestSupport.app(), first);
		assertEquals(null, DatabaseInterface.getMessageFromTime(first, TestSupport.app()));
		// 3 stored, one deleted by time: 2 left.
		assertEquals(2, DatabaseInterface.getSmsHistoryCount(TestSupport.app()));

		CallService.deleteAllFromPrivate(TestSupport.app(), "bob@localhost");
		// Only carol's message remains once all of bob's are deleted.
		assertEquals(1, DatabaseInterface.getSmsHistoryCount(TestSupport.app()));
	}

	@Test
	public void bootStartsCallServiceWhichStartsChatService() {
		TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot receiver runs only once the main looper is idled.
		ShadowLooper.idleMainLooper();
		Intent callService = shadowOf(TestSupport.app()).getNextStartedService();
		assertEquals(CallService.class.getName(), callService.getComponent().getClassName());

		// CallService starts the chat service when given a start command.
		Robolectric.buildService(CallService.class, callService).create().startCommand(0, 1);
		Intent chat = shadowOf(TestSupport.app()).getNextStartedService();
		assertEquals(FBService.class.getName(), chat.getComponent().getClassName());
	}

	@Test
	public void historyListsOneRowPerNumberAndClearAllEmptiesIt() {
		TestSupport.store("bob@localhost", "one", 0);
		TestSupport.store("bob@localhost", "two", 1);
		TestSupport.store("carol@localhost", "three", 0);

		MainTabActivity main = Robolectric.buildActivity(PrivateMainTabActivity.class).setup().get();
		RoboMenu listMenu = new RoboMenu(main);
		main.onCreateOptionsMenu(listMenu);
		main.onMenuItemSelected(0, listMenu.findItem(MainTabActivity.HISTORY_ITEM));
		BlockedSMSLog history = (BlockedSMSLog) TestSupport.startNext();
		ListAdapter adapter = history.getListAdapter();
		assertEquals(2, adapter.getCount());
		String shown = TestSupport.texts(adapter.getView(0, null, history.getListView()))
				+ TestSupport.texts(adapter.getView(1, null, history.getListView()));
		// One row per number, with the number's message count in brackets.
		assertTrue(shown, shown.contains("bob@localhost (2)"));
		assertTrue(shown, shown.contains("carol@localhost (1)"));
		String logged = TestSupport.logged("TEST") + TestSupport.logged("TEXT");
		// Message text and numbers must not appear under the "TEST" or "TEXT" log tags.
		assertFalse(logged, logged.contains("three") || logged.contains("carol@localhost"));

		RoboMenu menu = new RoboMenu(history);
		history.onCreateOptionsMenu(menu);
		history.onMenuItemSelected(0, menu.findItem(BlockedSMSLog.CLEARALL_ITEM));
		// Clearing all finishes the history screen and empties the table.
		assertTrue(history.isFinishing());
		assertEquals(0, DatabaseInterface.getSmsHistoryCount(history));
	}
}
