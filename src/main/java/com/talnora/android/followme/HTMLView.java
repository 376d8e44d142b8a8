/*
 * Shows web content in a WebView, either raw HTML passed as the "html" extra or a page named by
 * the "url" and "title" extras. The inner client sends each link tap, through either callback
 * signature, to handleOverride, which asks the activity's shouldOverrideUrlLoading. That method
 * handles check-in callbacks, app-scheme links, mailto links and other links itself, and lets only
 * file: URLs load in place. A static progress dialog is shown when a page starts and dismissed
 * when it finishes or fails. The scroll offset saved in onPause is restored after each page
 * finishes.
 */
package com.talnora.android.followme;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import com.talnora.android.followme.test_show.R;

public class HTMLView extends TimedDualPaneActivity {

	/**
	 * Static, so one dialog reference is shared by every instance of this activity.
	 */
	protected static ProgressDialog progressDialog;
	protected WebView webView;
	protected int scrollPosition;
	private int imgCounter;
	private boolean sessionVerification;
	private String eventId;
	/**
	 * Set once a page has finished or failed to load.
	 */
	protected boolean fullyLoaded = false;
	
	protected boolean shouldOverrideUrlLoading(WebView view, String urlString)
	{
		Uri requestUri = Uri.parse(urlString);
		if (sessionVerification && requestUri.getScheme().equals(SyncEngine.urlscheme(this)))
		{
			if (requestUri.getHost().equals("checkinSuccess"))
			{
				sessionCheckin(true);
				return true;
			}
			else if (requestUri.getHost().equals("checkinFailure"))
			{
				sessionCheckin(false);
				return true;
			}
		}
		if (urlString.startsWith(SyncEngine.urlscheme(this))) {
			Uri uri = Uri.parse(urlString);
			FMUriLauncher.launchUri(this, uri, this.getSecondaryId());
			return true;
		} else if (urlString.startsWith("file:")) {
			return false;
		} else if (requestUri.getScheme().equals("mailto")) {
			// A mailto link becomes a plain-text ACTION_SEND intent carrying the recipient,
			// subject and body.
			MailTo mailto = MailTo.parse(requestUri.toString());
			
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailto.getTo()});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailto.getSubject());
			emailIntent.putExtra(Intent.EXTRA_TEXT, mailto.getBody());
			startActivity(emailIntent);
			
			return true;
		} else {
			// Any other scheme, such as http, is passed to FMUriLauncher instead of being loaded
			// in this view.
			FMUriLauncher.launchUri(this, Uri.parse(urlString), this.getSecondaryId());		

			return true;
		}
	}
	
	public class HTMLViewWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
				// In SDK 23 and earlier, using shouldOverrideUrlLoading(view, url) always receives a String URL here, so call through to the parent class, which will eventually invoke shouldOverrideUrlLoading(view, url), implemented above, to handle the request.
				return handleOverride(view, urlString);
			}
			
			// Under SDK 24 and later, if a WebViewClient implements shouldOverrideUrlLoading(view, WebResourceRequest), then that method will always be called in place of shouldOverrideUrlLoading(view, url). And then the call to super.shouldOverrideUrlLoading(view, urlString) will NOT call through to shouldOverrideUrlLoading passing in the URL string!
			return true;
		}

		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleOverride(view, request.getUrl().toString());
		}
		
		/**
		 * Falls back to the default WebViewClient handling only when the activity declines the
		 * link, which happens only for file: URLs.
		 */
		protected boolean handleOverride(WebView view, String urlString) {
			if (HTMLView.this.shouldOverrideUrlLoading(view, urlString)) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, urlString);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			try {
				if ((getApplicationContext() != null && progressDialog == null) || !progressDialog.isShowing())
				{
					progressDialog = ProgressDialog.show(HTMLView.this, SyncEngine.localizeString(HTMLView.this, "Loading..."), null, true);
					progressDialog.setCancelable(true);
				}
			} 
			catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
			
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			dismissProgressDialog();
			super.onPageFinished(view, url);
			fullyLoaded = true;
			// Reapplies the offset saved in onPause, so returning to the screen keeps the reading
			// position.
			webView.scrollTo(0, scrollPosition);
		}
		
		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
		{
			
			dismissProgressDialog();
			fullyLoaded = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 
		 setContentView(R.layout.webview);
		 
		 webView = (WebView)findViewById(R.id.webview);
		 // Fully transparent, so the activity background shows through the page.
		 webView.setBackgroundColor(0x00000000);

		 webView.setWebViewClient(new HTMLViewWebViewClient());
		 webView.getSettings().setJavaScriptEnabled(true);
		 webView.getSettings().setAllowFileAccess(true);
		 
		 // Respond to font scaling features in Settings > Accessibility
		 if (SyncEngine.isFeatureEnabled(this, "scaleScreenTextSize", true)) {
			 Configuration config = getResources().getConfiguration();
			 // Only scales up; for example, a default zoom of 100 with fontScale 1.3 becomes 130,
			 // while scales at or below 1 leave the zoom unchanged.
			 if (config.fontScale > 1.f) {
				 webView.getSettings().setTextZoom(Math.round(webView.getSettings().getTextZoom() * config.fontScale));
			 }
		 }

		 defaultBar.setTitle(SyncEngine.localizeString(this, "Web"));

		 Bundle extras = getIntent().getExtras();

		 if (extras != null && extras.containsKey("html")) {
				String htmlData = extras.getString("html");
				// The asset base URL lets relative links in the HTML resolve against the app's
				// assets, and those file: URLs then load in place.
				webView.loadDataWithBaseURL("file:///android_asset/index.html", htmlData, "text/html", "UTF-8", null);
				
				defaultBar.setTitle(extras.getString("title"));
		 }

		 // Turns on handling of the check-in callback hosts; eventId is used when logging the
		 // result.
		 if (extras != null && extras.containsKey("sessionVerification")) {
			 sessionVerification = extras.getBoolean("sessionVerification");
			 eventId = extras.getString("eventId");
		 }
		 
		 // A URL is loaded only when a title is also supplied.
		 if (extras != null && extras.containsKey("url") && extras.containsKey("title")) {
			 defaultBar.setTitle(extras.getString("title"));
			 webView.loadUrl(extras.getString("url"));
		 }
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time, and Close appears only for HTML content. It is matched by
		// its literal title in onOptionsItemSelected, so both strings must stay the same.
		menu.clear();
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null && extras.containsKey("html")) {
			MenuItem close = menu.add("Close");
			MenuItemCompat.setShowAsAction(close, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().equals("Close")) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		scrollPosition = webView.getScrollY();
	}
	
	/**
	 * Ignores src and returns img1, img2 and so on, with the count kept per activity instance.
	 */
	protected String createUniqueImageName(String src)
	{
		imgCounter++;
		return ("img" + Integer.toString(imgCounter));
	}
	
	protected void scrollToBottom()
	{
		webView.pageDown(true);
	}

	protected void updateImageWithSrcURL(String tag, String src)
	{
		// tag is inserted into the script as it stands, so callers pass it already quoted; for
		// example, 'img1' gives document['img1'].src.
		webView.loadUrl("javascript:document["+tag+"].src='"+src+"';");
	}
	
	private void sessionCheckin(boolean success)
	{
		// On success the result goes back to the caller with RESULT_OK and the screen closes; on
		// failure the screen stays open and a toast asks the user to check the code.
		if (success)
		{
			UserDatabase.logAction(this, "Check-in successful", eventId);
			Intent output = new Intent();
			output.putExtra("sessionVerificationResult", success);
			setResult(Activity.RESULT_OK, output);
			finish();
		}
		else
		{
			UserDatabase.logAction(this, "Check-in failed", eventId);
			Toast.makeText(this, SyncEngine.localizeString(this, "checkinGeneralError", "There was an error checking you in. Please make sure you have entered the proper code."), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void dismissProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				// Clearing the reference lets the next page start create a fresh dialog;
				// IllegalArgumentException is caught for a dialog whose window has already gone.
				progressDialog = null;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
