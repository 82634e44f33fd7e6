/*
 * Holds the app's shared static helpers: messages to the user, routing of scanned codes, network
 * and installer checks, and storage paths. processScan is the hub. It chooses from the scan's URL
 * and symbology whether to open a browser, load the lookup page in a WebView or a new
 * MainActivity, or fall back to a msgbox dialog, and it checks isNetworkAvailable before loading
 * any network page. msgbox keeps the latest context and dialog text in static fields that its Copy
 * and Share buttons read when clicked. getPathUri builds on getPath, which creates folders under
 * external storage.
 */
package com.teltenix.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.net.URL;

/****************************************************************************************************************************************
 * 
 * File:
 * 		Utilities.java
 * 
 * Description:
 * 		This Class has the general Functions for the application.
 * 		
 * 
 ****************************************************************************************************************************************/
public final class Utilities {
		
	/**
	 * Set by every msgbox call; the dialog's button handlers use it for the clipboard, the share
	 * chooser and the copy toast.
	 */
	private static Context tmpContext;
	/**
	 * Text of the latest popup dialog, read by the Copy and Share buttons at click time.
	 */
	private static CharSequence msgboxText;

	// Request Codes
	public static final int REQUEST_GET_IMAGE = 1001;
	public static final int REQUEST_IMAGE_UPLOAD = 1002;
	public static final int REQUEST_SETTINGS = 1003;
	public static final int REQUEST_SCAN = 1004;

	/**
	 * Cached by install_source: null means not looked up yet, while an empty string records that
	 * no installer was reported.
	 */
	private static String inst_src = null;
	
	
	/**
	 * Dialog is false here, so this gives a long toast; the default title is loaded but only a
	 * dialog would show it.
	 */
	public static void msgbox(final Context Con, final CharSequence Message) {
		msgbox(Con, Message, false, Con.getString(R.string.text_alert_title), Toast.LENGTH_LONG);
	}		

	public static void msgbox(final Context Con, final CharSequence Message, final int duration) {
		msgbox(Con, Message, false, Con.getString(R.string.text_alert_title), duration);
	}
	
	public static void msgbox(final Context Con, final CharSequence Message, final boolean Dialog) {
		msgbox(Con, Message, Dialog, Con.getString(R.string.text_alert_title), Toast.LENGTH_LONG);
	}		

	public static void msgbox(final Context Con, final CharSequence Message, final boolean Dialog, final CharSequence Title) {
		msgbox(Con, Message, Dialog, Title, Toast.LENGTH_LONG);
	}
	
	/**
	 * Central overload that the others fill in. duration applies only to the toast branch, and
	 * Title only to the dialog.
	 */
	public static void msgbox(final Context Con, final CharSequence Message, final boolean Dialog, final CharSequence Title, final int duration) {
		
		// Stored before either branch, so the static handlers below see the context of the latest
		// call.
		tmpContext = Con;

		if(Dialog) { // PopUp Alert
			
			msgboxText = Message;
			
			// 3 Button Alert
			final AlertDialog alert = new AlertDialog.Builder(Con)
			.setTitle(Title)
			.setMessage(Message)
			.setPositiveButton(R.string.button_copy, null )
			.setNeutralButton(R.string.action_share, null )
			.setNegativeButton(R.string.button_close, null )				
			.create();
			// Listeners are set on the Buttons after show rather than through the builder, because
			// a listener set on a Button replaces the dialog's own handler that dismisses it. Copy
			// and Share therefore leave the dialog open, and only Close dismisses it.
			alert.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {

					// BUTTON1, BUTTON3 and BUTTON2 are the positive, neutral and negative slots,
					// matching Copy, Share and Close from the builder.
					final Button cmdCopy = alert.getButton(AlertDialog.BUTTON1);
					final Button cmdShare = alert.getButton(AlertDialog.BUTTON3);
					Button cmdClose = alert.getButton(AlertDialog.BUTTON2);

					cmdCopy.setOnClickListener(new android.view.View.OnClickListener() {
						@SuppressLint("NewApi")
						public void onClick(View v) {
							
							// Gets a handle to the clipboard service.
							ClipboardManager clipboard = (ClipboardManager) tmpContext.getSystemService(Context.CLIPBOARD_SERVICE);
							
							// Creates a new text clip to put on the clipboard
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								// ClipData exists from Honeycomb on, which is why the NewApi lint
								// warning is suppressed on this guarded path; older devices use
								// the plain setText call.
								ClipData clip = ClipData.newPlainText(tmpContext.getString(R.string.text_alert_title), msgboxText);
								clipboard.setPrimaryClip(clip);								
							} else {
								clipboard.setText(msgboxText);
							}
							

							// This goes back through msgbox as a long toast, which sets tmpContext
							// again to the same context.
							msgbox(tmpContext, tmpContext.getResources().getString(R.string.text_copied_to_clipboard));
						}
					});

					cmdShare.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
					    public void onClick(View v) {

							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.putExtra(Intent.EXTRA_TEXT, msgboxText);
							intent.setType("text/plain");
							// A chooser is shown so the user picks the target app each time.
							tmpContext.startActivity(Intent.createChooser(intent, tmpContext.getResources().getText(R.string.action_share)));

					    }
					});
					
