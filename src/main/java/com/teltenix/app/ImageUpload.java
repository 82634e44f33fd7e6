/*
 * Shows a preview of the image named in the launching intent, lets the user rotate it in 90-degree
 * steps, and posts it as a Base64 JPEG together with the intent's "parms" string to a server
 * script. onCreate reads the extras and loads the preview into imageView. rotate replaces that
 * view's bitmap, and the Upload task later reads the same bitmap, so every rotation is carried
 * into the upload. Server replies go through alert, which maps the keywords "ok", "error" and
 * "review" to localized text. A 200 status ends the activity through finishWithResult.
 */
package com.teltenix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ImageUpload extends Activity {
	/**
	 * Running rotation in degrees, kept in the range 0 to 359 by rotate; it only feeds the toast,
	 * since the bitmap itself is rotated step by step.
	 */
	private float angle;
	public String code, logo, parms;
	public String imageUri;
	public ImageView imageView;
	private Context context;
	private AQuery aq;
	
	private String title;
	
	private String msg;
	/**
	 * Static so the Runnable posted by alert can read the message and wait flag when it later runs
	 * on the UI thread.
	 */
	public static String alertMessage;
	public static boolean alertWait= false;			
		
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The temporary camera file is removed every time this activity is destroyed, if its path
		// resolves.
		String tempPath = Utilities.getPath("temp", "camera.jpg");
		if (tempPath != null) {
			File imageTemp = new File(tempPath);
			if (imageTemp.exists()) imageTemp.delete();
		}
		
		// Cache cleanup runs only when this activity is the root of its task.
		if (isTaskRoot()) {
			AQUtility.cleanCacheAsync(this); 
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_upload);

		findViewById(R.id.buttonUpload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});
		
		findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageUpload.this.finish();
			}
		});
		
		findViewById(R.id.buttonRotateLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotate(-90, true);
			}
		});
		
		findViewById(R.id.buttonRotateRight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotate(90, true);
			}
		});		
		
        context= this;    
        aq= new AQuery(this);	
          
		imageUri= getIntent().getStringExtra("image");		
        code= getIntent().getStringExtra("code");
        logo= getIntent().getStringExtra("logo");
        parms= getIntent().getStringExtra("parms");
        // The title falls back to logo when code is null.
        title= (code == null ? logo : code);
        
        // If the image, parms or title is missing or empty, the error is shown with the raw extras
        // and the activity closes without loading anything.
        if (imageUri == null || imageUri.equals("") || parms == null || parms.equals("") || title == null || title.equals("")) {
            alert(getString(R.string.text_image_error)+"\nc:"+code+"\nl:"+logo+"\np:"+parms, true);
            finish();
        } else {        
	        try {
		        angle= 0;
		        aq.id(R.id.textTitle).text(title);		
				aq.id(R.id.imagePreview);
				imageView= aq.getImageView();
				
				// The media URI is turned into a file path and loaded at a target width of 600,
				// and that loaded bitmap is what gets rotated and uploaded.
				aq.image(new File(Utilities.convertMediaUriToPath(context,imageUri)), 600);				
	        } catch (Exception e) {
	            alert(e.toString(), true);
	        	finish();
	        }	
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { return true; }

	
	// fazer upload utilizando thread
	private class Upload extends AsyncTask<Void, Void, Void> {
		private String msg;
		private ProgressDialog progress;
		
		protected void onPreExecute() { 
		try {
			progress = new ProgressDialog(ImageUpload.this);
			progress.setTitle(getString(R.string.text_sending));
			progress.setMessage(getString(R.string.text_please_wait));
			progress.setCancelable(false);
			progress.setIndeterminate(true);
			progress.show();
		
		} catch (Exception e) {
			// Nulling progress lets doInBackground skip the dismiss calls when the dialog could
			// not be shown.
			progress= null;
			alert(e.toString());
		}
		}	
		
		@Override
		protected Void doInBackground(Void... params) {
			HttpResponse response= null;
			String reply= "";
			
	        try {
	        	HttpClient httpClient = new DefaultHttpClient();
	            HttpPost postRequest  = new HttpPost(getString(R.string.url_appTools)+"image.php");
	
	        	// The bitmap currently displayed is sent, which is why rotations made before
	        	// pressing upload are included; the cast requires a BitmapDrawable.
	        	Bitmap bm = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
	        	
	        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        	bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	        	String bs64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	        	
	        	// prepara parâmetros
	        	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        	nameValuePairs.add(new BasicNameValuePair("image", bs64));
	        	nameValuePairs.add(new BasicNameValuePair("parms", parms));
	        	// Both values go as URL-encoded form fields, so the Base64 text is further
	        	// percent-encoded in the body.
	        	postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
	        	// faz o envio
	        	response= httpClient.execute(postRequest);
	            HttpEntity httpEntity = response.getEntity();
	        	reply= EntityUtils.toString(httpEntity);
	        	// The raw reply is shown to the user whatever the HTTP status turns out to be.
	        	alert(reply);
	           
	        } catch (Exception e) {
	        	msg= "doInBackground: "+e.toString();
	        	Log.e("Upload", msg);
	        	Utilities.msgbox(ImageUpload.this.context, msg);
	           	// On any send failure the dialog is closed and the task ends, leaving the activity
	           	// open.
	           	if (progress != null) progress.dismiss();
	            return null;
	        }
	        
	    	if (progress != null) progress.dismiss();
			
			// verifica se houve erro
			try {
				if (response != null) {				
					int code= response.getStatusLine().getStatusCode();
					// Only a 200 status closes the activity with a result; any other status keeps
					// the screen open after the reply alert.
					if (code == 200) finishWithResult(reply);
				}
			} catch (Exception e) {
	        	msg= "upload finished: "+e.toString();
	        	Log.e("Upload", msg);
	        	Utilities.msgbox(ImageUpload.this.context, msg);
			}
			
			return null;
		}			
	}	

// mostra alerta
    public void alert(String msg) { alert(msg, false); }
    public void alert(String msg, boolean wait) { 
        alertMessage= msg.trim();
        alertWait= wait;
        
		// Exact server keywords are swapped for localized messages; any other reply is shown as
		// received.
		if (alertMessage.equals("ok")) alertMessage= getString(R.string.text_upload_reply_ok);
		if (alertMessage.equals("error")) alertMessage= getString(R.string.text_upload_reply_error);
		if (alertMessage.equals("review")) alertMessage= getString(R.string.text_upload_reply_review);
        
        // Long replies are cut to their first 300 characters so the message box stays readable.
        if (alertMessage.length() > 300) alertMessage= alertMessage.substring(0, 300);
        
        Runnable run= new Runnable() { public void run() { Utilities.msgbox(ImageUpload.this, alertMessage, alertWait); } };
        // Posting to the UI thread is required because alert is also called from doInBackground.
        runOnUiThread(run);         
    }
    
    public void finishWithResult(String msg) {
    	// The launching intent is reused as the result, so the caller gets back its own extras
    	// plus "reply".
    	Intent result= getIntent();
    	
    	result.putExtra("reply", msg.trim());
    	// A reply of "error" gives RESULT_CANCELED; anything else, such as "ok" or "review", gives
    	// RESULT_OK.
    	if (msg.trim().equals("error")) setResult(RESULT_CANCELED, result); else setResult(RESULT_OK, result);
    	
        finish();
    }

	public void upload() {
        try {
            new Upload().execute();
        } catch (Exception e) { 
        	alert(e.toString(), true); 
        }                   
	}
	
	public void rotate(float increment) { rotate(increment, false); }
	
	public void rotate(float increment, boolean alert) {
		try {
			// Wrapping keeps the angle in range: from 0 a left turn gives -90, then 270; from 270
			// a right turn gives 360, then 0.
			angle += increment;
			if (angle < 0) angle += 360;
			if (angle >= 360) angle -= 360;

			Bitmap source = ((BitmapDrawable)imageView.getDrawable()).getBitmap();

			Matrix matrix = new Matrix();
			matrix.reset();
			// The matrix uses the increment, not the total angle, because the source is the
			// already rotated bitmap.
			matrix.postRotate(increment);

			int w = source.getWidth();
			int h = source.getHeight();
			Bitmap transformed = Bitmap.createBitmap(source, 0, 0, w, h, matrix, false);
			imageView.setImageBitmap(transformed);
			
	        // Shows the total angle rounded, for example "270°", as a short toast.
	        if (alert) Utilities.msgbox(this, Math.round(angle)+"°", Toast.LENGTH_SHORT);
		} catch (Exception e) {
			Utilities.msgbox(this, e.toString(), true, getString(R.string.text_image_error));
		} 
	}		
}
