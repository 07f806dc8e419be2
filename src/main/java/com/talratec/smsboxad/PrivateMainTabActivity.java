/*
 * Runs MainTabActivity unchanged under its own activity class.
 */
package com.talratec.smsboxad;

import android.os.Bundle;

public class PrivateMainTabActivity extends MainTabActivity
{
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}
	
}
