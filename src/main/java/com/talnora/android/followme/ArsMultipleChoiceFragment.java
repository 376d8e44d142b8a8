/*
 * Shows a multiple-choice answer pad for one ARS session in a WebView and sends the tapped answer
 * for the question that is currently open. After the activity is created, the fragment registers
 * itself as URL listener and runs a background task that builds the page from a template, then
 * loads that page on the UI thread. Answer links use the arsmulti scheme and arrive in
 * overrideUrl. Poll results arrive in onPollComplete, which records the open question id and the
 * isLive flag that overrideUrl checks. An answer is sent only after a poll has supplied a
 * non-empty question id.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.myprofile.MyProfileRepository;

import org.json.JSONObject;

public class ArsMultipleChoiceFragment extends ArsTemplateFragment implements FMTemplateFragment.URLListener {

	public static final String TAG = "ArsMultipleChoiceFragment";
	public static final String CAPTION_CONTEXT = "Ars";

	private static final String MULTIPLE_CHOICE_URLSCHEME = "arsmulti";

	/**
	 * Last status caption set by onPollComplete; overrideUrl shows it in the error dialog when an
	 * answer is tapped while not live.
	 */
	protected String statusMessage;
	protected String title;

	private String currentQuestionId;
	
	/**
	 * True only after a poll reports status OK; every other poll outcome sets it back to false.
	 */
	boolean isLive;
	
	public ArsMultipleChoiceFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("ARS Clicker View");
		setTimedId(this.serverId);
		
		this.setURLListener(this);
		
		init();
	}
	
	
	private void init() {
		new InitializeArsMultipleChoiceTask().execute();
	}

	@Override
	public boolean overrideUrl(WebView view, String url) {
		Uri uri = Uri.parse(url);

		if(uri.getScheme().equals(MULTIPLE_CHOICE_URLSCHEME)) {
			if(SyncEngine.isFeatureEnabled(activity, "arsProfileRequired", false)) {
				if(MyProfileRepository.profileFilledOut(activity))
					submitResponse(uri.getHost());
				else
					displayMyProfileRequiredDialog();
			}
			else {
				if (isLive) {
					submitResponse(uri.getHost());
				} else {
					String msg = statusMessage;
					
					// Falls back to a generic connection message when no poll has set a status
					// caption yet.
					if (msg == null || msg.length() < 1)
						msg = SyncEngine.localizeString(activity, "arsConnectionError", "Error connecting to server.  Please check your internet connection.");
					
					new AlertDialog.Builder(activity)
							.setTitle(SyncEngine.localizeString(activity, "Error"))
							.setMessage(msg)
							.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
							})
							.setCancelable(true)
							.create().show();
					
					return true;
				}
			}
		}
		
		else if(uri.getScheme().equals("askquestion")) {
			// The new fragment gets a copy of this fragment's arguments plus prev-screen, which
			// ArsSubmitQuestionFragment reads to pop back here after a question is sent.
			ArsSubmitQuestionFragment fragment = new ArsSubmitQuestionFragment();
			Bundle args = new Bundle(getArguments());
			args.putCharSequence("prev-screen", "multiple-choice");
			fragment.setArguments(args);
			addFragment(fragment);
		}

		// Returns true on every path, unknown schemes included.
		return true;
	}

	@Override
	public void onPollComplete(String status, JSONObject result) {

		try {
			// A missing question_id yields null, and submitResponse then drops any answer.
			currentQuestionId = (result != null) ? result.optString("question_id", null) : null;

			if(status == null || status.equals("nonetconnection")) {
				statusMessage = SyncEngine.localizeString(activity, "Disconnected");
				setConnectivityIndicatorRed(statusMessage);
				isLive = false;
			}
			else if("OK".equals(result.optString("status"))){
				statusMessage = SyncEngine.localizeString(activity, "Question Available");
				setConnectivityIndicatorGreen(statusMessage);
				isLive = true;
			}
			else {
				String error;
				if(result != null)
					error = result.optString("error");
				else error = "No open questions";
				
				// Worked case: while live, a poll with error No open questions turns the indicator
				// yellow and clears isLive, so the next identical poll takes the red branch and
				// shows the localized error instead.
				if (isLive && error.equals("No open questions")) {
					statusMessage = SyncEngine.localizeString(activity, "Waiting for question");
					setConnectivityIndicatorYellow(statusMessage);
					isLive = false;
				} else {
					statusMessage = SyncEngine.localizeString(activity, error);
					setConnectivityIndicatorRed(statusMessage);
					isLive = false;
				}
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Maps two flags to the indicator with fixed English captions: not connected is red, connected
	 * without a question is yellow, connected with one is green.
	 */
	public void setConnectivityStatus(boolean connected, boolean available) {
		if(connected) {
			if(available)
				setConnectivityIndicatorGreen("Question Available");
			else setConnectivityIndicatorYellow("Waiting for question");
		}
		else
			setConnectivityIndicatorRed("Disconnected");
	}

	
	private class InitializeArsMultipleChoiceTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * Written in doInBackground and read in onPostExecute to choose the help topic.
		 */
		private boolean hasQuestion = false;

		@Override
		protected String doInBackground(Void... arg0) {
			Template fragmentTemplate = null;
			try {
				CoreAppsDatabase database = CoreAppsDatabase.getInstance(activity);
				// Loads the non-deleted session whose serverId matches; with no match the template
				// stays null and is still handed to finishParsingTemplate.
				Event currentSession = database.load(Event.class, "serverId = ? AND deleted <> 1", new String[]{ serverId });
				
				if(currentSession != null) {
					title = currentSession.title;

					fragmentTemplate = FMTemplateTheme.getTemplate(activity, ArsMultipleChoiceFragment.CAPTION_CONTEXT, "ars_multichoice", null);
					fragmentTemplate.assign("URLA", MULTIPLE_CHOICE_URLSCHEME + "://A");
					fragmentTemplate.assign("LABELA", "A");
					fragmentTemplate.assign("URLB", MULTIPLE_CHOICE_URLSCHEME + "://B");
					fragmentTemplate.assign("LABELB", "B");
					fragmentTemplate.assign("URLC", MULTIPLE_CHOICE_URLSCHEME + "://C");
					fragmentTemplate.assign("LABELC", "C");
					fragmentTemplate.assign("URLD", MULTIPLE_CHOICE_URLSCHEME + "://D");
					fragmentTemplate.assign("LABELD", "D");
					fragmentTemplate.assign("URLE", MULTIPLE_CHOICE_URLSCHEME + "://E");
					fragmentTemplate.assign("LABELE", "E");
					fragmentTemplate.assign("URLF", MULTIPLE_CHOICE_URLSCHEME + "://F");
					fragmentTemplate.assign("LABELF", "F");
					// The ask-question button is parsed into the page only when the session has
					// questions enabled.
					if (currentSession.questionsEnabled.intValue() != 0) {
						fragmentTemplate.assign("ASKQUESTIONURL", "askquestion://");
						fragmentTemplate.parse("main.askbutton");
						hasQuestion = true;
					}
				}

				return finishParsingTemplate(fragmentTemplate);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
			// Null on any exception; onPostExecute then skips loading the page but still sets the
			// title and help topic.
			return null;
		}

		@Override
		public void onPostExecute(String html) {

			setActionBarTitle(title != null && title.length() > 0 ? title : SyncEngine.localizeString(activity, "ARS"));

			if(webView != null) {
				// Added before the HTML is loaded so the page's scripts can reach it as Android.
				webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
				if(html != null)
					webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}

			if(hasQuestion) helpManager.trigger("ch_tmpl_ars_mult_question");
			else helpManager.trigger("ch_tmpl_ars_mult");
		}
	}

	
	private void submitResponse(String response) {
		if(currentQuestionId != null && currentQuestionId.length() > 0)
			Ars.submitResponse(activity, currentQuestionId, response);
	}
}
