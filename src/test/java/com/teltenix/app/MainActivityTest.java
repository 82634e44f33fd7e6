/*
 * Drives MainActivity under Robolectric. setUp marks the app as already run, builds the activity
 * and binds its WebView, its WebViewClient and a RoboMenu filled by onCreateOptionsMenu. Tests
 * call the client's callbacks and the menu items directly. They then read what the shadows record:
 * the last loaded URL, the started intents, the toasts and the latest dialog. installApp registers
 * a fake package for an action so that implicit intents resolve; without it, scanning and the
 * camera find no app. The static helpers context, installApp and SCAN are shared with other tests
 * in the package.
 */
package com.teltenix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The action the barcode scanner app answers; installApp(SCAN) is what lets a scan start.
	 */
	static final String SCAN = "com.google.zxing.client.android.SCAN";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ShadowActivity shadow;
	private WebView web;
	private WebViewClient client;
	private RoboMenu menu;

	@Before
	public void setUp() {
		// not the first run: the About screen stays closed
		context().getSharedPreferences("app", 0).edit().putString("version", "1.0").commit();
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		bind();
	}

	/**
	 * Reads everything again from the controller. picture calls it after recreate, because the
	 * views and client of the old activity no longer belong to the shown screen.
	 */
	private void bind() {
		activity = controller.get();
		shadow = shadowOf(activity);
		web = (WebView) activity.findViewById(R.id.webViewMain);
		client = shadowOf(web).getWebViewClient();
		menu = new RoboMenu(activity);
		// A fresh RoboMenu, filled by the activity, so tests can select its items and read their
		// visibility.
		activity.onCreateOptionsMenu(menu);
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** another program that answers the action, as Android's package manager knows it */
	static void installApp(String action) throws Exception {
		// The package name comes from the action's hash, made non-negative, so each action gets
		// its own fake app. addActivityIfNotPresent keeps repeated calls from adding it twice.
		ComponentName app = new ComponentName("org.example.app" + Math.abs(action.hashCode()), "Main");
		IntentFilter filter = new IntentFilter(action);
		// Implicit intents passed to startActivity match only filters that carry CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(context().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(context().getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	private String loaded() {
		return shadowOf(web).getLastLoadedUrl();
	}

	private String dialogMessage() {
		return shadowOf(StartTest.dialog()).getMessage().toString();
	}

	private void noNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the tests expect a Network error toast and no new load.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	@Test
	public void deepLink() {
		// A view intent for localhost is passed on to a new MainActivity with the address in the
		// URL extra.
		MainActivity other = StartTest.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/p?x=1")));
		Intent opened = shadowOf(other).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("http://localhost/p?x=1", opened.getStringExtra("URL"));

		StartTest.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/p")));
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void links() throws Exception {
		// Links to the local server load inside the WebView and show a dialog; the search address
		// also loads inside.
		client.shouldOverrideUrlLoading(web, "http://localhost:8642/list");
		assertEquals("http://localhost:8642/list", loaded());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		client.shouldOverrideUrlLoading(web, "https://www.google.com/search?q=tea");
		assertEquals("https://www.google.com/search?q=tea", loaded());

		// tel: opens the dialer, while an address on another host is handed to another app with
		// ACTION_VIEW.
		client.shouldOverrideUrlLoading(web, "tel:123");
		assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());
		client.shouldOverrideUrlLoading(web, "https://example.org/");
		Intent view = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/", view.getDataString());
		// no app answers the link: a message, not a crash
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (String url : new String[] {"tel:123", "market://details?id=x"}) {
			client.shouldOverrideUrlLoading(web, url);
			assertEquals("URL: " + url, dialogMessage());
		}
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		installApp(SCAN);
		// cmd: addresses are commands: scan starts the scanner, and getprod keeps the code, which
		// then shows up in the saved state as 7.
		client.shouldOverrideUrlLoading(web, "cmd:scan");
		assertEquals(SCAN, shadow.getNextStartedActivity().getAction());
		client.shouldOverrideUrlLoading(web, "cmd:getprod?code=7");
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertEquals("7", state.getString("code"));
		// about:blank is ignored: nothing starts and the last page stays loaded.
		client.shouldOverrideUrlLoading(web, "about:blank");
		assertNull(shadow.getNextStartedActivity());
		assertEquals("https://www.google.com/search?q=tea", loaded());

		// Offline, a link to the local server only toasts Network error, and the previous page
		// stays.
		noNetwork();
		client.shouldOverrideUrlLoading(web, "http://localhost:8642/other");
		assertEquals("Network error", ShadowToast.getTextOfLatestToast());
		assertEquals("https://www.google.com/search?q=tea", loaded());
	}

	@Test
	public void pageEvents() {
		// A JavaScript alert appears as the app's message box with the same text.
		shadowOf(web).getWebChromeClient().onJsAlert(web, "http://localhost:8642/", "Saved", null);
		assertEquals("Saved", dialogMessage());

		// A product page shows Home and Share and keeps the history. The menu page hides both
		// items and clears the history.
		client.onPageFinished(web, "http://localhost:8642/product/123");
		assertTrue(menu.findItem(R.id.action_home).isVisible());
		assertTrue(menu.findItem(R.id.action_share).isVisible());
		assertFalse(shadowOf(web).wasClearHistoryCalled());
		client.onPageFinished(web, "http://localhost:8642/menu");
		assertFalse(menu.findItem(R.id.action_home).isVisible());
		assertFalse(menu.findItem(R.id.action_share).isVisible());
		assertTrue(shadowOf(web).wasClearHistoryCalled());

		// A load error shows its description text in a message box.
		client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "http://localhost:8642/x");
		assertEquals("net::ERR_NAME_NOT_RESOLVED", dialogMessage());
	}

	/**
	 * Returns the next intent started by the item, or null when it starts none.
	 */
	private Intent select(int item) {
		activity.onOptionsItemSelected(menu.findItem(item));
		return shadow.getNextStartedActivity();
	}

	@Test
	public void menu() throws Exception {
		// Settings and About open their screens, and Home loads the menu page. Share wraps the
		// current address in a chooser. Search and Reload run JavaScript in the page.
		assertEquals(SettingsActivity.class.getName(), select(R.id.action_settings).getComponent().getClassName());
		assertEquals(AboutActivity.class.getName(), select(R.id.action_about).getComponent().getClassName());
		select(R.id.action_home);
		assertEquals("http://localhost:8642/menu", loaded());
		Intent chooser = select(R.id.action_share);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://localhost:8642/menu", share.getStringExtra(Intent.EXTRA_TEXT));
		select(R.id.action_search);
		assertEquals("javascript:appSearch()", loaded());
		select(R.id.action_reload);
		assertEquals("javascript:window.location.reload(true)", loaded());
		installApp(SCAN);
		assertEquals(SCAN, select(R.id.action_scan).getAction());
	}

	/** the host's WebView, answering canGoBackOrForward from its pushed history */
	@Implements(WebView.class)
	public static class ShadowHistoryWebView extends ShadowWebView {
		@Implementation
		protected boolean canGoBackOrForward(int steps) {
			// The index after the move must fall inside the list: with three entries at index 2,
			// steps -2 reaches 0 and is allowed, and -3 is not.
			WebBackForwardList history = copyBackForwardList();
			int index = history.getCurrentIndex() + steps;
			return index >= 0 && index < history.getSize();
		}
	}

	@Test
	@Config(shadows = ShadowHistoryWebView.class)
	public void back() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// about:blank sits between two pages. The first Back skips it and lands on page a. A
		// second Back, with no earlier page left, finishes the activity.
		for (String url : new String[] {"http://localhost:8642/a", "about:blank", "http://localhost:8642/b"}) {
			shadowOf(web).pushEntryToHistory(url);
		}
		// true means the activity handled Back itself.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("http://localhost:8642/a", web.getUrl());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Returns the intent the scanner was started with, which receiveResult needs to deliver an
	 * answer to it.
	 */
	private Intent requestScan() {
		activity.onOptionsItemSelected(menu.findItem(R.id.action_scan));
		return shadow.getNextStartedActivityForResult().intent;
	}

	private void scan(String contents) {
		// An EAN_13 answer with raw bytes 1 and 2 and no error correction level.
		shadow.receiveResult(requestScan(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents)
				.putExtra("SCAN_RESULT_FORMAT", "EAN_13").putExtra("SCAN_RESULT_BYTES", new byte[] {1, 2}));
	}

	@Test
	public void scan() throws Exception {
		activity.onOptionsItemSelected(menu.findItem(R.id.action_scan));
		// Without installApp no scanner resolves, so there is a toast and nothing starts.
		assertEquals("No barcode scanner app is installed", ShadowToast.getTextOfLatestToast());
		assertNull(shadow.getNextStartedActivity());

		installApp(SCAN);
		scan("4006381333931");
		// The default EAN_13 lookup puts the raw bytes in as Base64: {1,2} gives AQI= plus a
		// newline, URL-encoded as AQI%3D%0A. The missing level gives an empty parameter.
		assertEquals("http://localhost:8642/scan?code=4006381333931&type=EAN_13&extra=AQI%3D%0A&level=", loaded());

		// The Settings screen writes url_EAN_13, which the next scan reads. {scan} is replaced by
		// the URL-encoded code, so "a b&c" becomes a+b%26c.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		EditTextPreference setting = (EditTextPreference) settings.findPreference("url_EAN_13");
		setting.setText("http://localhost:8642/find?q={scan}");
		scan("a b&c");
		assertEquals("http://localhost:8642/find?q=a+b%26c", loaded());

		// An address on another host opens in another app instead of the WebView.
		setting.setText("https://example.org/?q={scan}");
		scan("4006381333931");
		assertEquals("https://example.org/?q=4006381333931", shadow.getNextStartedActivity().getDataString());

		// A setting that is no usable address shows a message ending in URL: foo. The scan falls
		// back to the product page, and the setting returns to the default product address.
		setting.setText("foo");
		scan("4006381333931");
		assertTrue(dialogMessage().endsWith("URL: foo"));
		assertEquals("http://localhost:8642/product/4006381333931", loaded());
		assertEquals("http://localhost:8642/product/{scan}", activity.getStringSetting("url_EAN_13", ""));

		// A cancelled scan loads nothing. Offline, a later scan shows its code in a message box
		// and the page stays.
		shadow.receiveResult(requestScan(), Activity.RESULT_CANCELED, null);
		noNetwork();
		scan("4006381333932");
		assertEquals("http://localhost:8642/product/4006381333931", loaded());
		assertEquals("4006381333932", dialogMessage());
	}

	@Test
	public void picture() throws Exception {
		// With a camera app installed, getpic opens a chooser for picking an image, with one extra
		// camera choice that writes to temp/camera.jpg.
		installApp(MediaStore.ACTION_IMAGE_CAPTURE);
		client.shouldOverrideUrlLoading(web, "cmd:getpic?code=123&logo=Tea&parms=p1");
		IntentForResult chooser = shadow.getNextStartedActivityForResult();
		assertEquals(Utilities.REQUEST_GET_IMAGE, chooser.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		String camera = Utilities.getPathUri("temp", "camera.jpg").toString();
		Parcelable[] cameras = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(1, cameras.length);
		assertEquals(camera, ((Intent) cameras[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());

		// Recreating the activity checks that code, logo and parms survive a restart; the results
		// below still carry 123, Tea and p1.
		controller.recreate();
		bind();
		// A gallery URI is passed on unchanged. Inline bitmap data is saved to the camera file,
		// which is checked non-empty at i == 1. A null answer also gives the camera file.
		Intent[] answers = {
				new Intent().setData(Uri.parse("content://media/external/images/media/5")),
				new Intent("inline-data").putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)),
				null};
		String[] images = {"content://media/external/images/media/5", camera, camera};
		for (int i = 0; i < answers.length; i++) {
			shadow.receiveResult(chooser.intent, Activity.RESULT_OK, answers[i]);
			IntentForResult upload = shadow.getNextStartedActivityForResult();
			assertEquals(Utilities.REQUEST_IMAGE_UPLOAD, upload.requestCode);
			assertEquals(ImageUpload.class.getName(), upload.intent.getComponent().getClassName());
			assertEquals(images[i], upload.intent.getStringExtra("image"));
			assertEquals("123", upload.intent.getStringExtra("code"));
			assertEquals("Tea", upload.intent.getStringExtra("logo"));
			assertEquals("p1", upload.intent.getStringExtra("parms"));
			if (i == 1) {
				assertTrue(new File(Utilities.getPath("temp", "camera.jpg")).length() > 0);
			}
			// Each accepted upload reloads the page once, so after round i the reload count is i +
			// 1.
			shadow.receiveResult(upload.intent, Activity.RESULT_OK, new Intent().putExtra("reply", "ok"));
			assertEquals(i + 1, shadowOf(web).getReloadInvocations());
		}
	}
}
