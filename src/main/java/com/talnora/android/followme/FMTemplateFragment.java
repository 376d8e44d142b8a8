/*
 * Shows themed HTML templates in a WebView and turns link taps into native detail screens, mail
 * intents or URI launches. onCreateView sets up the WebView with HTMLViewWebViewClient, a chrome
 * client that logs console output, and a JavaScript bridge named "Android". The start of a page
 * load shows a progress dialog. The end of a load or an error dismisses it and sets fullyLoaded; a
 * finished page also scrolls back to scrollPosition. Each tapped URL goes first to an optional
 * URLListener and then to shouldOverrideUrlLoading, which routes by scheme. The static getTemplate
 * methods build Template objects from the theme JSON and CSS.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.abstracts.AbstractDetailFragment;
import com.talnora.android.followme.events.EventDetailFragment;
import com.talnora.android.followme.exhibitor.ExhibitorDetailFragment;
import com.talnora.android.followme.speakers.SpeakerDetailFragment;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FMTemplateFragment extends TimedFragment {
	/**
	 * Localized "Loading..." text, filled in onCreateView.
	 */
	protected String loadingText;
	protected ProgressDialog progressDialog;
	protected WebViewMod webView;
	/**
	 * Set to true when a page finishes loading or fails, so an error also counts as done.
	 */
	protected boolean fullyLoaded = false;
	/**
	 * Optional hook asked before the built-in scheme routing; when it returns true, that routing
	 * is skipped.
	 */
	protected URLListener urlListener;
	/**
	 * Vertical offset applied in onPageFinished after each load.
	 */
	protected int scrollPosition;
	/**
	 * When false, showProgressDialog does nothing, so no dialog appears during loads.
	 */
	protected boolean showProgressDialog = true;
	KeyboardHelper keyboardHelper = null;

	protected void setURLListener(URLListener listener){
		this.urlListener = listener;
	}
	
	/**
	 * An implementation returns true to consume the URL; false lets the fragment's own routing
	 * handle it.
	 */
	public interface URLListener {
	    public boolean overrideUrl(WebView view, String url);
	}

    @Override
    public void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                // keep a reference, the field is cleared before the runnable may run
                final ProgressDialog dialog = progressDialog;
                // Dismissal runs on the UI thread. The field is cleared at once, so a later
                // showProgressDialog call creates or reuses a dialog instead of seeing this one.
                activity.runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                progressDialog = null;
            }
        } catch (IllegalArgumentException e) {
            // ignore a dialog that isn't attached to a window
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void showProgressDialog() {
        if (!showProgressDialog){
            return;
        }
    	if (progressDialog == null) {
    		if (progressDialog != null) {
    			return;
    		}
            try {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Reuses a loading dialog left by FullScreenAdViewFragment instead of
                        // stacking a second dialog over it.
                        if (FullScreenAdViewFragment.loadingDialog != null) {
                            progressDialog = FullScreenAdViewFragment.loadingDialog;
                        } else {
                            progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
                        }
                        // Lets the user back out of the loading dialog.
                        progressDialog.setCancelable(true);
                    }
                });
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
    	}
    }

    protected void onLoadStart(WebView view, String url, Bitmap favicon){
        showProgressDialog();
    }

    protected void onLoadFinished(WebView view, String url){
        dismissProgressDialog();
    }

    protected void showLoadingDialog(){showProgressDialog();}

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
          // Sends page console output to standard out; returning true marks the message as
          // handled.
          System.out.println(cmsg.message());
          return true;
        }
    }

	public class HTMLViewWebViewClient extends WebViewClient {

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // On Android N and later the WebResourceRequest overload does the routing, so here the
	        // load is only claimed.
	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
	            return handleOverride(view, url);
	        }
	        return true;
	    }

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleOverride(view, request.getUrl().toString());
	    }

	    protected boolean handleOverride(WebView view, String url){
	        if (urlListener != null && urlListener.overrideUrl(view, url)){
	            return true;
	        }else if (FMTemplateFragment.this.shouldOverrideUrlLoading(view, url)){
	            return true;
            }
	        // Reached only for file: URLs, because the fragment's routing returns false for
	        // nothing else; WebViewClient's default then lets the WebView load them itself.
	        return super.shouldOverrideUrlLoading(view, url);
        }
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){
			onLoadStart(view, url, favicon);
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			// The dialog is closed before any other step, so a failure in a later step cannot
			// leave it on screen.
			dismissProgressDialog();
			super.onPageFinished(view, url);
			fullyLoaded = true;
            // Restores the saved offset once the content exists; scrolling before the page
            // finishes would have no effect.
            webView.scrollTo(0, scrollPosition);
            // Subclass hook; the base version dismisses the dialog again, which does nothing once
            // progressDialog is null.
            onLoadFinished(view, url);
            Theming.applyBackgroundWebView(activity, parentView);
    	}

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    		dismissProgressDialog();
            fullyLoaded = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
	}
	
	protected boolean shouldOverrideUrlLoading(WebView wView, String url){
        Uri uri = Uri.parse(url);
        // A URL without a scheme is consumed and nothing is opened.
        if (uri.getScheme() == null) return true;
        if (uri.getScheme().equals("schedule")) {
            Fragment frag = new EventDetailFragment();
            Bundle bun = new Bundle();
            bun.putString("id", url.substring(11));
            frag.setArguments(bun);
            // The detail fragment is pushed only when the host activity can launch fragments;
            // otherwise the tap is still consumed.
            if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity) activity).addFragment(getCurrentFragment(),
                        frag);
            }
            return true;
        } else if (uri.getScheme().equals("speaker")) {
            Fragment frag = new SpeakerDetailFragment();
            Bundle bun = new Bundle();
            bun.putString("id", url.substring(10));
            frag.setArguments(bun);
            if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity) activity).addFragment(getCurrentFragment(),
                        frag);
            }
            return true;
        } else if (uri.getScheme().equals("exhibitor")) {
            Fragment frag = new ExhibitorDetailFragment();
            Bundle bun = new Bundle();
            bun.putString("id", uri.getHost());
            frag.setArguments(bun);
            if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity) activity).addFragment(getCurrentFragment(),
                        frag);
            }
            return true;
        } else if (uri.getScheme().equals("event")) {
            Fragment frag = new EventDetailFragment();
            Bundle bun = new Bundle();
            bun.putString("id", uri.getHost());
            frag.setArguments(bun);
            if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity) activity).addFragment(getCurrentFragment(),
                        frag);
            }
            return true;
		} else if (uri.getScheme().equals("abstract")) {
			AbstractDetailFragment frag = new AbstractDetailFragment();
			Bundle bun = new Bundle();
			bun.putString("id", uri.getHost());
			frag.setArguments(bun);
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity) activity).addFragment(getCurrentFragment(),
						frag);
			}
			return true;
        } else if (url.startsWith(SyncEngine.urlscheme(activity))) {
            PanesURILauncher.launchUri(activity, Uri.parse(url), getSecondaryId(), this);
        	return true;
        } else if (url.startsWith("file:")) {
        	// Returning false lets the WebView load local files such as theme resources.
        	return false;
        } else if (uri.getScheme().equals("mailto")) {
            // The mailto address, subject and body are copied into a plain-text ACTION_SEND
            // intent.
            MailTo mailTo = MailTo.parse(uri.toString());
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            emailIntent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            startActivity(emailIntent);
            return true;
        } else if (uri.getScheme().equals("attendee")) {
            MeetingAttendeeDetailFragment frag = new MeetingAttendeeDetailFragment();
            Bundle bun = new Bundle();
            bun.putString("attendeeId", uri.getHost());
            frag.setArguments(bun);
            // Attendee ids use the key "attendeeId", and the screen opens through openInMenu
            // rather than addFragment.
            openInMenu(activity, frag);
            return true;
        }
        // Any other scheme, such as http, is passed to PanesURILauncher with the current fragment
        // and is always consumed, so the WebView never navigates to it.
        PanesURILauncher.launchUri(activity, Uri.parse(url), getSecondaryId(), getCurrentFragment());
        return true;
	}

    /**
     * Returns null when the theme JSON cannot be parsed or lacks "footer", "templates", "header",
     * "resources" or the named template.
     */
    public static Template getTemplate(Context context,
            String templateName, boolean main) {
        Template template = null;
        try {
            JSONObject theme = new JSONObject(SyncEngine
                    .getThemeData(context));
            String footer = theme.getString("footer");
            String css = SyncEngine.getThemeCSS(context);
            JSONObject templates = theme.getJSONObject("templates");
            String header = theme.getString("header");

            String file = templates.getString(templateName);
            if (main) {
                // Main templates are wrapped in the theme header and footer, giving header +
                // template + footer.
                file = header + file + footer;
            }

            // replace resource placeholders with local file urls
            Iterator<String> iterator = theme.getJSONObject("resources").keys();
            while (iterator.hasNext()) {
                String rname = iterator.next();
                String replace = "file:///"
                        + SyncEngine.getThemeResourceUrlLegacy(context, rname);
                file = file.replace("[[" + rname + "]]", replace);
                css = css.replace("[[" + rname + "]]", replace);
            }
            template = new Template(file);
            // The resolved CSS is bound to the template variable "CSS".
            template.assign("CSS", css);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return template;
    }

    public static Template getTemplate(Context context,
        String templateName, boolean main, String initialContent) {
        // Delegates to FMTemplateTheme, which also takes the initial content.
        return FMTemplateTheme.getTemplate(context, templateName, main, initialContent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout) {
        // The superclass inflates the layout and sets parentView, which the lookups below depend
        // on.
        View v = super.onCreateView(inflater, container, savedInstanceState, layout);
        webView = (WebViewMod) parentView.findViewById(R.id.webview);
        webView.setWebViewClient(new HTMLViewWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Exposes GenericJavascriptInterface to page scripts as window.Android.
        webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
        Device.enableWebviewDebugging(activity, webView);

        // Before KitKat, the parent view is drawn with a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
        }
        // A transparent WebView lets the background applied by Theming show through the page.
        webView.setBackgroundColor(0x00000000);
        disableCustomBackground();
        loadingText = SyncEngine.localizeString(activity, "Loading...");
        // Created here and disabled in onDestroy.
        keyboardHelper = new KeyboardHelper(activity, parentView);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        keyboardHelper.disable();
        if (webView != null) {
            // A plain client replaces HTMLViewWebViewClient before destroy, so late page callbacks
            // cannot reach onPageFinished, which uses the webView field nulled just below.
            webView.setWebViewClient(new WebViewClient());
            webView.destroy();
            webView = null;
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The default entry point uses the WebView layout without an action bar.
		return onCreateView(inflater, container, savedInstanceState, com.talnora.android.followme.test_show.R.layout.webview_no_actionbar);
	}

	protected String finishParsingTemplate(Template template){
		// Renders the "main" block of the template and returns the resulting HTML string.
		template.parse("main");
		return template.out();
	}

}
