/*
 * Shows a block of HTML from the fragment arguments in a transparent WebView with JavaScript
 * enabled, in a layout without an action bar. onCreateView builds and configures the WebView, and
 * onActivityCreated runs after it to set the title and load the HTML, so the view exists before
 * the arguments are read. A single progress dialog can be shown and dismissed around longer work.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.test_show.R;

public class SimpleWebTextFragment extends TimedFragment {
	public static final String TAG = "SimpleWebTextFragment";
	public SimpleWebTextFragment() {
		fragmentTag = TAG;
	}
	protected WebView webView;
	protected int scrollPosition;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview_no_actionbar);
		this.useCustomBackground = false;

		webView = (WebView) parentView.findViewById(R.id.webview);
		// Fully transparent ARGB, so the layout's background shows through the page.
		webView.setBackgroundColor(0x00000000);
		webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");//so that javascript in webview can communicate with this class
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		Device.enableWebviewDebugging(activity, webView);
		
		return parentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			if (b.containsKey("title"))
				defaultBar.setTitle(b.getString("title"));
			if (b.containsKey("text"))
				webView.loadDataWithBaseURL(null, b.getString("text"), "text/html", "UTF-8", null);
		}
	}

	protected void showProgressDialog() {
		// Returns early so a second dialog is never stacked on one that is still showing.
		if(progressDialog != null && progressDialog.isShowing()){
			return;
		} else {
			progressDialog = ProgressDialog.show(activity, ShellUtils.localizeString(activity, "Syncing"), ShellUtils.localizeString(activity, "Please Wait"), true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			progressDialog.setCancelable(true);
		}

	}

	protected void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
}
