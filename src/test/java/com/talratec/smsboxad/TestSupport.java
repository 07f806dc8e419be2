package com.talratec.smsboxad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: a clean database handle, starting what the app started, the screen's texts. */
public class TestSupport {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The database handles are static: drop the ones a previous test left open. */
	static void reset() {
		new DatabaseInterface(app()).forceClose();
		SmsBroadcastReceiver.registeredHandler = null;
	}

	/** Starts the activity the app asked for last, as the host would. */
	static Activity startNext() {
		// Removes the intent from the queue. With none queued it is null and getComponent throws,
		// so callers check peekNextStartedActivity first.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static long store(String number, String text, int type) {
		// The first argument is the current time in milliseconds as text; the last one is empty.
		return SmsBroadcastReceiver.addMessageInDatabase(app(), "" + System.currentTimeMillis(), number, text, type, "");
	}

	/** The messages logged under the tag, one per line. */
	static String logged(String tag) {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			sb.append(item.msg).append('\n');
		}
		return sb.toString();
	}

	/** Every text shown under the view, one per line. */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// A view that is not VISIBLE hides its whole subtree, children included.
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView) {
				sb.append(((TextView) v).getText()).append('\n');
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					sb.append(texts(((ViewGroup) v).getChildAt(i)));
				}
			}
		}
		return sb.toString();
	}
}
