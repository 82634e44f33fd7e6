/*
 * Opens the Settings and About screens under Robolectric. Each of the five barcode formats has a
 * url_<format> preference titled with the format name, and About shows the app name and version
 * 1.0 joined by a space.
 */
package com.teltenix.app;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void settingsListLookupAddresses() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (String format : new String[] {"EAN_8", "EAN_13", "UPC_A", "UPC_E", "QR_CODE"}) {
			assertEquals(format, settings.findPreference("url_" + format).getTitle().toString());
		}
	}

	@Test
	public void aboutShowsNameAndVersion() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("Product Lookup 1.0", ((TextView) about.findViewById(R.id.textAbout)).getText().toString());
	}
}
