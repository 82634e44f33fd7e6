/*
 * Calls the static helpers of Utilities on a plain Activity under Robolectric. It covers the
 * message box and its three buttons, and processScan's choice between the WebView, a new
 * MainActivity, another app and a message box. It also covers the address and path helpers. Media
 * is registered as the media content provider so that a content URI can be turned into a file
 * path.
 */
package com.teltenix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	/**
	 * A bare Activity, not MainActivity, so only the helpers' own effects show up in the shadows.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void messageBox() {
		// The three-argument form shows a box: positive copies the text and toasts, neutral shares
		// it through a chooser, and negative closes it. The two-argument form at the end only
		// toasts.
		Utilities.msgbox(activity, "Tea 4006381333931", true);
		AlertDialog box = StartTest.dialog();
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Tea 4006381333931", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());

		box.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Tea 4006381333931", share.getStringExtra(Intent.EXTRA_TEXT));
		box.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(box.isShowing());

		Utilities.msgbox(activity, "Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void processScan() {
		WebView web = new WebView(activity);
		// A plain EAN code with a WebView and an empty address loads the product page in it.
		// Without a WebView, a MainActivity is started with the page in its URL extra.
		Utilities.processScan(activity, web, "4006381333931", "EAN13", false, "");
		assertEquals("http://localhost:8642/product/4006381333931", shadowOf(web).getLastLoadedUrl());
		Utilities.processScan(activity, "4006381333931", "EAN13");
		assertEquals("http://localhost:8642/product/4006381333931", shadowOf(activity).getNextStartedActivity().getStringExtra("URL"));

		Utilities.processScan(activity, "https://example.org/x", "QRCODE");
		assertEquals("https://example.org/x", shadowOf(activity).getNextStartedActivity().getDataString());
		Utilities.processScan(activity, "example.org/x", "QRCODE");
		assertEquals("http://example.org/x", shadowOf(activity).getNextStartedActivity().getDataString());
		Utilities.processScan(activity, null, "12", "CODE_39", false, "https://example.org/?c={CODE}");
		assertEquals("https://example.org/?c=12", shadowOf(activity).getNextStartedActivity().getDataString());
		Utilities.processScan(activity, "myapp://item/7", "QRCODE");
		assertEquals("myapp://item/7", shadowOf(activity).getNextStartedActivity().getDataString());

		// A CODE_39 value that is no address starts nothing and is shown in a message box.
		Utilities.processScan(activity, "ABC-1", "CODE_39");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("ABC-1", shadowOf(StartTest.dialog()).getMessage().toString());
		// no app answers the address: a message, not a crash
		shadowOf(activity.getApplication()).checkActivities(true);
		Utilities.processScan(activity, "myapp://item/8", "QRCODE");
		assertEquals("myapp://item/8", shadowOf(StartTest.dialog()).getMessage().toString());
	}

	/** the device's media provider, answering the DATA column */
	public static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Returns one row whatever the query, in the columns the caller asked for. The value
			// is /sdcard/DCIM/ plus the URI's last segment plus .jpg, so media/5 becomes
			// /sdcard/DCIM/5.jpg.
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] {"/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
			return cursor;
		}

		/**
		 * The remaining provider methods do nothing; the test reaches only query.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void addressesAndPaths() {
		// The 13-digit code is split into three groups of three before the full code, so
		// 9781234567897 gives 978/123/456. A 978 start goes under books and other codes under
		// products. A short code is zero-padded to 13 digits: 123 becomes 0000000000123, giving
		// 000/000/000.
		assertEquals("http://localhost:8642/image/books/978/123/456/9781234567897.jpg", Utilities.imageURL(activity, "9781234567897"));
		assertEquals("http://localhost:8642/image/products/000/000/000/0000000000123.jpg", Utilities.imageURL(activity, "123"));

		// Spaces and ? become underscores in both the folder and the file name under EAN_Data, and
		// the folder is created.
		String path = Utilities.getPath("my pics", "a b?.jpg");
		assertTrue(path.endsWith("/EAN_Data/my_pics/a_b_.jpg"));
		assertTrue(new File(path).getParentFile().isDirectory());
		// A file URI from getPathUri converts back to the same path, while a media content URI is
		// resolved through the provider's first column.
		assertEquals(path, Utilities.convertMediaUriToPath(activity, Utilities.getPathUri("my pics", "a b?.jpg").toString()));
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		assertEquals("/sdcard/DCIM/5.jpg", Utilities.convertMediaUriToPath(activity, "content://media/external/images/media/5"));

		// install_source returns the installer name set here, and developer_mode reports false in
		// this test environment.
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
		assertEquals("com.android.vending", Utilities.install_source(activity));
		assertFalse(Utilities.developer_mode(activity));
	}
}
