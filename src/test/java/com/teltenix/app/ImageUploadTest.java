/*
 * Runs the ImageUpload screen under Robolectric against a local HTTP server started by ImagePhp,
 * which stores received pictures in a temporary folder. setUp writes a 1200×800 JPEG and passes
 * its file URI, a fixed code and a parms value to each screen through the intent; tearDown stops
 * the server. The tests wait for background work by polling while idling the main looper. They
 * then check the preview size, the rotation toasts, the result code and reply, and the stored
 * file.
 */
package com.teltenix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import site.ImagePhp;

@RunWith(RobolectricTestRunner.class)
public class ImageUploadTest {
	private HttpServer server;
	private File received;
	private String image;

	@Before
	public void setUp() throws Exception {
		// The photo is later written next to this folder, not inside it, so the folder lists only
		// uploaded pictures; refused relies on that when it expects it empty.
		received = Files.createTempDirectory("image.php").toFile();
		// The server takes the host, port and path of url_appTools plus image.php, so the screen's
		// post lands here without any change to the app.
		server = ImagePhp.start(RuntimeEnvironment.getApplication().getString(R.string.url_appTools) + "image.php", received);
		File photo = new File(received.getParentFile(), received.getName() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A blank 1200×800 bitmap; showTurnUploadAndClose expects its preview at 600×400, half
			// of each side.
			Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		image = Uri.fromFile(photo).toString();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * setup() runs create, start and resume. parms may be null, which refused uses to trigger the
	 * image error.
	 */
	private ActivityController<ImageUpload> build(String parms) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageUpload.class)
				.putExtra("image", image).putExtra("code", "4006381333931").putExtra("parms", parms);
		return Robolectric.buildActivity(ImageUpload.class, intent).setup();
	}

	private ImageUpload open(String parms) {
		return build(parms).get();
	}

	/** waits for work on another thread (AQuery's load, the upload's AsyncTask), running the main looper */
	private static void await(Callable<Boolean> done) throws Exception {
		// Up to 200 rounds of 25 ms, about five seconds. Each round runs queued main-thread work
		// so callbacks posted from the background thread get delivered. The closing assert fails
		// the test if the condition never became true.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	/**
	 * Throws ClassCastException while the preview has no BitmapDrawable yet, so call it only after
	 * loaded.
	 */
	private static Bitmap shown(ImageUpload screen) {
		return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imagePreview)).getDrawable()).getBitmap();
	}

	private static ImageUpload loaded(ImageUpload screen) throws Exception {
		await(() -> screen.imageView.getDrawable() instanceof BitmapDrawable);
		return screen;
	}

	@Test
	public void showTurnUploadAndClose() throws Exception {
		ImageUpload screen = loaded(open("p1"));
		assertEquals("4006381333931", ((TextView) screen.findViewById(R.id.textTitle)).getText().toString());
		assertEquals(600, shown(screen).getWidth());
		assertEquals(400, shown(screen).getHeight());

		// One right turn swaps the sides, giving a width of 400, and toasts 90°. Two left turns
		// from 90° go through 0° and wrap to 270°.
		screen.findViewById(R.id.buttonRotateRight).performClick();
		assertEquals(400, shown(screen).getWidth());
		assertEquals("90°", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.buttonRotateLeft).performClick();
		screen.findViewById(R.id.buttonRotateLeft).performClick();
		assertEquals("270°", ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.buttonUpload).performClick();
		await(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("ok", shadowOf(screen).getResultIntent().getStringExtra("reply"));
		assertEquals("Picture received, thank you", ShadowToast.getTextOfLatestToast());
		// The stored file is named after parms (p1.jpg) and keeps the 270° turn, so it is 400 wide
		// and 600 high.
		BufferedImage stored = ImageIO.read(new File(received, "p1.jpg"));
		assertEquals(400, stored.getWidth());
		assertEquals(600, stored.getHeight());

		// A second screen checks that Close finishes it straight away, with no upload.
		ImageUpload closed = loaded(open("p2"));
		closed.findViewById(R.id.buttonClose).performClick();
		assertTrue(closed.isFinishing());
	}

	@Test
	public void refused() throws Exception {
		// With parms null the screen finishes during setup and shows a message box beginning with
		// Image error.
		ImageUpload screen = open(null);
		assertTrue(screen.isFinishing());
		assertTrue(shadowOf(StartTest.dialog()).getMessage().toString().startsWith("Image error"));

		// "?" holds no letter, digit, underscore or hyphen, so the server's file name is empty and
		// it answers error. The screen then cancels with a toast and stores nothing.
		ImageUpload rejected = loaded(open("?"));
		rejected.findViewById(R.id.buttonUpload).performClick();
		await(rejected::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(rejected).getResultCode());
		assertEquals("The site could not take the picture", ShadowToast.getTextOfLatestToast());
		assertEquals(0, received.list().length);
		// Calling finishWithResult directly shows that a reply of error with a trailing newline
		// also gives RESULT_CANCELED.
		ImageUpload failed = open("p3");
		failed.finishWithResult("error\n");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());

		// no storage folder can be made, as a file stands in its place: the screen still closes
		assertTrue(new File(Environment.getExternalStorageDirectory(), "EAN_Data").createNewFile());
		// The test passes if destroying the screen throws nothing.
		build("p4").destroy();
	}
}
