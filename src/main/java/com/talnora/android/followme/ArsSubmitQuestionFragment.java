/*
 * Shows a page where the user types a free-text question for one ARS session and sends it. The
 * init task installs the WebViewClient and a JavaScript interface on the UI thread. It then reads
 * the session title and builds the ars_question template in the background, and finally loads the
 * page, focuses it and triggers the help topic. Submit links from the page reach the client's
 * shouldOverrideUrlLoading, which passes the question query parameter to submitQuestion. After a
 * question is received, the text area is cleared, and the fragment pops back to the
 * multiple-choice screen when that screen opened it.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.Template.Template;

import org.json.JSONObject;

public class ArsSubmitQuestionFragment extends ArsTemplateFragment implements Ars.ArsQuestionListener {

	public static final String TAG = "ArsSubmitQuestionFragment";
	public static final String CAPTION_CONTEXT = "Ars";

	/**
	 * Localized in doInBackground so submitQuestion can show it straight away.
	 */
	private String arsEmptyQuestionError;
	
	protected String title;
	private String currentQuestionId;

	public ArsSubmitQuestionFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("ARS Question View");
		setTimedId(this.serverId);

		init();
		Log.d("debug",TAG);
	}
	
	private void init() {
		new ArsSubmitQuestionInitTask().execute();
	}

	
	/**
	 * Ignores polls with no result. Status OK and the error No open questions both show a green
	 * Accepting Questions caption; any other error shows red with the localized error text.
	 */
	public void onPollComplete(String status, JSONObject result) {
		
		if (result == null)
			return;
		
		currentQuestionId = result.optString("question_id", null);
		
		if (status == null || status.equals("nonetconnection"))
			setConnectivityIndicatorRed(SyncEngine.localizeString(activity, "Disconnected"));
		
		else {
			if("OK".equals(result.optString("status")))
				setConnectivityIndicatorGreen(SyncEngine.localizeString(activity, "Accepting Questions"));
			
			else {
				String error = result.optString("error");				
				if("No open questions".equals(error))
					setConnectivityIndicatorGreen(SyncEngine.localizeString(activity, "Accepting Questions"));
				else 
					setConnectivityIndicatorRed(SyncEngine.localizeString(activity, error));
			}
		}
	}
	
	/**
	 * Sets the indicator colour from the flag, using the caller's caption; the overload below uses
	 * the fixed captions Online and Disconnected.
	 */
	public void setConnectivityStatus(boolean connected, String message) {
		if (connected)
			setConnectivityIndicatorGreen(message);
		else setConnectivityIndicatorRed(message);
	}
	
	public void setConnectivityStatus(boolean connected) {
		if (connected)
			setConnectivityIndicatorGreen("Online");
		else setConnectivityIndicatorRed("Disconnected");
	}

	@Override
	public void onQuestionReceived() {
		clearText();
		Bundle args = getArguments();
		
		if(args != null) {
			if("multiple-choice".equals(args.getString("prev-screen")))
				popLastFragment();
		}
	}
	
	
	private void clearText() {
		// Empties every .ars-textarea element through the page's $ function.
		webView.loadUrl("javascript:$('.ars-textarea').val('')");
	}
	
	
	private void submitQuestion(String question) {
		// An empty question shows the error toast and reloads the page instead of being submitted.
		if(question.length() == 0){
			Toast.makeText(activity, arsEmptyQuestionError, Toast.LENGTH_SHORT).show();
			
			if(webView != null)
				webView.reload();
			
		}
		else
			Ars.submitQuestion(activity, serverId, question, this);
	}
	
	private class ArsSubmitQuestionWebViewClient extends HTMLViewWebViewClient {
		  
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	
			// Acts only below API level N; from N on, WebView calls the WebResourceRequest
			// overload, so each submit link is handled once. Both overloads return true, so the
			// WebView itself loads no link.
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.N ) {
				Uri uri = Uri.parse(url);
				if( uri.getScheme().equals("submit") ) {
					submitQuestion(uri.getQueryParameter("question"));
				}
			}
			return true;
		}
		
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view,
	                                            WebResourceRequest request)
		{
			Uri uri = Uri.parse(request.getUrl().toString());
			if( uri.getScheme().equals("submit") )
			{
				submitQuestion(uri.getQueryParameter("question"));
			}
			return true;
	    }
		
		@Override    
	    public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
	        // Once the page has loaded, focusing the WebView and showing the soft keyboard lets
	        // the user type the question at once.
	        if (webView.requestFocus()) {
				InputMethodManager mgr = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
				
				webView.requestFocus();
	        }
		}
	};
	
	WebViewClient client;

	protected class ArsSubmitQuestionInitTask extends AsyncTask<Void, Void, String> {

		@Override
		public void onPreExecute() {
			// Installed on the UI thread before the page is loaded, so submit links go through
			// this client.
			client = new ArsSubmitQuestionWebViewClient();
			
			webView.setWebViewClient(client);
			webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
			
		}

		@Override
		public String doInBackground(Void... arg0) {
			Template fragmentTemplate;
			
			// Without a serverId no title is looked up, and onPostExecute falls back to ARS.
			if(serverId != null && serverId.length() > 0) {
				try {
					Event session = Ars.getSession(activity, serverId);
					
					if(session != null) {
						if(session.title != null) {
							title = session.title;
						}
					}
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}

			arsEmptyQuestionError = SyncEngine.localizeString(activity, "arsEmptyQuestionError", "Please enter a question to ask.");
			
			fragmentTemplate = FMTemplateTheme.getTemplate(activity, ArsSubmitQuestionFragment.CAPTION_CONTEXT, "ars_question", null);
			fragmentTemplate.assign("URLSUBMITQUESTION", "submit://");
			return finishParsingTemplate(fragmentTemplate);
		}

		@Override
		public void onPostExecute(String html) {
			setActionBarTitle(title != null && title.length() > 0 ? title : SyncEngine.localizeString(activity, "ARS"));

			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null); 
			webView.requestFocus(View.FOCUS_DOWN);

			helpManager.trigger("ch_tmpl_ars_question");
		}
	}
}
