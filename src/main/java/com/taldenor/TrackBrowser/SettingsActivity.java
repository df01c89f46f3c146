/*
 * Builds the settings screen from R.xml.preferences when the activity is created, and leaves
 * storing the values to the base class.
 */
package com.taldenor.TrackBrowser;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the preferences that ViewCombinedActivity reads.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
