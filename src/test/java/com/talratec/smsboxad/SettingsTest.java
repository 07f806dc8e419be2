package com.talratec.smsboxad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import com.ti.fbchat.R;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@Test
	public void checkboxAndRingtoneAreReadBackBySettings() {
		ActivityController<SettingPreference> controller = Robolectric.buildActivity(SettingPreference.class).setup();
		SettingPreference screen = controller.get();
		// The LED setting is off after reset.
		assertFalse(SettingPreference.isLEDOn(screen));
		((CheckBoxPreference) screen.findPreference(SettingPreference.KEY_LED)).setChecked(true);
		// The checked box is read back at once by the static getter.
		assertTrue(SettingPreference.isLEDOn(screen));

		// the ringtone picker covers the settings; its answer comes back before they resume
		ListAdapter items = screen.getListView().getAdapter();
		// Finds the ringtone row by key rather than by position.
		for (int i = 0; i < items.getCount(); i++) {
			if (SettingPreference.KEY_RINGTONE.equals(((Preference) items.getItem(i)).getKey())) {
				screen.getListView().performItemClick(null, i, i);
			}
		}
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		controller.pause();
		String tone = "content://media/internal/audio/media/7";
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(tone)));
		controller.resume();
		// The picked URI is stored as its string.
		assertEquals(tone, SettingPreference.getRingtone(screen));
	}

	@Test
	public void exportThenImportRestoresMessages() {
		TestSupport.store("bob@localhost", "kept", 2);
		SettingPreference screen = Robolectric.buildActivity(SettingPreference.class).setup().get();
		screen.onPreferenceClick(screen.findPreference(SettingPreference.KEY_EXPORT_DB));
		String exported = ShadowToast.getTextOfLatestToast();
		// The toast ends with the backup path; the file name is what follows the last '/'.
		String name = exported.substring(exported.lastIndexOf('/') + 1);
		assertTrue(exported, name.startsWith("pfc_"));

		CallService.deleteAllFromPrivate(screen, "bob@localhost");
		assertEquals(0, DatabaseInterface.getSmsHistoryCount(screen));

		screen.onPreferenceClick(screen.findPreference(SettingPreference.KEY_IMPORT_DB));
		// Picks the exported file by its place in the offered list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(SettingPreference.lists).indexOf(name));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The import completes only after main-looper work runs.
		ShadowLooper.idleMainLooper();
		assertEquals(1, DatabaseInterface.getSmsHistoryCount(screen));

		// a backup that is gone when it is read leaves the messages in place, also after a restart
		assertFalse(DatabaseInterface.importDatabase(screen, Helper.getDBBackupDir() + "gone.db"));
		new DatabaseInterface(screen).forceClose();
		// Reopening the database still finds the one message.
		assertEquals(1, DatabaseInterface.getSmsHistoryCount(screen));
	}

	@Test
	public void masterSettingKeepsChosenBlockType() {
		Intent intent = new Intent(TestSupport.app(), MasterSetting.class)
				.putExtra(MasterSetting.BUNDLE_NAME, MasterSetting.UNKNOWN_CALL_SETTING_NAME);
		ActivityController<MasterSetting> first = Robolectric.buildActivity(MasterSetting.class, intent).setup();
		((RadioButton) first.get().findViewById(R.id.rb_silence_set)).setChecked(true);
		// The choice is saved by the time the screen is destroyed, and shown again on reopening.
		first.pause().stop().destroy();
		assertEquals(Config.FeatureType.SILENCE, Config.getUnknownCallBlockFeatureSet(TestSupport.app()));

		MasterSetting again = Robolectric.buildActivity(MasterSetting.class, intent).setup().get();
		assertTrue(((RadioButton) again.findViewById(R.id.rb_silence_set)).isChecked());
	}

	@Test
	public void exitTimerClosesIdleScreensAndTouchDefersIt() throws InterruptedException {
		// With a value of 1, a screen stays open 20 s after a touch and is closed 81 s after it.
		SettingPreference.setExitTimer(1, TestSupport.app());
		PasswordChange screen = Robolectric.buildActivity(PasswordChange.class).setup().get();
		SettingPreference other = Robolectric.buildActivity(SettingPreference.class).setup().get();

		ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
		screen.onUserInteraction();
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		waitForTimer();
		assertFalse(screen.isFinishing());

		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		waitForTimer();
		assertTrue(screen.isFinishing());
		// The timer closes every open screen, not only the one touched.
		assertTrue(other.isFinishing());
	}

	/** The timer looks at the clock once a second. */
	private static void waitForTimer() throws InterruptedException {
		// The timer runs on real time, so 2.5 s lets at least two checks pass; idling the looper
		// then runs the work left on it.
		Thread.sleep(2500);
		ShadowLooper.idleMainLooper();
	}
}