					cmdClose.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
					    public void onClick(View v) {
					    	
					    	alert.dismiss();
					    	
					    }
					});
				}
			});    
			// Show the Alert
			alert.show();
			// PopUp Toast
		} else {
	    	Toast toast = Toast.makeText(Con, Message, duration);
	    	toast.show();
		}
	}
	
	/**
	 * With an empty execUrl, the first branch of the full overload never fires, so routing depends
	 * on type alone.
	 */
	public static void processScan(final Context Con, final String scan, final String type) {
		
		Utilities.processScan(Con, null, scan, type, false, "");
		
	}
	
	/**
	 * Branches are tried in order: foreign execUrl, retail barcodes, QRCODE, then a no-action
	 * dialog. execUrl must not be null because equals is called on it, and history is not read.
	 */
	public static void processScan(final Context Con, final WebView myWebView, final String scan, final String type, boolean history, String execUrl) {
		
		if(!execUrl.equals("") && !execUrl.contains(Con.getString(R.string.domain_mobile))) {
			// A code was received from a no supported identification, possible a qrcode created on another site,
			//   opening the URL in the external browser of the device.
			// Replacing any {CODE} in the URL by the scanned code.
			final String mURL = execUrl.replace("{CODE}", scan);
			openExternalURL(Con, mURL);
			
		} else if(type.matches("^(EAN8|EAN13|UPCE|UPCA|ISBN10|ISBN13)$")) {

			// Creating the URL for retrieving the code information from Internet.
			String mURL = Con.getString(R.string.url_scan).replace("{scan}", scan);
			
			// When offline, the code is shown in a dialog titled with its type, e.g. "EAN13 -
			// Network Unavailable".
			if(Utilities.isNetworkAvailable(Con)) {
				if(myWebView == null) {
					// opening the URL in a new app instance.
					openURL(Con, mURL);
				} else {
					// opening the url in the same running app.
					myWebView.loadUrl(mURL);
				}
			} else {
				Utilities.msgbox(Con, scan, true, type + " - " + "Network Unavailable");
			}
			
		} else if(type.matches("^(QRCODE)$")) {
			
			URL mURL;
			
			try {
				mURL = new URL(scan);
				
				if(Utilities.isNetworkAvailable(Con)) {
					openExternalURL(Con, mURL.toString());
				} else {
					Utilities.msgbox(Con, mURL.toString(), true, "Network Unavailable");
				}
				
			} catch (Exception e1) {
				
				if(scan.matches(Con.getString(R.string.regex_url))) {
					
					// Force to be opened as an http URL
					try {
						mURL = new URL("http://" + scan);
						
						if(Utilities.isNetworkAvailable(Con)) {
							openExternalURL(Con, mURL.toString());
						} else {
							Utilities.msgbox(Con, mURL.toString(), true, "Network Unavailable");
						}
						
					} catch (Exception e) {
						Utilities.msgbox(Con, scan, true, Con.getString(R.string.text_no_action));
					}
					
				} else if(scan.matches("^[a-zA-Z]+://.*")) {
					
					// Use the appropriate app according to the URI
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scan));
						Con.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Utilities.msgbox(Con, scan, true, Con.getString(R.string.text_no_action));
					}
					
				} else {
					
					// Text with no recognised form is only displayed, and the user can still copy
					// or share it.
					Utilities.msgbox(Con, scan, true, Con.getString(R.string.text_no_action));
				}
				
			}

		} else {
			
			Utilities.msgbox(Con, scan, true, type + " - " + Con.getString(R.string.text_no_action));
		}
	}
	
	
	public static void openURL(Context Con, String URL) {
		
		// Loads the page inside the app through the URL extra instead of a browser.
		Intent intent = new Intent(Con, MainActivity.class);
		intent.putExtra("URL", URL); 
		Con.startActivity(intent);
		
	}
	
	public static void openExternalURL(Context Con, String URL) {
		
		// Use the device web browser
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
		Con.startActivity(intent);		
	}
	
	public static boolean isNetworkAvailable(Context Con) {
	    try {
	    	ConnectivityManager connectivityManager = 
	    			(ConnectivityManager) Con.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		    // No active network counts as unavailable.
		    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	    } catch(Exception e) {
	    	// Any failure here is shown in a dialog and treated as offline.
	    	msgbox(Con, e.getMessage(), true);
	    	return false;
	    }
	}
	
	public static String install_source(Context Con) {
		
		// Looked up once per process; after that the cached value is returned for any context.
		if(inst_src == null) {
			final PackageManager pm = Con.getPackageManager();
			String fSource = pm.getInstallerPackageName(Con.getPackageName());
			
			// A null from the package manager is stored as empty, so the field never returns to
			// null and the lookup is not repeated.
			if(fSource == null)
				fSource = "";
			inst_src = fSource;
		}
		
		return inst_src;
	}
	
	public static boolean developer_mode(Context Con) {
		
		return install_source(Con).equals("");
	}
	
	public static String imageURL(final Context Con, String mEan) {
		
		String imURL = Con.getString(R.string.url_home) + "image/";
		
		// We assume that it is an EAN13
		try {
			
			// Codes of other lengths are left-padded with zeros and cut to their last 13 digits:
			// 12345678 becomes 0000012345678, and a 14-digit input loses its first digit.
			if(mEan.length() != 13) {
				mEan = "0000000000000" + mEan;
				mEan = mEan.substring(mEan.length() - 13);
			}
			
		} catch (Exception e) {
			Log.e("Utilities", e.toString());
		}
		
		// Prefixes 978 and 979 are the Bookland book codes, stored under books/; every other code
		// goes under products/.
		if(mEan.substring(0, 3).equals("978") || mEan.substring(0, 3).equals("979")) {
			imURL += "books/";
		} else {
			imURL += "products/";
		}
		
		// The first nine digits form three folder levels, e.g. 9780140449136 gives
		// books/978/014/044/9780140449136.jpg after the url_home base and image/.
		imURL += mEan.substring(0, 3) + "/";
		imURL += mEan.substring(3, 6) + "/";
		imURL += mEan.substring(6, 9) + "/";
		imURL += mEan + ".jpg";

		return imURL;
	}

	public static Uri getPathUri(String subfolder) {
		return getPathUri(subfolder, "");
	}
	
	public static Uri getPathUri(String subfolder, String filename) {
		// getPath gives null when the folder can't be made: then there is no address either
		String path = getPath(subfolder, filename);
		return (path == null ? null : Uri.fromFile(new File(path)));
	}
	
	public static String getPath(String subfolder) {
		return getPath(subfolder, "");
	}
	
	public static String getPath(String subfolder, String filename) {
		
		String myFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EAN_Data";
		
		// If subfolder is provided, append to the path
		if(subfolder != null && !subfolder.equals("")) {
			// Each run of characters other than letters, digits, dots and hyphens becomes one
			// underscore, so "My Scans/A1" turns into My_Scans_A1.
			myFolder = myFolder + "/" + subfolder.replaceAll("[^A-Za-z0-9\\.\\-]+", "_");
		}
		
		// If not created yet, create the folder
		boolean success = true;
        File folder = new File(myFolder);
                    
        if (!folder.exists()) {
            // Only the folder chain is created; the file named by filename is never created here.
            success = folder.mkdirs();
        }
        
        // return only if folder created or exists
        if (success) {
        	// If the file is provided, then append it to get the full path.
    		if(filename != null && !filename.equals("")) {
    			myFolder = myFolder + "/" + filename.replaceAll("[^A-Za-z0-9\\.\\-]+", "_");
    		}
        } else {
        	// A failed mkdirs yields null, whatever filename was given.
        	myFolder = null;
        }
        
		return myFolder;
	}


	public static String convertMediaUriToPath(Context Con, String mUri) {

		return convertMediaUriToPath(Con, Uri.parse(mUri));	
	}
	
	public static String convertMediaUriToPath(Context Con, Uri mUri) {

		if ("file".equals(mUri.getScheme())) {
			// a file address has no provider: its path is its own
			return mUri.getPath();
		}
	    // Other schemes are resolved through the content resolver, reading the DATA column, which
	    // holds a media item's file path, from the first row.
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = Con.getContentResolver().query(mUri, projection, null, null, null);
	    try {
	    	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    	cursor.moveToFirst();
	    	return cursor.getString(column_index);
	    } finally {
	    	// The cursor is closed even when getColumnIndexOrThrow throws because the column is
	    	// missing.
	    	cursor.close();
	    }
	}
}
