package com.talratec.smsboxad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ti.asmack.R;

/**
 * This activity controls all the input capturing and matching with the
 * original password before the main tab activity is opened.
 * 
 */
public class PINLockActivity extends Activity implements View.OnClickListener {

	// Used to maintain the input string from user.
	String inputString = "";
	public static final String DEFAULT_PIN = "#444";
	String orgPass = DEFAULT_PIN;
	// Reference of all input EditText fields.
	EditText[] inputText = new EditText[4];
	// Reference of text view used to show warnings.
	TextView warningText = null;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.pinactivity);
		warningText = (TextView) findViewById(R.id.warnningtext);

		// Adding listeners to all buttons.
		ViewGroup layout = (ViewGroup) findViewById(R.id.digitsLayout);
		ViewGroup layoutInput = (ViewGroup) findViewById(R.id.inputPassLayout);

		// Lets traverse layout.
		traverseButtons(layout);
		// Lets traverse layout.
		traverseEditTexts(layoutInput);

		orgPass = SettingPreference.getPassword(this);
		// Only the first four characters of the stored password count, since there are four input
		// boxes; "#4445" would be matched as "#444".
		orgPass = orgPass.length() > 4 ? orgPass.substring(0, 4) : orgPass;
	}

	@Override
	/**
	 * Finishes this activity as soon as it leaves the foreground.
	 */
	protected void onPause() {
		super.onPause();
		finish();
	}

	/**
	 * Traverse to get all EditText that is used for showing input positions
	 * 
	 * @param v
	 */
	private void traverseEditTexts(ViewGroup v) {
		int textViewCounter = 0;
		for (int i = 0; i < v.getChildCount(); i++) {
			final View child = v.getChildAt(i);
			if (child instanceof EditText) {
				// The counter is local to each recursive call, so EditTexts in nested groups start
				// again at index 0; more than four at one level overflow the array.
				inputText[textViewCounter++] = (EditText) child;
			} else {
				if (child instanceof ViewGroup) {
					// recursive call
					traverseEditTexts((ViewGroup) child);
				}
			}
		}
	}

	/**
	 * Traverse to get all Buttons for adding listener.
	 * 
	 * @param v
	 */
	private void traverseButtons(ViewGroup v) {
		for (int i = 0; i < v.getChildCount(); i++) {
			final View child = v.getChildAt(i);
			if (child instanceof Button) {
				Button btn = (Button) child;
				btn.setOnClickListener(this);
			} else {
				if (child instanceof ViewGroup) {

					traverseButtons((ViewGroup) child);
				}
			}
		}
	}

	public void onClick(View v) {
		if (v instanceof Button) {
			Button view = (Button) v;
			// A "DEL" button clears the whole input rather than one character.
			if (view.getText().equals("DEL"))
				inputString = "";
			else if (view.getText().length() > 0)
				inputString += view.getText();
			updateInputBox();
		}
	}

	/**
	 * Refresh the label with (.,.) based on how many input information user has
	 * provided.
	 */
	private void updateInputBox() {
		// The input is compared after every key press, so a match opens the main tab at once,
		// before four characters if the PIN is shorter.
		if (!inputString.equals(orgPass)) {
			// if it not matches
			inputText[0].requestFocus();
			for (int i = 0; i < inputText.length; i++)
				inputText[i].setText("");
			// Input longer than four characters cannot happen, since four or more unmatched
			// characters reset the input just below.
			for (int i = 0; i < inputString.length(); i++) {
				inputText[i].setText(".");
				inputText[i].requestFocus();
			}
			if (inputString.length() >= 4) {
				Log.i("Input", "Pass did not matched..");
				inputString = "";
				warningText.setText("Wrong PIN");
			} else {
				warningText.setText("");
				Log.i("Input", "Entered pass length:" + inputString.length());
			}
		} else {
			Log.i("Input", "Pass matched..");
			warningText.setText("Successfully...");
			inputString = "";
			openMainTab();
		}
	}

	/**
	 * Starting main tab activity and finish this activity.
	 */
	private void openMainTab() {
		Intent i = new Intent(this, MainTabActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("active_tab", 0);
		i
				.putExtra("password", SettingPreference
						.getPassword(PINLockActivity.this));
		// The execute_time extra is set 8000 ms after now.
		i.putExtra("execute_time", System.currentTimeMillis() + 8000);
		startActivity(i);
		finish();
	}
}
