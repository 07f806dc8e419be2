package com.talratec.smsboxad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;

import com.ti.fbchat.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Shows raw/changelog once for each new version.
 */
public class ChangeLog {
	private static final String VERSION_KEY = "changelog_version";
	private final Context context;
	private final String lastVersion;
	private String thisVersion = "";

	public ChangeLog(Context context) {
		this.context = context;
		lastVersion = SettingPreference.getValue(VERSION_KEY, context);
		try {
			// If the lookup fails, thisVersion stays "".
			thisVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public boolean firstRun() {
		// True whenever the stored version differs from the running one, downgrades included.
		return !lastVersion.equals(thisVersion);
	}

	/** Building the dialog marks this version's log as seen. */
	public AlertDialog getLogDialog() {
		// Saved before the dialog is shown, so a dialog that is built but never shown still marks
		// the log as seen.
		SettingPreference.setValue(VERSION_KEY, thisVersion, context);
		return new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.changelog_title))
				.setMessage(Html.fromHtml(readLog()))
				.setCancelable(false)
				.setPositiveButton(context.getString(R.string.changelog_ok_button), null)
				.create();
	}

	private String readLog() {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(R.raw.changelog), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				// Html.fromHtml treats newlines as spaces, so line breaks in the dialog must come
				// from markup in the file.
				sb.append(line).append('\n');
			}
			br.close();
		} catch (Exception e) {
			// A read error keeps whatever was read before it, which may be nothing.
			e.printStackTrace();
		}
		return sb.toString();
	}
}
