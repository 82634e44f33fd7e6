/*
 * Shows the app name followed by the installed package's versionName in the About text view. If
 * the package manager cannot find this package, a message box with the not-found text appears
 * instead.
 */
package com.teltenix.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.textAbout)).setText(getString(R.string.app_name) + " " + version);
		} catch (PackageManager.NameNotFoundException e) {
			Utilities.msgbox(this, getString(R.string.text_name_not_found), true);
		}
	}
}
