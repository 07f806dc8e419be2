package com.talratec.smsboxad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ti.fbchat.R;
import com.ti.fbchat.facebook.SignInForm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() {
		// The first test expects a first run, so it must start from the state reset leaves.
		TestSupport.reset();
	}

	@Test
	public void firstLaunchShowsListWithSignInFormOverIt() {
		PrivateMainTabActivity main = Robolectric.buildActivity(PrivateMainTabActivity.class).setup().get();
		assertFalse(main.isFinishing());
		assertNotNull(main.getListView());

		Activity signIn = TestSupport.startNext();
		assertTrue(signIn instanceof SignInForm);
		assertNotNull(signIn.findViewById(R.id.username_edit));
		AlertDialog changeLog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(changeLog.isShowing());
		// After the first launch the launcher entry is disabled; the list stays reachable by other
		// intents.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, TestSupport.app().getPackageManager()
				.getComponentEnabledSetting(new ComponentName(TestSupport.app(), PrivateMainTabActivity.class)));
		// Showing the change log once uses up the first run, so a new ChangeLog no longer reports
		// one.
		assertFalse(new ChangeLog(TestSupport.app()).firstRun());
	}

	@Test
	public void setPasswordAsksForPin() {
		// Clears the first-run flag so the password path is taken instead of the sign-in form.
		Config.setBooleanValue(Config.ISFIRST_TIME_UP, false, TestSupport.app());
		SettingPreference.setPassword("1234", TestSupport.app());
		PrivateMainTabActivity main = Robolectric.buildActivity(PrivateMainTabActivity.class).setup().get();
		// With a password set, the list screen finishes at once and hands over to the PIN screen.
		assertTrue(main.isFinishing());

		PINLockActivity pin = (PINLockActivity) TestSupport.startNext();
		press(pin, "9", "9", "9", "9");
		assertEquals("Wrong PIN", ((TextView) pin.findViewById(R.id.warnningtext)).getText().toString());
		// The digits typed must not reach the "Input" log; the message shows what was logged.
		assertFalse(TestSupport.logged("Input"), TestSupport.logged("Input").contains("99"));
		press(pin, "1", "2", "3", "4");
		// The right PIN closes the lock screen and opens the list.
		assertTrue(pin.isFinishing());

		Activity list = TestSupport.startNext();
		assertTrue(list instanceof MainTabActivity);
		assertFalse(list.isFinishing());
	}

	@Test
	public void shortcutOpensTheList() {
		MainTabActivity.createShortCut(TestSupport.app(), "PFC");
		List<Intent> sent = shadowOf(TestSupport.app()).getBroadcastIntents();
		// The shortcut is the last broadcast sent; its inner intent must resolve to the list
		// screen.
		Intent shortcut = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MainTabActivity.class.getName(),
				TestSupport.app().getPackageManager().resolveActivity(shortcut, 0).activityInfo.name);
	}

	private static void press(PINLockActivity pin, String... keys) {
		View digits = pin.findViewById(R.id.digitsLayout);
		for (String key : keys) {
			ArrayList<View> found = new ArrayList<View>();
			digits.findViewsWithText(found, key, View.FIND_VIEWS_WITH_TEXT);
			// findViewsWithText matches on contained text, so only a button whose label equals the
			// key is clicked.
			for (View v : found) {
				if (((Button) v).getText().toString().equals(key)) {
					v.performClick();
				}
			}
		}
	}

	@Test
	public void passwordChangeRefusesBlankOrUnmatched() {
		PasswordChange screen = Robolectric.buildActivity(PasswordChange.class).setup().get();
		fill(screen, "#444", "", "");
		assertEquals("Blank password is not allowed.", ShadowToast.getTextOfLatestToast());
		fill(screen, "#444", "1111", "2222");
		assertEquals("Password not mached.", ShadowToast.getTextOfLatestToast());
		// Neither refusal changes the stored password.
		assertEquals("#444", SettingPreference.getPassword(screen));
		// the PIN pad has only digits, * and #: the fields take nothing else
		fill(screen, "#444", "56ab7*", "56ab7*");
		// "56ab7*" loses its letters in the fields, so "567*" is stored.
		assertEquals("567*", SettingPreference.getPassword(screen));
		assertTrue(screen.isFinishing());
	}

	/** Enters the texts as typed. */
	private static void fill(PasswordChange screen, String current, String next, String confirm) {
		type((TextView) screen.findViewById(R.id.currPass), current);
		type((TextView) screen.findViewById(R.id.newPass), next);
		type((TextView) screen.findViewById(R.id.confNewPass), confirm);
		screen.findViewById(R.id.setPass).performClick();
	}

	/** Clears the field and enters the text through its input filters, as the keyboard does. */
	private static void type(TextView field, String text) {
		field.setText("");
		field.append(text);
	}
}
