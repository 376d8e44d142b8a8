/*
 * Shows a non-cancelable full-screen dialog whose WebView displays a localized HTML page for a
 * locked app, filled in with the stored delete request id. showPermLock replaces any existing
 * "dialog" fragment and shows a new one. onCreateView configures the WebView, and init loads the
 * HTML in the background. Links followed in the page are handed to the system as ACTION_VIEW
 * intents rather than loaded in the WebView.
 */
package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.test_show.R;

public class PermLockFragment extends DialogFragment {
    private Activity activity;
    protected WebViewMod webView;
	
	/**
	 * Removes any earlier fragment tagged "dialog" in the same transaction, so only one such
	 * dialog is shown. setCancelable(false) blocks dismissal by back press or an outside tap. If
	 * show fails with IllegalStateException, as happens after the activity's state has been saved,
	 * the error is only printed.
	 */
	public static void showPermLock(Activity activity) {
		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
		    ft.remove(prev);
		}
		ft.addToBackStack(null);

        PermLockFragment frag = new PermLockFragment();
        frag.setActivity(activity);
        frag.setCancelable(false);

		try {
			frag.show(ft, "dialog");
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * May never be called when the fragment is recreated through the empty constructor; init then
	 * falls back to getActivity().
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public PermLockFragment() { }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The translucent theme without a title bar lets the WebView page fill the dialog.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.modal_webview, container, false);
		// On versions before KitKat the view is forced to render in software.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){ // KitKat
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
		}
		webView = (WebViewMod) view.findViewById(R.id.webview);
		webView.setWebViewClient(new PermLockWebViewClient());
		webView.setWebChromeClient(new PermLockChromeClient());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setJavaScriptEnabled(true);

		//disable the zoom controls so they don't show up on the page
		webView.getSettings().setDisplayZoomControls(false);

		init();
		return view;
	}
	
	private void init() {		
		if (activity == null) {
			activity = getActivity();
		}
		// In the background, builds the page from the localized deleteUserAppLockedHTML resource,
		// passes it through transmogrifyCaption, and replaces every %%DELETEREQUESTID%% with the
		// permLock preference, which is an empty string when unset.
		new AsyncTask<Void, Void, String>() {
			@Override
			public String doInBackground(Void... args) {
				String loginHtml = SyncEngine.localizedStringResource(activity, "deleteUserAppLockedHTML");

				loginHtml = SyncEngine.transmogrifyCaption(activity, "deleteUserAppLockedHTML", loginHtml, null);
				final String deleteRequestId = activity.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("permLock", "");
				loginHtml = loginHtml.replace("%%DELETEREQUESTID%%", deleteRequestId);

				return loginHtml;
			}
			@Override
			public void onPostExecute(String loginHtml) {
				webView.loadDataWithBaseURL(null, loginHtml, "text/html", "UTF-8", null);
			}
		}.execute();
	}

    public class PermLockWebViewClient extends  WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Before Android N the platform calls this String overload, so it handles the URL
            // here. On N and later the WebResourceRequest overload below is the one invoked.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                return handleOverride(view, url);
            }
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
            return handleOverride(view, request.getUrl().toString());
        }
        
        /**
         * Opens the URL in whatever app handles ACTION_VIEW; returning true keeps the WebView on
         * the lock page.
         */
        protected boolean handleOverride(WebView view, String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			return true;
		}
        
        @Override
        public void onPageFinished(WebView view, String url) { }

    }
    
    private class PermLockChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
        	// Page console output goes to standard output, and returning true marks the message as
        	// handled.
        	System.out.println(cmsg.message());
        	return true;
        }

    }
    
}
