/*
 * Uploads one picture, named by the launching intent's EXTRA_STREAM uri, to the server as a
 * multipart POST, then reports the outcome and closes. onCreate reads the image twice: first its
 * bounds only, to pick a power-of-two downsampling ratio, then the pixels at that ratio, with
 * optional rotation. A background thread compresses the bitmap to JPEG, builds the request body
 * and sends it. The thread hands off to the main thread through mHandler and mUpdateResults, which
 * shows a toast unless silent, sets the activity result and finishes.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.test_show.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadPicture extends Activity {
	
	/**
	 * Intent extra key for the optional caption text, sent as its own form field.
	 */
	public static final String CAPTION_STRING = "caption";
	/**
	 * Written by the upload thread, then read by mUpdateResults after it is posted; false unless
	 * the server answered HTTP 200.
	 */
	boolean success;
	final Handler mHandler = new Handler();
	/**
	 * Runs on the main thread once the upload ends; RESULT_OK on success and RESULT_CANCELED
	 * otherwise let the caller tell the two apart even when silent suppresses the toast.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			Toast t = null;
			if (!silent) {
				t = success ? Toast.makeText(UploadPicture.this, SyncEngine.localizeString(UploadPicture.this, "Your picture has been uploaded."), Toast.LENGTH_LONG) 
							: Toast.makeText(UploadPicture.this, SyncEngine.localizeString(UploadPicture.this, "There was an error uploading this picture. Please try again later."), Toast.LENGTH_LONG);
				t.show();
			}
			
			setResult(success ? RESULT_OK : RESULT_CANCELED);
			finish();
		}
	};
	/**
	 * Decoded and possibly rotated on the main thread in onCreate, then compressed by the upload
	 * thread.
	 */
	Bitmap uploadingBitmap;
	private boolean silent;
	private boolean rotate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_picture);
		
		Bundle bundle = getIntent().getExtras();
		Uri uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
		final String caption = bundle.getString(CAPTION_STRING);
		// "silent" defaults to false and "rotate" to true when the extras lack them.
		this.silent = bundle.getBoolean("silent", false);
		this.rotate = bundle.getBoolean("rotate", true);
		
		InputStream is;
		int imageRatio = 1; // no downsampling unless the image is larger than 500px
		try {
			System.out.println("Asking for bitmap");
			// First pass: inJustDecodeBounds fills outWidth and outHeight without allocating
			// pixels.
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decode image size only
		    options.inJustDecodeBounds = true;
			is = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
			if (options.outHeight > 500 || options.outWidth > 500) {
			    // Yields 2 raised to ceil(log2(longer side / 500)), so the longer side ends at 500
			    // or less; 1200px gives 2.4, ceil of 1.26 is 2, ratio 4, 300px; 501px gives ratio
			    // 2, 250px.
			    imageRatio = (int) Math.pow(2, (int) Math.ceil(Math.log(500 / (double) Math.max(options.outHeight,  options.outWidth)) / Math.log(0.5)));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			finish();
			showPictureTooLargeToast(this);
			return;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			showPictureTooLargeToast(this);
			return;
        }
		
		
		try {
			// The bounds pass consumed the stream, so it is closed and reopened before the real
			// decode.
			is.close();
			is = getContentResolver().openInputStream(uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (imageRatio > 1) {
				options.inSampleSize = imageRatio;
			}
			uploadingBitmap = BitmapFactory.decodeStream(is, null, options);
			
			if (rotate) {
				// Use autoRotateBitmap instead of default bitmap
				try {
					Bitmap uploadingBitmapRotated = Image.autoRotateBitmap(this, uploadingBitmap, uri);
					// A null result keeps the unrotated bitmap, as does any exception.
					if (uploadingBitmapRotated != null) {
						uploadingBitmap = uploadingBitmapRotated;
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			
			new Thread(new Runnable() {
				public void run() {
					success = false;
					try {
						System.out.println("Got bitmap");
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						System.out.println("Compressing");
						uploadingBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
						byte[] pictureData = baos.toByteArray();

						baos.close();
						
						baos = new ByteArrayOutputStream();
						// The boundary string separates the form parts and must match the one in
						// the Content-Type header below.
						String boundary = "AaB03xNAbAbAnAbAnsldkANbglkn$$";
						// The caption part is written only when the extra was given; its text uses
						// the platform default charset, unlike the UTF-8 headers.
						if (caption != null) {
							baos.write(("--" + boundary + "\r\n").getBytes("UTF8"));
							baos.write("Content-Disposition: form-data; name=\"caption\"\r\n\r\n".getBytes("UTF8"));
							baos.write(caption.getBytes());
							baos.write("\r\n".getBytes());
						}
						
						baos.write(("--" + boundary + "\r\n").getBytes("UTF8"));
						baos.write("Content-Disposition: form-data; name=\"image\"; filename=\"image.jpg\"\r\n".getBytes("UTF8"));
						baos.write("Content-Type: image/jpeg\r\n\r\n".getBytes("UTF8"));
						baos.write(pictureData);
						
						// The closing delimiter adds a trailing "--" after the boundary to end the
						// multipart body.
						baos.write(("\r\n--" + boundary + "--\r\n\r\n").getBytes("UTF8"));
						
						byte[] postData = baos.toByteArray();
						
				        Log.d("SyncEngine", "Creating client");
				        
				        // Built as server url, "/", abbreviation, "/pictures/upload?fmid=" and the
				        // fmid, all taken from SyncEngine.
				        URL url = new URL(SyncEngine.getServerUrl(UploadPicture.this) + 
				        		 "/" + SyncEngine.abbreviation(UploadPicture.this) + "/pictures/upload?fmid=" + SyncEngine.getFmid(UploadPicture.this));
				        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				        // 10 seconds to connect but 240 seconds to read, leaving room for a slow
				        // server response after a large body.
				        connection.setConnectTimeout(10000);
				        connection.setReadTimeout(240000);
				        connection.setRequestMethod("POST");
				        connection.setDoOutput(true);
				        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				        
				        Log.d("SyncEngine", "Encoding data");
				        OutputStream output = connection.getOutputStream();
				        output.write(postData);
				        output.close();
				        
				        Log.d("SyncEngine", "Executing");
				        connection.connect();
				        // Any status other than 200, including other 2xx codes, counts as failure.
				        success = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					// Posted whether the upload succeeded or threw, so the activity always
					// finishes.
					mHandler.post(mUpdateResults);
				}
			}).start();
		}
		catch(Exception e) {
			e.printStackTrace();
			finish();
			showPictureTooLargeToast(this);
			return;
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			showPictureTooLargeToast(this);
		}
    }
	
	/**
	 * Static so other screens can show the same localized failure message with any Context.
	 */
	public static void showPictureTooLargeToast(Context context) {
		Toast.makeText(
			context, 
			SyncEngine.localizeString(context, "Upload failed. Image may be too large"), 
			Toast.LENGTH_SHORT
		).show();
	}
}
