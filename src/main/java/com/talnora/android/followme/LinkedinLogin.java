/*
 * Runs a LinkedIn login in a web view whose URL is built from the server URL, the app abbreviation
 * and the stored FMID. Caching, history and saved form data are cleared or disabled before
 * loading. A progress dialog covers each page load. When navigation reaches a URL ending in
 * "sync", a sync starts with this activity as delegate, and syncDone finishes it with RESULT_OK.
 * Cancelling the dialog finishes with RESULT_CANCELED.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LinkedinLogin extends HTMLView implements SyncEngine.Delegate {

	public void onCreate(Bundle savedInstanceState) {
		android.webkit.CookieManager.getInstance().setAcceptCookie(true);
		super.onCreate(savedInstanceState);

		actionBar.hide();

		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);

		String loginUrl = SyncEngine.getServerUrl(this)+"/"+SyncEngine.abbreviation(this)+"/linkedin/login/"+prefs.getString("FMID", "");

		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setAppCacheEnabled(false);
		webView.clearHistory();
		webView.clearCache(true);
		webView.clearFormData();
		
    	webView.getSettings().setSavePassword(false);
    	webView.getSettings().setSaveFormData(false);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the web view from loading the "sync" URL; the activity
				// starts the sync itself instead.
				if (url.trim().endsWith("sync")) {
					dismissDialog();
					SyncEngine.sync(LinkedinLogin.this, LinkedinLogin.this, true);
					return true;
				}
				
				return false;
			}
			
			@Override 
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				try {
					setupProgressDialog();
				} catch (WindowManager.BadTokenException e) {
					e.printStackTrace();
				}
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				dismissDialog();
			}
		});

		webView.loadUrl(loginUrl);
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		return super.shouldOverrideUrlLoading(view, url);
	}

    private void setupProgressDialog() {
    	// Closes any earlier dialog first so page loads never stack dialogs.
    	dismissDialog();
    	
		progressDialog = ProgressDialog.show(LinkedinLogin.this, SyncEngine.localizeString(LinkedinLogin.this, "Loading..."), null, true);
		progressDialog.setCancelable(true); 
	    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}); 	
    }
    
	public void syncDone() {
		setResult(RESULT_OK);
		finish();
	}
	
	private void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			// Clearing the field stops a later call from dismissing the same dialog twice.
			progressDialog = null;
		}
	}
}
