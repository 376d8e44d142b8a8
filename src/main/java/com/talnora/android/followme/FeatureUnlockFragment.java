/*
 * Shows a translucent, title-less dialog whose WebView displays an HTML screen for unlocking the
 * feature named by the "feature" argument. onCreateView sets up the WebView and close button, then
 * init renders the screen in the background; once the HTML loads, timing of the screen view
 * starts, and any dismissal stops it. Links tapped in the page go to UnlockWebViewClient. An
 * "unlockFeature" link submits its code through a connectivity check and SyncEngine's unlock API,
 * while other links go to the panes URI launcher. The activity and unlock delegate come from
 * setters, and the activity is used from onCreateView onward.
 */
package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.PanesActivity;

import java.util.HashMap;
import java.util.Map;

public class FeatureUnlockFragment extends DialogFragment {
    public static final String CAPTION_CONTEXT = "ContextualHelp";
    
	private Activity activity;
	
	/**
	 * True only between a start and its stop, so repeated startTiming or stopTiming calls record
	 * at most one start and one stop.
	 */
	private boolean isTiming = false;
	/**
	 * Timing calls do nothing while this is null.
	 */
	private String timedAction;
	private String timedId;

	/**
	 * Optional listener for the outcome of each unlock attempt; may stay null.
	 */
	private SyncEngine.UnlockDelegate unlockDelegate;
	
	protected WebViewMod webView;
	protected Button closeBtn;

	public void setActivity(Activity a) {
		activity = a;
	}
	
