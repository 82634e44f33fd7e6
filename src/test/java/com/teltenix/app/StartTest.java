/*
 * Starts MainActivity the way Android does, with different intents, and checks the first page its
 * WebView loads. A main intent loads the bundled menu page, adds the app name and version code to
 * the user agent, and opens About. An http(s) URL extra is loaded instead and opens nothing, an
 * ftp address falls back to the menu, and QuitApp finishes at once.
 */
package com.teltenix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start, as Android creates MainActivity; the README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Shared by other tests: builds the activity through setup() and returns it.
	 */
	static MainActivity start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static String loaded(MainActivity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webViewMain)).getLastLoadedUrl();
	}

	/** the message box that shows last */
	static AlertDialog dialog() {
		// Idling the main looper first shows a dialog posted from a handler before the latest one
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void start() {
		MainActivity first = start(new Intent(Intent.ACTION_MAIN));
		WebView web = (WebView) first.findViewById(R.id.webViewMain);
		assertEquals("file:///android_asset/menu.html", loaded(first));
		assertTrue(web.getSettings().getUserAgentString().endsWith("(Product Lookup 1)"));
		assertEquals(AboutActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

		MainActivity second = start(new Intent().putExtra("URL", "https://example.org/p"));
		assertEquals("https://example.org/p", loaded(second));
		assertNull(shadowOf(second).getNextStartedActivity());

		assertEquals("file:///android_asset/menu.html", loaded(start(new Intent().putExtra("URL", "ftp://example.org/p"))));
		assertTrue(start(new Intent().putExtra("QuitApp", true)).isFinishing());
	}
}
