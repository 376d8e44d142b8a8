/*
 * Hosts a web page in a fragment. onCreateView sets up a transparent, uncached WebView with a
 * JavaScript bridge named "Android", and onActivityCreated scales text to the system font size and
 * loads the "url" argument. Each navigation the page attempts goes through the inner client, which
 * sends app-scheme links to PanesURILauncher, keeps same-host links in the WebView and hands other
 * links to an external app. The client also drives the progress dialog, showing it when a page
 * starts and dismissing it on finish or error, and sets fullyLoaded and restores scrollPosition
 * when loading ends.
 */
package com.talnora.android.followme;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.test_show.R;

public class SimpleWebView extends TimedFragment {
	protected WebView webView;
	protected ProgressDialog progressDialog;
	protected int scrollPosition;
	/**
	 * Becomes true when a load finishes or fails; nothing in this class sets it back to false.
	 */
	protected boolean fullyLoaded = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);

		webView = (WebView) parentView.findViewById(R.id.webview);
		webView.setBackgroundColor(0x00000000);
		webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");//so that javascript in webview can communicate with this class
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Every load goes to the network rather than to the HTTP cache.
		webView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
		Device.enableWebviewDebugging(activity, webView);

		return parentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (SyncEngine.isFeatureEnabled(activity, "scaleScreenTextSize", true)) {
			Configuration config = getResources().getConfiguration();
			float fontScale = config.fontScale;
			// Only ever enlarges text: a font scale at or below 1 keeps the current zoom, while
			// zoom 100 with fontScale 1.3 becomes round(130.0) = 130.
			if (fontScale > 1) {
				webView.getSettings().setTextZoom(Math.round(webView.getSettings().getTextZoom()*fontScale));
			}
		}
		Bundle b = getArguments();
		if (b != null) {
			if (b.containsKey("title"))
				defaultBar.setTitle(b.getString("title"));
			if (b.containsKey("url"))
				webView.loadUrl(b.getString("url"));
		}
	}

	public class HTMLViewWebViewClient extends WebViewClient {
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView viewX, String url) {
			// From API N on, the WebResourceRequest overload below does the routing, so this one
			// routes only on older versions and otherwise just reports the load as handled.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
				return handleOverride(viewX, url);
			return true;
		}
		@TargetApi(Build.VERSION_CODES.N)
		public boolean	shouldOverrideUrlLoading (WebView view, WebResourceRequest request){
			return handleOverride(view,request.getUrl().toString());
		}

		/**
		 * Always returns true, so the WebView never follows a link by itself; any in-place load
		 * happens only through the explicit loadUrl below.
		 */
		protected boolean handleOverride(WebView viewX, String url) {
			if (url.startsWith(SyncEngine.urlscheme(viewX.getContext()))) {
				PanesURILauncher.launchUri(activity, Uri.parse(url), SimpleWebView.this);
			} else if (isSameHost(url, viewX.getUrl())) {
				// Loaded explicitly because returning true cancels the WebView's own navigation.
				viewX.loadUrl(url);
			} else {
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// no app can open this link
				}
			}
			return true;
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showProgressDialog();
		}

		public void onPageFinished(WebView viewX, String url) {
			super.onPageFinished(viewX, url);
			dismissProgressDialog();
			if ((viewX.getTitle()!=null) && (viewX.getTitle().length() > 0)) {
				setActionBarTitle(viewX.getTitle());
			}
		    fullyLoaded = true;
		    // Restores the saved vertical offset after every finished page, including same-host
		    // links loaded in place.
		    webView.scrollTo(0, scrollPosition);
		}
		
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// A failed load also ends the loading state and removes the dialog opened in
			// onPageStarted.
			fullyLoaded=true;
			dismissProgressDialog();
			super.onReceivedError(view, errorCode, description, failingUrl);

		}
	}

	protected void showProgressDialog() {
		// onPageStarted calls this on every page start, so redirects and in-place links reuse the
		// dialog already showing instead of opening another.
		if(progressDialog != null && progressDialog.isShowing()){
			return;
		} else {
			// Indeterminate and cancelable; cancelling only dismisses the dialog and does not stop
			// the page load.
			progressDialog = ProgressDialog.show(activity, ShellUtils.localizeString(activity, "Syncing"), ShellUtils.localizeString(activity, "Please Wait"), true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			progressDialog.setCancelable(true);
		}

	}

	private boolean isSameHost(String url, String currentUrl) {
		if (currentUrl == null)
			return false;
		String host = Uri.parse(url).getHost();
		String currentHost = Uri.parse(currentUrl).getHost();
		return host == null ? currentHost == null : host.equalsIgnoreCase(currentHost);
	}

	protected void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
}