	public void setUnlockDelegate(SyncEngine.UnlockDelegate d) {
		unlockDelegate = d;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.webview_dialog, container, false);
		// Below KitKat the dialog's view is drawn in a software layer.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
		}
		webView = (WebViewMod)view.findViewById(R.id.webview);

		webView.setWebViewClient(new UnlockWebViewClient());
		webView.setWebChromeClient(new UnlockWebChromeClient());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDisplayZoomControls(false);

		// Exposes UnlockJSInterface to page scripts as "Android", so the page can call
		// onLoadCheck.
		webView.addJavascriptInterface(new UnlockJSInterface(activity, webView), "Android");

		closeBtn = (Button) view.findViewById(R.id.close);
		closeBtn.setText(SyncEngine.localizeString(activity, "Close"));
		closeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View content) {
				// Logs the close against the same feature argument the screen was rendered for.
				String feature = FeatureUnlockFragment.this.getArguments().getString("feature");
				UserDatabase.logAction(activity, "Close pressed", feature);
				FeatureUnlockFragment.this.dismiss();
			}
		});
		
		init();

		return view;
	}
	
	/**
	 * Stopping here covers every way the dialog closes: the close button, a failed load, a null
	 * render, the link handlers and a back press all end in onDismiss.
	 */
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		stopTiming();
	}
	
	/**
	 * The result arrives in RenderScreenTask.onPostExecute, which either loads it or dismisses the
	 * dialog.
	 */
	protected void init() {
		String featureToUnlock = getArguments().getString("feature");
		new RenderScreenTask(featureToUnlock).execute();
	}
	
	/**
	 * For example, a link with host unlockFeature and query code=X&feature=Y submits X for Y. The
	 * API call is made only once ConnectivityCheck reports a connection. The wrapper delegate
	 * forwards the result to unlockDelegate and logs "Incorrect code" when success is false.
	 */
	protected void handleUnlock(Uri uri) {
		final String code = uri.getQueryParameter("code");
		final String feature = uri.getQueryParameter("feature");

		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {			
			@Override
			public void onConnectionEstablished() {
				UserDatabase.logAction(activity, "Submit code", feature);

				SyncEngine.callUnlockAPI(activity, code, feature, new SyncEngine.UnlockDelegate() {
					
					@Override
					public void unlockFinished(Context c, Boolean success, String[] lockedItems) {
						if (unlockDelegate != null){
							unlockDelegate.unlockFinished(c, success, lockedItems);
						}
						
						if (!success)
							UserDatabase.logAction(activity, "Incorrect code", feature);
					}
				}, FeatureUnlockFragment.this);
			}
		});
	}
	
	/**
	 * Setting the action also starts timing, so a setTimedId call made afterwards does not change
	 * an already recorded start.
	 */
	protected void setTimedAction(String action){
		timedAction = action;
		startTiming();
	}
	
	protected void setTimedId(String id){
		timedId = id;
	}
	
	protected void startTiming(){
		if(timedAction != null && !isTiming){
			isTiming = true;
			
			// The start goes to UserDatabase when SyncEngine.abbreviation returns a value, and to
			// ShellStats otherwise.
			String abbr = SyncEngine.abbreviation(activity);
			if(abbr != null)
				UserDatabase.timeAction(activity, timedAction, timedId, null);
			else
				ShellStats.timeAction(activity, timedAction, timedId, null);
		}
	}
	
	public void stopTiming(){
		if(timedAction != null && isTiming){
			isTiming = false;
			
			String abbr = SyncEngine.abbreviation(activity);
			// Unlike startTiming, a ScreenRendererActivity host also selects UserDatabase here
			// even when there is no abbreviation.
			if(abbr != null || activity instanceof ScreenRendererActivity)
				UserDatabase.stopTimingAction(activity, timedAction, timedId, null);
			else
				ShellStats.stopTimingAction(activity, timedAction, timedId, null);
		}
	}
	
	/**
	 * Runs the HTML rendering off the main thread, with %%featureToUnlock%% replaced by the
	 * feature name.
	 */
	class RenderScreenTask extends AsyncTask<Void, Void, String>{
		
		String feature;
		
        public RenderScreenTask(String f) {
        	feature = f;
        }

        @Override
        protected String doInBackground(Void... params) {
    		Map<String, String> data = new HashMap<String, String>();
    		data.put("%%featureToUnlock%%", feature);
    		
    		ScreenRenderEngine sre = new ScreenRenderEngine(activity);
    		String screenHtml = sre.render("featureUnlockScreenHTML", data);
    		// If ScreenRenderEngine returns no HTML, the localized string with the same key and
    		// the same substitution is used. If that is also null, onPostExecute dismisses the
    		// dialog.
    		if(screenHtml == null)
    			screenHtml = SyncEngine.localizeString(activity, "featureUnlockScreenHTML", data);
    		
    		return screenHtml;
    	}
    	
    	protected void onPostExecute(String screenHtml){
    		if(screenHtml != null){
    			webView.addJavascriptInterface(new UnlockJSInterface(activity, webView), "Android");
            	webView.loadDataWithBaseURL(null, screenHtml, "text/html", "UTF-8", null);
            	
            	// timedId is set before timing starts, so the start and stop calls use the same
            	// id.
            	setTimedId(feature);
            	setTimedAction("featureUnlockScreenHTML");
    		}
    		else{
                FeatureUnlockFragment.this.dismiss();
    		}
    	}
	}
	
	/**
	 * Both overloads return true, so the WebView never navigates away from the rendered screen
	 * itself; every link is handled here.
	 */
	public class UnlockWebViewClient extends WebViewClient {
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView webview, String urlString) {
			// Acts only below Android N, because on N and later the WebResourceRequest overload
			// handles links. Returning true still blocks navigation on every version.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
				Uri uri = Uri.parse(urlString);
				if(uri != null && uri.getHost().equals("unlockFeature")) {
					handleUnlock(uri);
					// On this path the dialog closes as soon as handleUnlock returns.
					FeatureUnlockFragment.this.dismiss();
				}
				else {
					if(uri != null && uri.getHost().equals("onlineProfileLogin")){
						FeatureUnlockFragment.this.dismiss();
					}
					// Any other host is passed to PanesURILauncher with the active pane fragment,
					// including onlineProfileLogin after it dismisses the dialog. This cast
					// requires the activity to be a PanesActivity.
					Fragment activeF = ((PanesActivity) activity).getActiveFragment();
					PanesURILauncher.launchUri(activity, uri, null, activeF);
					
				}
			}
			return true;
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			// Unlike the pre-N overload, an unlockFeature link leaves the dialog open here.
			if(uri != null && uri.getHost().equals("unlockFeature")) {
				handleUnlock(uri);
			}
			else {
				if(uri != null && uri.getHost().equals("onlineProfileLogin")){
					FeatureUnlockFragment.this.dismiss();
				}
				Fragment activeF = ((PanesActivity) activity).getActiveFragment();
				PanesURILauncher.launchUri(activity, uri, null, activeF);
			}
	    	return true;
		}
		
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

	}

	/**
	 * Sends page console output to the debug log and returns true, so the WebView treats the
	 * message as handled.
	 */
	private class UnlockWebChromeClient extends WebChromeClient {
		public boolean onConsoleMessage(ConsoleMessage cm) {
			Log.d("FeatureUnlockFragment", cm.message());
			return true;
		}
	}
	
	private class UnlockJSInterface extends GenericJavascriptInterface {

		public UnlockJSInterface(Activity a, WebView wv) {
			super(a, wv);
		}
		
		@JavascriptInterface
		public void onLoadCheck(boolean didLoad){
			// Called from page script; false closes the dialog.
			if(!didLoad)
				FeatureUnlockFragment.this.dismiss();
		}
	}

}
