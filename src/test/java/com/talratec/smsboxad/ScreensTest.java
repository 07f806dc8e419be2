package com.talratec.smsboxad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ti.fbchat.R;
import com.ti.fbchat.facebook.FBService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() {
		TestSupport.reset();
		SettingPreference.setValue("google_user", "alice@localhost", TestSupport.app());
	}

	@Test
	public void entryAddedModifiedAndDeletedShowsInContacts() {
		smartcall contacts = Robolectric.buildActivity(smartcall.class).setup().get();
		contacts.findViewById(R.id.addToList).performClick();
		AddEntry add = (AddEntry) TestSupport.startNext();
		save(add, "carol@localhost", "Carol");
		assertTrue(add.isFinishing());
		// Each listed name ends in '\n', so an empty string means no rows.
		assertEquals("Carol\n", contactNames());

		// A "number" extra opens the entry for editing, filled from the stored record.
		AddEntry modify = Robolectric.buildActivity(AddEntry.class,
				new Intent().putExtra("number", "carol@localhost")).setup().get();
		assertEquals("Carol", ((EditText) modify.findViewById(R.id.add_name)).getText().toString());
		save(modify, "carol@localhost", "Caroline");
		assertEquals("Caroline\n", contactNames());

		AddEntry delete = Robolectric.buildActivity(AddEntry.class,
				new Intent().putExtra("number", "carol@localhost")).setup().get();
		delete.findViewById(R.id.btn_del_enty).performClick();
		assertEquals("", contactNames());
	}

	@Test
	public void emptyNumberIsRefused() {
		AddEntry add = Robolectric.buildActivity(AddEntry.class, new Intent().putExtra("number", "")).setup().get();
		// A number of spaces only counts as empty: the screen stays open and nothing is stored.
		save(add, "  ", "Nobody");
		assertFalse(add.isFinishing());
		assertEquals("Please enter a number", ShadowToast.getTextOfLatestToast());
		assertEquals(0, DatabaseInterface.getUserRecordCount(add));
	}

	@Test
	public void numberPickedFromRecentSmsFillsTheField() {
		ProviderInfo info = new ProviderInfo();
		info.authority = "sms";
		// Registers the fake SMS store under the "sms" authority that the recent-SMS list reads.
		Robolectric.buildContentProvider(SmsProvider.class).create(info);
		AddEntry add = Robolectric.buildActivity(AddEntry.class, new Intent().putExtra("number", "")).setup().get();
		add.findViewById(R.id.fromsms).performClick();
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;

		RecentSMSLog recent = Robolectric.buildActivity(RecentSMSLog.class, pick).setup().get();
		View row = recent.getListAdapter().getView(0, null, recent.getListView());
		recent.onListItemClick(recent.getListView(), row, 0, 0);
		// Hands the picker's result back to the entry screen as the system would.
		shadowOf(add).receiveResult(pick, shadowOf(recent).getResultCode(), shadowOf(recent).getResultIntent());
		assertEquals("+15551234567", ((EditText) add.findViewById(R.id.number)).getText().toString());
		// The picked number must not be logged under "INFO".
		assertFalse(TestSupport.logged("INFO"), TestSupport.logged("INFO").contains("+15551234567"));
	}

	/** The phone's SMS store, holding one message. */
	public static class SmsProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the selection and order and always returns one row dated now, so it is row 0 of
		 * the list.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "address", "date" });
			c.addRow(new Object[] { 1, "+15551234567", "" + System.currentTimeMillis() });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void conversationShowsMessagesSendsOneAndZoomsOnTap() {
		TestSupport.store("bob@localhost", "hi :-) how are you doing today?", 2);
		// With the chat service running, a sent message is recorded as sent rather than queued.
		Robolectric.buildService(FBService.class).create();
		BlockedSMSLogListView conversation = open();
		assertEquals(1, conversation.getListAdapter().getCount());
		// Opening the conversation marks bob's messages read.
		assertEquals(0, DatabaseInterface.getSmsUnreadCount("bob@localhost", conversation));

		((EditText) conversation.findViewById(R.id.android_im_text)).setText("fine, thanks");
		conversation.findViewById(R.id.android_im_button).performClick();
		assertEquals(2, conversation.getListAdapter().getCount());
		assertEquals(2, DatabaseInterface.getSmsHistoryCount(conversation));

		View row = conversation.getListAdapter().getView(0, null, conversation.getListView());
		TextView text = (TextView) row.findViewById(R.id.othtxtMessage);
		// ":-)" becomes one image span in the row.
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);
		text.performClick();
		Activity zoom = TestSupport.startNext();
		assertTrue(zoom instanceof ZoomActivity);
		// The zoom screen shows the plain text, with the smiley as typed.
		assertEquals("hi :-) how are you doing today?", ((TextView) zoom.findViewById(R.id.zoomview)).getText().toString());
		// Stops the service created above.
		FBService.stopService(conversation);
	}

	@Test
	public void singleMessageShowsContactAndTextAndDeletes() {
		long time = System.currentTimeMillis();
		SmsBroadcastReceiver.addMessageInDatabase(TestSupport.app(), "" + time, "bob@localhost", "see you", 2, "");
		singleSMS single = Robolectric.buildActivity(singleSMS.class,
				new Intent().putExtra(singleSMS.BUNDLE_MESSAGE_TIME, time)).setup().get();
		assertEquals("bob@localhost", ((TextView) single.findViewById(R.id.tw_contact)).getText().toString());
		assertEquals("see you", ((TextView) single.findViewById(R.id.smscontents)).getText().toString());
		single.findViewById(R.id.smsdelete).performClick();
		assertTrue(single.isFinishing());
		assertEquals(0, DatabaseInterface.getSmsHistoryCount(single));
	}

	@Test
	public void emailedConversationLabelsEachSide() throws Exception {
		long now = System.currentTimeMillis();
		// Type 2 is labelled with the number and type 1 with "Me"; the asserted forms differ in
		// the space after the colon.
		SmsBroadcastReceiver.addMessageInDatabase(TestSupport.app(), "" + (now - 2000), "bob@localhost", "question", 2, "");
		SmsBroadcastReceiver.addMessageInDatabase(TestSupport.app(), "" + (now - 1000), "bob@localhost", "answer", 1, "");
		BlockedSMSLogListView conversation = open();
		conversation.onMenuItemSelected(0, new RoboMenuItem(BlockedSMSLogListView.SHARE_CONVERSATION));
		Intent chooser = shadowOf(TestSupport.app()).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
		String mail = new String(Files.readAllBytes(new File(file.getPath()).toPath()));
		assertTrue(mail, mail.contains(" - bob@localhost: question"));
		assertTrue(mail, mail.contains(" - Me:answer"));

		// without a writable card nothing is shared, and the screen says so
		ShadowEnvironment.setExternalStorageDirectory(new File(TestSupport.app().getCacheDir(), "no-card").toPath());
		conversation.onMenuItemSelected(0, new RoboMenuItem(BlockedSMSLogListView.SHARE_CONVERSATION));
		// No chooser is started when writing fails.
		assertEquals(null, shadowOf(TestSupport.app()).getNextStartedActivity());
		assertEquals("Can't write the conversation file", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void conversationReturnedToKeepsItsNumberAndQueuesWithoutChatService() {
		TestSupport.store("bob@localhost", "from bob", 2);
		TestSupport.store("carol@localhost", "from carol", 2);
		// Without the chat service a sent message is queued.
		FBService.stopService(TestSupport.app());
		ActivityController<BlockedSMSLogListView> bob = Robolectric.buildActivity(BlockedSMSLogListView.class,
				new Intent().putExtra("sms_number", "bob@localhost")).setup();
		// Carol's conversation opens while bob's is stopped; on return bob's screen must still
		// show bob's messages.
		bob.pause().stop();
		Robolectric.buildActivity(BlockedSMSLogListView.class,
				new Intent().putExtra("sms_number", "carol@localhost")).setup().pause().stop();
		BlockedSMSLogListView conversation = bob.restart().start().resume().get();
		assertEquals("from bob", ((SMSData) conversation.getListAdapter().getItem(0)).mMessage);

		((EditText) conversation.findViewById(R.id.android_im_text)).setText("later");
		conversation.findViewById(R.id.android_im_button).performClick();
		// Type and number are joined in one column so a single compare checks both.
		Cursor c = new DatabaseInterface(conversation).query("smshistory", new String[] { "_type || '/' || _number" },
				"_text=?", new String[] { "later" }, null);
		assertTrue(c.moveToFirst());
		// A message sent without the chat service is stored with type 3: "3/bob@localhost".
		assertEquals("3/bob@localhost", c.getString(0));
		c.close();
	}

	@Test
	public void smileySpansCoverEachSmileyTextOnly() {
		SmileyParser.init(TestSupport.app());
		// Four smileys: ":==>" before "bob" and the whole "O:-)" are covered, while "10:30" gives
		// no span.
		Spanned text = (Spanned) SmileyParser.getInstance().addSmileySpans(":==>bob O:-) hi :-) 10:30 :==X");
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(4, spans.length);
		StringBuilder covered = new StringBuilder();
		for (ImageSpan span : spans) {
			covered.append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span))).append(' ');
		}
		assertEquals(":==> O:-) :-) :==X ", covered.toString());
	}

	@Test
	public void smileyPickerOffersNamedSmileysAndTypesTheChosenOne() {
		BlockedSMSLogListView conversation = open();
		conversation.findViewById(R.id.android_im_smily).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker offers 17 smileys; the last, index 16, types "o_O".
		assertEquals(17, picker.getListView().getAdapter().getCount());
		shadowOf(picker).clickOnItem(16);
		assertEquals("o_O", ((EditText) conversation.findViewById(R.id.android_im_text)).getText().toString());
	}

	private static BlockedSMSLogListView open() {
		return Robolectric.buildActivity(BlockedSMSLogListView.class,
				new Intent().putExtra("sms_number", "bob@localhost")).setup().get();
	}

	private static void save(AddEntry entry, String number, String name) {
		((EditText) entry.findViewById(R.id.number)).setText(number);
		((EditText) entry.findViewById(R.id.add_name)).setText(name);
		entry.findViewById(R.id.btn_add_enty).performClick();
	}

	/** The names the contacts list shows. */
	private static String contactNames() {
		smartcall contacts = Robolectric.buildActivity(smartcall.class).setup().get();
		// The list is filled only after pending main-looper work runs.
		ShadowLooper.idleMainLooper();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < contacts.getListAdapter().getCount(); i++) {
			View row = contacts.getListAdapter().getView(i, null, contacts.getListView());
			sb.append(((TextView) row.findViewById(R.id.bottomtext)).getText()).append('\n');
		}
		return sb.toString();
	}
}
