package com.teltenix.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// edits the lookup addresses (url_<format>) that a scan reads from the default shared preferences
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
