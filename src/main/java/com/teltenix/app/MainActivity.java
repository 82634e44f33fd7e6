/*
 * Hosts the app's web pages in one WebView and connects them to native features. Every link tap
 * passes through the WebViewClient: home-site, javascript: and search links load in place, tel:
 * links open the dialer, cmd: links start a barcode scan or an image pick, and anything else goes
 * to another app. Results from the scanner, the image chooser and the ImageUpload activity all
 * return through onActivityResult, keyed by request code. A scan becomes a lookup URL built from a
 * per-format template kept in default preferences. A picked image is sent for upload with the
 * code, logo and parms taken from the last cmd:getpic link.
 */
package com.teltenix.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActionBarActivity {
	private WebView myWebView;
	/**
	 * The activity itself, used by the anonymous clients and the delayed Runnable as the target
	 * for messages, strings and preferences.
	 */
	private Context context;
	/**
	 * Scratch text for the latest error; each catch block overwrites it before logging it and
	 * showing it.
	 */
	private String msg;
	/**
	 * Reset to null before each parse so the catch block can tell whether parsing got that far,
	 * and report the parsed URI instead of the raw URL.
	 */
	private Uri commandUri;
	/**
	 * Along with logo and parms, set from the query of a cmd:getpic link (code alone also by
	 * cmd:getprod), kept across recreation through the saved-state bundle, and sent with the image
	 * by uploadImage.
	 */
	private String code;
	private String logo;
	private String parms;
	/**
	 * Shared by every launch in this class and overwritten each time, so it holds only the most
	 * recent intent.
	 */
	private Intent intent;
	/**
	 * Shown before in-place loads and reloads and dismissed only in onPageFinished; because it is
	 * cancelable, the user can also close it.
	 */
	private ProgressDialog progress;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String userAgent;
		String appName;
		int versionCode;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;

		// An intent carrying QuitApp=true ends the activity before any view or WebView is set up.
		if (getIntent().getBooleanExtra("QuitApp", false)) {
			finish();
			return;
		}

		if (progress == null) {
			progress = new ProgressDialog(context);
			progress.setTitle(getString(R.string.text_loading));
			progress.setMessage(getString(R.string.text_please_wait));
			progress.setCancelable(true);
			progress.setIndeterminate(true);
		}

		// -----------------------------------------------------------------------------
		// define a web chrome client to direct java alert to native alert
		// -----------------------------------------------------------------------------
		WebChromeClient mChromeClient = new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// show msgbox here...
				Utilities.msgbox(context, message, true);
				// Returning true tells the WebView the alert was handled, so it shows no dialog of
				// its own.
				return true;
			}
		};

		// -----------------------------------------------------------------------------
		// define a web client to intercept embedded urls and open in new activity
		// so we can have a back button
		// -----------------------------------------------------------------------------
		WebViewClient mWebClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri;

				uri = Uri.parse(url);
				// With no network nothing loads; the method still returns true, so the WebView
				// does not follow the link on its own either.
				if (!Utilities.isNetworkAvailable(context)) {
					Utilities.msgbox(context, getString(R.string.text_network_error));
				}
				else {
					if (url.startsWith("about:")) {
						// ignore about blank
					}
					else {
						// These links stay in this WebView; the loading dialog shown here is
						// closed again by onPageFinished.
						if (url.startsWith(getString(R.string.url_home)) || (url.startsWith("javascript:"))
								|| (url.matches(getString(R.string.regex_googleSearchURL)))) {
							// internal link - show loading over the screen
							if (progress != null) {
								progress.show();
							}
							view.loadUrl(url);
						}
						// if the phone number link was clicked, just let it dial out
						else if (url.startsWith("tel:")) {
							try {
								intent = new Intent(Intent.ACTION_DIAL, uri);
								startActivity(intent);
							} catch (ActivityNotFoundException ex) {
								Utilities.msgbox(context, "URL: " + url, true, getString(R.string.text_no_action));
							}
						}
						else if (url.startsWith("cmd:")) {
							try {
								commandUri = null;
								// cmd:scan is read as cmd://scan, so that its command is the host
								commandUri = Uri.parse(url.replaceFirst("^cmd:(?!//)", "cmd://"));
								// hardcoded commands with actions we can handle
								switch (commandUri.getHost()) {
									// A cmd: link with no host makes getHost() return null, and
									// switching on a null String throws, which lands in the catch
									// below; unknown hosts fall through with no action.
									case "scan":
										scanNow();
										break;
									case "getpic":
										// For example, cmd:getpic?code=7&logo=1 gives code "7",
										// logo "1" and parms null, because an absent parameter
										// reads as null; openImageIntent then starts the chooser,
										// and the picked image is uploaded later from
										// onActivityResult with these values.
										code = commandUri.getQueryParameter("code");
										logo = commandUri.getQueryParameter("logo");
										parms = commandUri.getQueryParameter("parms");
										openImageIntent();
										break;
									case "getprod":
										code = commandUri.getQueryParameter("code");
										break;
								}
							} catch (Exception ex) {
								if (commandUri != null) {
									Utilities.msgbox(context, "URI: " + commandUri.toString(), true, getString(R.string.text_no_action));
								}
								else {
									Utilities.msgbox(context, "URL: " + url, true, getString(R.string.text_no_action));
								}
							}
						}
						// this is not an url I can handle, let action view take care of it
						else {
							try {
								intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
							} catch (ActivityNotFoundException ex) {
								Utilities.msgbox(context, "URL: " + url, true, getString(R.string.text_no_action));
							}
						}
					}
				}
				// Always true, so the WebView never loads a tapped link by itself; every in-place
				// load above is an explicit loadUrl.
				return true;
			}

			@Override
			public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
				Utilities.msgbox(context, description, true, getString(R.string.text_network_error));
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				boolean homePage;
				boolean productPage;

				// The remote menu URL and any file: page count as home; clearing history there
				// stops the back key from returning to pages before the menu.
				homePage = (url.equals(getString(R.string.url_menu)) || (url.startsWith("file:")));
				productPage = (url.matches(getString(R.string.regex_product_url)));
				if (homePage) {
					myWebView.clearHistory();
				}
				// myMenu stays null until onCreateOptionsMenu has run, so a page that finishes
				// earlier throws here; the empty catch skips the menu update but still lets the
				// dialog be dismissed. Home is hidden on home pages, and share is shown only on
				// pages matching regex_product_url.
				try {
					MenuItem item = myMenu.findItem(R.id.action_home);
					item.setVisible(!homePage);
					item = myMenu.findItem(R.id.action_share);
					item.setVisible(productPage);
				}
				catch (Exception ignored) {
				}
				if (progress != null) {
					progress.dismiss();
				}
			}
		};

		myWebView = (WebView) findViewById(R.id.webViewMain);
		myWebView.setBackgroundColor(Color.BLACK);
		myWebView.setWebViewClient(mWebClient);
		myWebView.setWebChromeClient(mChromeClient);

		final WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		appName = getString(R.string.app_name);
		userAgent = myWebView.getSettings().getUserAgentString();
		versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			msg = "onCreate getPackage: " + e.toString();
			Log.e("Main", msg);
			Utilities.msgbox(context, msg);
		}
		// Appends the app name and version code to the stock agent, giving for example "...
		// (<app_name> 42)"; if the package lookup failed, the version reads 0.
		myWebView.getSettings().setUserAgentString(userAgent + " (" + appName + " " + Integer.toString(versionCode) + ")");

		// find out our intent to determine what to do
		intent = getIntent();
		// Only view links whose host equals domain_mobile are handed to Utilities.openURL. A URI
		// with no data or no host throws and is reported, and the load below runs either way.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// see if we were clicked from outside the app and find url
			try {
				Uri url = intent.getData();
				// only if the host is MOBILE
				if (url.getHost().equals(getString(R.string.domain_mobile))) {
					// pass it to the Utilities class to open
					Utilities.openURL(context, intent.getData().toString());
				}
			}
			catch (Exception ex) {
				msg = "onCreate getIntent: " + ex.toString();
				Log.e("Main", msg);
				Utilities.msgbox(context, msg);
			}
		}
		// A null bundle means a fresh start: the URL extra is loaded only when isWebUrl accepts
		// it, otherwise the bundled menu.html asset. A recreated activity restores its saved pages
		// instead.
		if (savedInstanceState == null) {
			// if a url was passed in the intent, load it - otherwise load the menu
			try {
				String startURL = getIntent().getStringExtra("URL");
				if (startURL != null && !startURL.equals("") && isWebUrl(startURL)) {
					if (progress != null) {
						progress.show();
					}
					myWebView.loadUrl(startURL);
				} else {
					myWebView.loadUrl("file:///android_asset/menu.html");
				}
			} catch (Exception e) {
				msg = "onCreate savedInstanceState: " + e.toString();
				Log.e("Main", msg);
				Utilities.msgbox(context, msg);
			}
		}
		else {
			myWebView.restoreState(savedInstanceState);
		}

		// Runs on every creation that gets this far, not only the first; its checks decide what it
		// actually does.
		firstRun();
	}

	/**
	 * Set when the options menu is inflated and read by onPageFinished to toggle the home and
	 * share items.
	 */
	private Menu myMenu;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		myMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean status = true;
		int id = item.getItemId();

		// Handled items leave status true; any other item goes to the superclass, whose answer is
		// returned.
		switch (id) {
			case R.id.action_settings:
				try {
					intent = new Intent(this, SettingsActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					msg = "onOptionsItemSelected: " + e.toString();
					Log.e("Main", msg);
					Utilities.msgbox(context, msg);
				}
				break;
			case R.id.action_home:
				// Loads the remote menu URL, and its onPageFinished then clears the history.
				myWebView.loadUrl(getString(R.string.url_menu));
				break;
			case R.id.action_share:
				// share the url of the current page
				intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, myWebView.getUrl());
				intent.setType("text/plain");
				startActivity(Intent.createChooser(intent, getResources().getText(R.string.action_share)));
				break;
			case R.id.action_scan:
				scanNow();
				break;
			case R.id.action_search:
				// run javascript search function
				myWebView.loadUrl("javascript:appSearch()");
				break;
			case R.id.action_reload:
				myWebView.loadUrl("javascript:window.location.reload(true)");
				break;
			case R.id.action_about:
				try {
					intent = new Intent(this, AboutActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					msg = "onOptionsItemSelected: " + e.toString();
					Log.e("Main", msg);
					Utilities.msgbox(context, msg);
				}
				break;
			default:
				status = super.onOptionsItemSelected(item);
		}
		return status;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final WebBackForwardList history;
		int idx;

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// goBackOrForward accepts negative numbers - so this is a way
					// to find the first page in history I did not just load.
					history = myWebView.copyBackForwardList();
					// Example: with history [menu, A, B, B] at index 3 showing B, offset -1 points
					// at B, the same as the current URL, so idx becomes -2, which points at A, and
					// the WebView goes back two steps. about:blank entries are skipped in the same
					// way. If no earlier, different page exists, the activity finishes.
					idx = -1;
					// A local name that hides the msg field; it holds the URL currently shown.
					String msg = myWebView.getUrl();
					while (myWebView.canGoBackOrForward(idx) &&
							((history.getItemAtIndex(history.getCurrentIndex() + idx).getUrl().equals(msg)) ||
							(history.getItemAtIndex(history.getCurrentIndex() + idx).getUrl().equals("about:blank")))) {
						idx--;
					}
					if (myWebView.canGoBackOrForward(idx)) {
						myWebView.goBackOrForward(idx);
					} else {
						finish();
					}
					// Returning true consumes the back key, so the default handling does not also
					// act on it.
					return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private void uploadImage (Uri myImageUri) {
		try {
			// upload the image to the website
			Intent myIntent = new Intent(context, ImageUpload.class);
			myIntent.putExtra("image", myImageUri.toString());
			myIntent.putExtra("code", code);
			myIntent.putExtra("logo", logo);
			myIntent.putExtra("parms", parms);
			// ImageUpload's answer returns through onActivityResult under REQUEST_IMAGE_UPLOAD. A
			// null image URI throws on toString and is reported as an upload error.
			startActivityForResult(myIntent, Utilities.REQUEST_IMAGE_UPLOAD);
		} catch (Exception e) {
			Log.e("Main", "uploadImage: " + e.toString());
			Utilities.msgbox(context, getString(R.string.text_image_upload_error));
		}

	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		IntentResult scanResult;
		String scanid = null;
		String scanType = null;
		String url;
		// Step marker set before each stage of scan handling, so the error text ends with, for
		// example, "(E5)" when URL encoding failed.
		int stp;

		switch (requestCode) {
			case IntentIntegrator.REQUEST_CODE:
				// result from ZXing scan
				if (resultCode == RESULT_OK) {
					scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
					stp = 1;
					try {
						scanid = scanResult.getContents();
						scanType = scanResult.getFormatName();
						byte[] rawBytes = scanResult.getRawBytes();
						String errorCorrectionLevel = scanResult.getErrorCorrectionLevel();
						Log.i("ZXing", "scanned: " + scanid + " scanType: " + scanType);
						// look up site to use to lookup barcode/QR code
						stp = 2;
						boolean isProduct = scanType.matches(context.getString(R.string.regex_product_scanTypes));
						// Looks up the template for this format under a key such as "url_QR_CODE".
						// "~~~" marks a missing key, and in that case the url_scan_other resource
						// is used and saved under "other".
						url = getStringSetting("url_" + scanType, "~~~");
						String saveType = scanType;
						stp = 3;
						if (url.equals("~~~")) {
							// lookup failed, so use default scan URL
							saveType = "other";
							url = context.getString(R.string.url_scan_other);
						}
						stp = 4;
						// A template with no http or https scheme is replaced: silently when
						// blank, after a warning otherwise. Formats matching
						// regex_product_scanTypes get url_scan and all others get url_scan_other.
						// The replacement is saved under saveType so later scans use it; a failed
						// save is only logged.
						if (!url.startsWith("http://") && !url.startsWith("https://")) {
							if (!url.equals("")) {
								// it's not an empty string or a url so show a warning
								Utilities.msgbox(context, context.getString(R.string.text_invalid_url) + "\n\nURL: " + url, true, context.getString(R.string.title_invalid_url));
							}
							// save the next lookup to a URL that is valid for this type of barcode
							if (isProduct) {
								url = context.getString(R.string.url_scan);
							} else {
								url = context.getString(R.string.url_scan_other);
							}
							try {
								// next time just use that URL
								putStringSetting("url_" + saveType, url);
							} catch (Exception ex) {
								msg = "updating bad url (" + scanid + ")" + "\ntype (" + scanType + ")" + "\n" + ex.toString();
								Log.e("Main", msg);
							}
						}
						// URL encode the fields going to the server
						stp = 5;
						// Fills the placeholders: the template "...?c={scan}&t={type}" with "12
						// 34" scanned as EAN_13 becomes "...?c=12+34&t=EAN_13". {extra} gets the
						// raw bytes in Base64, URL-encoded, or empty when there are none;
						// {correctionLevel} gets the level unencoded, or empty.
						String urlFull = url
								.replace("{scan}", URLEncoder.encode(scanid, "UTF-8"))
								.replace("{type}", URLEncoder.encode(scanType, "UTF-8"))
								.replace("{extra}", (rawBytes == null ? "" : URLEncoder.encode(Base64.encodeToString(rawBytes, Base64.DEFAULT), "UTF-8")))
								.replace("{correctionLevel}", (errorCorrectionLevel == null ? "" : errorCorrectionLevel));
						stp = 6;
						if (Utilities.isNetworkAvailable(context)) {
							// The test uses the template, not the filled URL: home-site templates
							// load in this WebView, and all others open elsewhere through
							// ACTION_VIEW.
							if (url.startsWith(context.getString(R.string.url_home))) {
								myWebView.loadUrl(urlFull);
							} else {
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlFull));
								startActivity(intent);
							}
						} else {
							Utilities.msgbox(context, scanid, true, scanType + " - " + "Network Unavailable");
						}
					} catch (Exception ex) {
						msg = "scanned (" + scanid + ")" + "\ntype (" + scanType + ")" + "\n" + ex.toString() + " (E" + Integer.toString(stp) + ")";
						Log.e("Main", msg);
						Utilities.msgbox(context, msg, true, context.getString(R.string.title_scan_error));
					}
				} else if (resultCode == RESULT_CANCELED) {
					// handle cancel
					Log.i("ZXing", "Cancelled");
				}
				break;
			case Utilities.REQUEST_GET_IMAGE:
				if (resultCode == RESULT_OK) {
					try {
						// A null data intent becomes the marker "data is null" so that one chain
						// of string tests covers it; a non-null intent with a null action counts
						// as a content pick, and its URI is uploaded.
						String action = (data == null ? "data is null" : data.getAction());
						if (action == null) {
							uploadImage(data.getData());
						}
						else if (action.equals("inline-data")) {
							// camera returned the image inline
							if (data.getData() == null) {
								// The inline camera bitmap is written as a JPEG at quality 90 to
								// temp/camera.jpg, with the stream closed even if compress throws,
								// and the upload is then sent from that file.
								Bitmap bits = (Bitmap) data.getExtras().get("data");
								FileOutputStream out = new FileOutputStream(Utilities.getPath("temp", "camera.jpg"));
								try {
									bits.compress(Bitmap.CompressFormat.JPEG, 90, out);
								} finally {
									out.close();
								}
								if (new File(Utilities.getPath("temp", "camera.jpg")).exists()) {
									uploadImage(Utilities.getPathUri("temp", "camera.jpg"));
								}
								else {
									// give the file a moment to appear, then try again
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										public void run() {
											if (new File(Utilities.getPath("temp", "camera.jpg")).exists()) {
												uploadImage(Utilities.getPathUri("temp", "camera.jpg"));
											} else {
												Utilities.msgbox(context, context.getString(R.string.text_no_camera_image), true, getString(R.string.text_image_error));
											}
										}
									}, 250);
								}
							}
							else {
								uploadImage(data.getData());
							}
						}
						else if (action.equals("data is null")) {
							// no data returned, use the camera output file
							uploadImage(Utilities.getPathUri("temp", "camera.jpg"));
						}
						else {
							// Any other action is only shown to the user, not uploaded.
							Utilities.msgbox(context, action);
						}
					}
					catch (Exception e) {
						Log.e("Web", "onActivityResult: " + e.toString());
						Utilities.msgbox(context, e.toString(), true, getString(R.string.text_image_error));
					}
				}
				break;
			case Utilities.REQUEST_IMAGE_UPLOAD:
				if (resultCode == RESULT_OK) {
					// handle OK
					try {
						// Only the reply "ok" shows the dialog and reloads the page; missing
						// extras or a missing reply throw, and the exception text is shown.
						Bundle res = data.getExtras();
						String reply = res.getString("reply");
						if (reply.equals("ok")) {
							if (progress != null) {
								progress.show();
							}
							myWebView.reload();
						}
					}
					catch (Exception e) {
						Utilities.msgbox(this, e.toString(), true);
					}
				}
				break;
		}
	}

	protected void firstRun() {
		PackageInfo pInfo;

		// this is the initial start up - clean up old/unused files

		// -----------------------------------------------------------------------------
		// delete web view sqlite data bases which are not used
		// -----------------------------------------------------------------------------
		try {
			// Removes the two named WebView databases if they exist; a missing database is simply
			// not deleted.
			context.deleteDatabase("webview.db");
			context.deleteDatabase("webviewCache.db");

			// get version build info and show about box if it changed
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The version is kept in the private "app" preferences, apart from the default
			// preferences that hold scan URLs. On first install the stored value is "", so it
			// differs: the new version name is committed and AboutActivity opens. Later starts
			// with the same version skip this block.
			if (!pInfo.versionName.equals(getSharedPreferences("app", MODE_PRIVATE).getString("version", ""))) {
				getSharedPreferences("app", MODE_PRIVATE).edit().putString("version", pInfo.versionName).commit();
				try {
					intent = new Intent(this, AboutActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					msg = "firstRun: " + e.toString();
					Log.e("Main", msg);
					Utilities.msgbox(this, msg);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Only a failed package lookup is caught here; the text comes from the
			// text_name_not_found resource.
			Utilities.msgbox(this, getString(R.string.text_name_not_found), true);
		}

	}

	private void openImageIntent() {
		final Uri outPath;

		// Determine path of camera image to save.
		outPath = Utilities.getPathUri("temp", "camera.jpg");

		// Camera.
		final List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = getPackageManager();
		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
		// Builds one explicit intent for each activity that answers ACTION_IMAGE_CAPTURE, each
		// tied to its component and told to write to temp/camera.jpg. With no camera apps the list
		// stays empty and only the gallery is offered.
		for (ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outPath);
			cameraIntents.add(intent);
		}
		// Filesystem.
		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		// Chooser of filesystem options.
		final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
		// The result arrives as REQUEST_GET_IMAGE, and uploadImage then reads the code, logo and
		// parms fields that were set before this call.
		startActivityForResult(chooserIntent, Utilities.REQUEST_GET_IMAGE);
	}

	@Override
	protected void onSaveInstanceState (Bundle savedInstanceState) {
		try {
			super.onSaveInstanceState(savedInstanceState);
			// Saves the WebView pages and the getpic values, so an upload result that arrives
			// after the activity was recreated still has them.
			myWebView.saveState(savedInstanceState);
			savedInstanceState.putString("code", code);
			savedInstanceState.putString("logo", logo);
			savedInstanceState.putString("parms", parms);
		}
		catch (Exception e) {
			msg = "onSaveInstanceState: " + e.toString();
			Log.e("Main", msg);
			Utilities.msgbox(context, msg);
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
			// onCreate has already restored the WebView from this bundle when it was non-null;
			// here the getpic values are read back as well.
			myWebView.restoreState(savedInstanceState);
			code = savedInstanceState.getString("code");
			logo = savedInstanceState.getString("logo");
			parms = savedInstanceState.getString("parms");
		}
		catch (Exception e) {
			msg = "onRestoreInstanceState: " + e.toString();
			Log.e("Main", msg);
			Utilities.msgbox(context, msg);
		}
	}

	private static boolean isWebUrl(String url) {
		String scheme = Uri.parse(url).getScheme();
		return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
	}

	private void scanNow() {
		// scan a barcode
		IntentIntegrator scanIntegrator = new IntentIntegrator(this);
		// Accepts every barcode format; the result comes back to onActivityResult under
		// IntentIntegrator.REQUEST_CODE.
		scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
		scanIntegrator.autoWide();
		scanIntegrator.initiateScan();
	}

	public String getStringSetting (final String key, final String def) {
		SharedPreferences settings;

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Reads from the default shared preferences and returns def when the key is absent, which
		// lets the scan code use "~~~" as its not-found marker.
		return settings.getString(key, def);
	}

	public void putStringSetting (final String key, final String val) {
		SharedPreferences settings;

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// commit writes synchronously before returning, so the next scan already sees the saved
		// template.
		settings.edit().putString(key, val).commit();
	}
}
