/*
 * Shows one of three kinds of content taken from the fragment arguments: a URL loaded in a
 * WebView, an HTML string rendered against a bundled-asset base URL, or an image with an optional
 * caption. Link clicks go through an inner WebViewClient, which asks an optional URLListener first
 * and then the fragment's own handler. That handler completes session check-ins for app-scheme
 * links when verification was requested, and otherwise passes links to PanesURILauncher. A static
 * progress dialog follows page start, finish and error, and argument flags add Close and
 * report-photo buttons to the action bar.
 */
package com.talnora.android.followme;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTMLViewFragment extends TimedFragment {

	/**
	 * Optional hook asked before any built-in link handling; when it returns true the click is
	 * consumed and nothing else runs.
	 */
	protected URLListener urlListener;
	protected WebView webView;
	/**
	 * Vertical offset applied after every page finish; 0 keeps the page at its top.
	 */
	protected int scrollPosition;

	/**
	 * Set only from the arguments of a URL load carrying sessionVerification; while true,
	 * app-scheme checkinSuccess/checkinFailure links complete a check-in instead of being
	 * launched.
	 */
	private boolean sessionVerification;

	public static final String TAG = "HTMLViewFragment";
	/**
	 * Static, so one dialog is shared by all instances; onPageStarted creates another only when
	 * none is showing, and dismissProgressDialog nulls it after dismissing.
	 */
	protected static ProgressDialog progressDialog;
	/**
	 * Set to true on the first finished or failed load; nothing here resets it.
	 */
	protected boolean fullyLoaded = false;
    /**
     * Attached to the check-in log entries; stays null unless the arguments carry it together with
     * sessionVerification.
     */
    private String eventId;

	public HTMLViewFragment() {
		super();
		fragmentTag = TAG;
	}

	protected void setURLListener(URLListener listener){
		this.urlListener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.webview);
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		webView = (WebView) findViewById(R.id.webview);
		// Transparent by default so a themed background can show through; the HTML branch later
		// replaces this with white.
		webView.setBackgroundColor(0x00000000);

		if (isCustomBackgroundEnabled()) {
			Theming.makeWebviewTransparent(activity, parentView, webView);
		}
		webView.setWebViewClient(new HTMLViewWebViewClient());

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setAllowFileAccess(true);

		if (SyncEngine.isFeatureEnabled(activity, "scaleScreenTextSize", true)) {
			float userTextSize = getResources().getConfiguration().fontScale;
			if (userTextSize > 1.0f) {
				// Multiplies the WebView's current zoom percentage by the system font scale, only
				// when text is enlarged; e.g. a zoom of 100 with fontScale 1.3 becomes 130, while
				// a scale of 0.85 leaves it unchanged.
				webView.getSettings().setTextZoom(Math.round(webView.getSettings().getTextZoom() * userTextSize));
			}
		}

		Bundle bundle = this.getArguments();

		if(bundle != null && bundle.containsKey("title")) {
			setActionBarTitle(bundle.getString("title"));
		}

		// Only one content source is used, checked in the order url, html, image, so the earlier
		// key wins when several are present.
		if (bundle != null && bundle.containsKey("url")) {
			String url = getArguments().getString("url");

			webView.loadUrl(url);
			// Close out the url verification if required
			if (bundle.containsKey("sessionVerification")) {
				// Both values are read only when the key is present; otherwise sessionVerification
				// stays false and link clicks are never treated as check-ins.
				sessionVerification = bundle.getBoolean("sessionVerification");
                eventId = bundle.getString("eventId");
			}
		} else if (bundle != null && bundle.containsKey("html")) {
			String html = bundle.getString("html");
			// The asset base URL makes relative links and resources in the HTML resolve against
			// the app's bundled assets.
			webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
			webView.setBackgroundColor(Color.WHITE);

		} else if (bundle != null && bundle.containsKey("image")) {

			if (bundle.containsKey("caption")) {
				TextView caption = (TextView) findViewById(R.id.caption);
				caption.setVisibility(View.VISIBLE);
				caption.setText(bundle.getString("caption"));
			}
			setActionBarTitle("");
			// Image mode hides the WebView, so no page loads and the progress dialog never
			// appears.
			webView.setVisibility(View.GONE);
			ImageView imageView = (ImageView) findViewById(com.evernote.androidsdk.R.id.image);
			imageView.setVisibility(View.VISIBLE);
			ImageViewHelper.loadImage(activity, imageView, bundle.getString("image"));

		}

		setHasOptionsMenu(true);

	}

	/**
	 * Adds up to two buttons, each driven by a boolean argument: a localized Close text that pops
	 * this fragment, and a flag icon that confirms before reporting the image argument.
	 */
	@Override
	protected void populateActionBarMenuItems(List<View> buttons) {
		Bundle bundle = getArguments();
		if(bundle != null) {
			if (bundle.getBoolean("showCloseButton", false)) {
				TextView back = new TextView(activity);
				back.setText(SyncEngine.localizeString(activity, "Close"));
				back.setTextColor(Color.WHITE);
				back.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						popLastFragment();
					}
				});
				buttons.add(back);
			}
			// flag button to report the image as inappropriate
			if (getArguments().getBoolean("flag", false)) {
				// These sizes are raw pixels, not density-independent units.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);
				ImageView flagButton = new ImageView(activity);
				flagButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.flag));
				flagButton.setClickable(true);
				flagButton.setLayoutParams(params);
				flagButton.setScaleType(ImageView.ScaleType.FIT_XY);
				flagButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(SyncEngine.localizeString(activity,
								"Would you like to report this photo as inappropriate?"));
						builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The report runs on a background thread; the toast and
										// fragment pop follow in onPostExecute.
										new FlagPhotoTask(getArguments().getString("image")).execute();
									}
								});
						builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), null);
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
				buttons.add(flagButton);
			}
		}
	}

	/**
	 * Sends every link click through handleOverride and ties the progress dialog, load flag and
	 * scroll restore to page lifecycle callbacks.
	 */
	public class HTMLViewWebViewClient extends WebViewClient {

		/**
		 * Below API 24 this delegates to handleOverride; from 24 on the system uses the
		 * WebResourceRequest overload, so this one just returns true.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			//This method was deprecated in API level 24. Use shouldOverrideUrlLoading(WebView, WebResourceRequest) instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				return handleOverride(view, url);
			}
			return true;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleOverride(view, request.getUrl().toString());
		}

		/**
		 * Order is URLListener first, then the fragment's shouldOverrideUrlLoading; as written
		 * that method returns true on every path, so the super call is reached only if a subclass
		 * returns false.
		 */
		protected boolean handleOverride(WebView view, String url) {
			// use any urlLister to see if it is overridden
			if (urlListener != null && urlListener.overrideUrl(view, url)){
				// this was handled
				return true;
			}
			//verify if it is valid for the url to be overriden for an event checkin
			if (HTMLViewFragment.this.shouldOverrideUrlLoading(view, url)) {
				return true;
			}

			// Specialized handling, then default handling.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			try {
				// A dialog is created only when none is showing, so repeated page starts such as
				// redirects don't stack dialogs; a BadTokenException from an invalid activity
				// window is logged and loading continues.
				if (activity != null && (progressDialog == null || !progressDialog.isShowing())) {
					progressDialog = ProgressDialog
							.show(activity, SyncEngine.localizeString(activity, "Loading..."),
									null, true);
					progressDialog.setCancelable(true);
				}
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			dismissProgressDialog();
			super.onPageFinished(view, url);
			fullyLoaded = true;
			// Reapplies the saved offset after each load, including later navigations inside the
			// WebView.
			webView.scrollTo(0, scrollPosition);

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// fullyLoaded is set on failure as well as success, then subclasses see the error
			// through onWebViewError before the default handling runs.
			dismissProgressDialog();
			fullyLoaded = true;
			onWebViewError(view, errorCode, description, failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}

	@Override
	public void dismissProgressDialog() {
		try {
			// Dismiss the progress dialog
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true on every path, so the WebView never navigates itself. With verification on and
	 * the app's own scheme, a host of checkinSuccess/checkinFailure, or a host equal to the app
	 * abbreviation whose path contains that word (e.g. path /event/checkinSuccess), completes the
	 * check-in; every other link goes to PanesURILauncher with this fragment's secondary id.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// handle checkinSuccess / checkinFailure links during session verification

		Uri uri = Uri.parse(url);

		if (sessionVerification && uri.getScheme().equals(SyncEngine.urlscheme(activity))) {
			if (uri.getHost().equals("checkinSuccess") || (uri.getHost().equals(SyncEngine.abbreviation(activity)) && uri.getPath().contains("checkinSuccess"))) {
				sessionCheckin(true);
				return true;
			}
			else if (uri.getHost().equals("checkinFailure") || (uri.getHost().equals(SyncEngine.abbreviation(activity)) && uri.getPath().contains("checkinFailure"))) {
				sessionCheckin(false);
				return true;
			}
		}

		PanesURILauncher.launchUri(activity, uri, getSecondaryId(), this);

		return true;
	}

	/**
	 * Success logs the action, shows a localized toast and pops the fragment; failure logs and
	 * shows an error toast but leaves the page open.
	 */
	private void sessionCheckin(boolean checkinSuccess) {
		if (checkinSuccess) {
			UserDatabase.logAction(activity, "Check-in successful", eventId);
			String messageToSend = SyncEngine.localizeString(activity,
					"checkinSuccess", "Session Check-In Successful!");
			Toast toast = Toast.makeText(activity, messageToSend,
					Toast.LENGTH_LONG);
			toast.show();
			popLastFragment();
		} else {
			UserDatabase.logAction(activity, "Check-in failed", eventId);
			Toast toast = Toast
					.makeText(
							activity,
							SyncEngine
									.localizeString(
											activity,
											"checkinGeneralError",
											"There was an error checking you in. Please make sure you have entered the proper code."),
							Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Empty hook for subclasses, called from onReceivedError after the progress dialog is
	 * dismissed.
	 */
	public void onWebViewError(WebView view, int errorCode, String description,
			String failingUrl) {
	}

	/**
	 * Records the flag in the user database before any network call, then POSTs the form body
	 * type=0 to the server's flagPhoto endpoint; the id is the image URL's last path segment
	 * without its extension, e.g. /photos/1234.jpg gives id=1234, and the result is true only on
	 * HTTP 200.
	 */
	private class FlagPhotoTask extends AsyncTask<Void, Void, Boolean> {

		String imageUrl;

		public FlagPhotoTask(String url) {
			imageUrl = url;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			Uri uri = Uri.parse(imageUrl);
			String urlString = SyncEngine.getServerAPIUrl(activity) + "/"
					+ SyncEngine.abbreviation(activity) + "/iphone/flagPhoto?id="
					+ Links.removeExtension(uri.getLastPathSegment());

			// remember the flag locally
			UserDatabase.flagPhoto(activity, imageUrl);

			// report the flagged photo to the server
			try {

				URL url = new URL(urlString);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				conn.setRequestMethod("POST");

				conn.connect();
				Map<String, String> q = new HashMap<>();

				q.put("type", Integer.toString(0));
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(Links.getNameValueQuery(q));
				writer.flush();
				writer.close();
				os.close();
				conn.connect();

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public void onPostExecute(Boolean submitSuccess) {
			// Shows the same toast and pops the fragment for both a true and a false result.
			Toast.makeText(activity,
					SyncEngine.localizeString(activity, "Photo Flagged"),
					Toast.LENGTH_SHORT).show();
			popLastFragment();
		}
	}
	
	/**
	 * Lets a host intercept link clicks before built-in handling; returning true consumes the
	 * click.
	 */
	public static interface URLListener {
		public boolean overrideUrl(WebView view, String url);
	}
	
}
