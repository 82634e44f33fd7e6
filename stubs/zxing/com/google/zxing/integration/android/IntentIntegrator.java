// Stand-in for the outside library zxing android-integration (its served builds lack autoWide()):
// asks a barcode scanner app, another program, for a scan and reads its answer.
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.util.Collection;

public class IntentIntegrator {
	public static final int REQUEST_CODE = 0x5CA7;
	/** no restriction: the scanner app reads every format it knows */
	public static final Collection<String> ALL_CODE_TYPES = null;
	private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

	private final Activity activity;
	private final Intent scan = new Intent(ACTION_SCAN);

	public IntentIntegrator(Activity activity) {
		this.activity = activity;
	}

	public void setDesiredBarcodeFormats(Collection<String> formats) {
		if (formats == null) {
			scan.removeExtra("SCAN_FORMATS");
		} else {
			scan.putExtra("SCAN_FORMATS", String.join(",", formats));
		}
	}

	/** a scan area as wide as the screen */
	public void autoWide() {
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		scan.putExtra("SCAN_WIDTH", screen.widthPixels);
		scan.putExtra("SCAN_HEIGHT", Math.min(screen.widthPixels, screen.heightPixels) / 2);
	}

	public void initiateScan() {
		if (scan.resolveActivity(activity.getPackageManager()) == null) {
			Toast.makeText(activity, "No barcode scanner app is installed", Toast.LENGTH_LONG).show();
		} else {
			activity.startActivityForResult(scan, REQUEST_CODE);
		}
	}

	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || intent == null) {
			return null;
		}
		return new IntentResult(intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT"),
				intent.getByteArrayExtra("SCAN_RESULT_BYTES"), intent.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL"));
	}
}
