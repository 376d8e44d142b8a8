/*
 * Shows the server's chatbot page in a WebView. onCreateView sets up the WebView with JavaScript
 * and its two clients, and onActivityCreated builds the endpoint URL from the server URL, show
 * abbreviation, fmid and secure id and loads it. ChatBotWebViewClient sends links in the app's own
 * URL scheme to PanesURILauncher instead of loading them. If the endpoint itself fails before any
 * page has finished, it blanks the view and shows a connection error. ChatBotChromeClient prints
 * page console messages.
 */
package com.talnora.android.followme;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.test_show.R;

public class ChatBotFragment extends TimedFragment {
	public static final String TAG = "ChatBotFragment";
	
	protected WebViewMod webView;
	protected KeyboardHelper keyboardHelper = null;
	/**
	 * Kept so onReceivedError can tell a failure of the chatbot page itself from failures of other
	 * URLs.
	 */
	protected String chatbotEndpoint;

    public ChatBotFragment () {
        super();
        this.fragmentTag = TAG;
        this.leftPaneFragment = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);
        webView = (WebViewMod)parentView.findViewById(R.id.webview);
        webView.setWebViewClient(new ChatBotWebViewClient());
        webView.setWebChromeClient(new ChatBotChromeClient());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// The chatbot page needs JavaScript; wide viewport with overview mode fits the page to the
		// screen width.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);

		Device.enableWebviewDebugging(activity, webView);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
		}

		// Alpha 0 makes the WebView fully transparent.
		webView.setBackgroundColor(0x00000000);
		disableCustomBackground();
		keyboardHelper = new KeyboardHelper(this.activity, parentView);

		return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Chatbot Viewed");
        setActionBarTitle(SyncEngine.localizeString(activity, "Chatbot"));

        String abbreviation = SyncEngine.abbreviation(activity);
		String fmid = SyncEngine.getFmid(activity);
		String secureId = SyncEngine.getSecureId(activity);

		// For example, server S, abbreviation A, fmid 7 and secure id X give
		// S/A/chatbot?fmid=7&secure_id=X.
		chatbotEndpoint = SyncEngine.getServerUrl(activity) + "/" + abbreviation + "/chatbot?fmid=" + fmid + "&secure_id=" + secureId;
        webView.loadUrl(chatbotEndpoint);

    }

	public class ChatBotWebViewClient extends WebViewClient {

		/**
		 * Set by the first onPageFinished, after which load errors no longer trigger the
		 * connection dialog.
		 */
		boolean finished = false;

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				return handleOverride(view, url);
			} else {
				return true;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleOverride(view, request.getUrl().toString());
		}

		protected boolean handleOverride(WebView view, String url) {
			// App-scheme links open inside the app, and true stops the WebView from loading them;
			// other URLs get the default handling.
			if (url.startsWith(SyncEngine.urlscheme(activity))) {
				Uri uri = Uri.parse(url);
				PanesURILauncher.launchUri(activity, uri, ChatBotFragment.this);
				return true;
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			super.onPageStarted(view, url, icon);
		}

        @Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			finished = true;
		}

		@Override
        public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			// Only an error on the endpoint itself, before any page has finished, blanks the view
			// and shows the dialog; errors on other URLs are ignored.
			if (chatbotEndpoint.equals(failingUrl) && !finished) {
				webView.loadUrl("about:blank");
				Log.d("ChatBot", failingUrl + " " + errorCode + ":" + description);
				String title = SyncEngine.localizeString(activity, "serverConnectionErrorTitle", "Unable to connect to server");
				String body = SyncEngine.localizeString(activity, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes.");
				ConnectivityCheck.showConnectionError(activity, title, body, false, false);
			}
		}

	}

	private class ChatBotChromeClient extends WebChromeClient {

		/* This class currently just logs console messages. */

		@Override
		public boolean onConsoleMessage(ConsoleMessage message) {
			// Returning true marks the console message as handled.
			System.out.println(message.message());
			return true;
		}
	}
}
