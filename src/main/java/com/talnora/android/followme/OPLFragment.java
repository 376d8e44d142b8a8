/*
 * Shows an online profile login form built from a template in a WebView, checks that its required
 * fields are filled, and posts the entered email and password to the server to link the account.
 * onActivityCreated starts InitializeOPLTask, which builds the form HTML in the background and
 * then, on the UI thread, attaches the TemplateForm to the WebView with this fragment as its
 * callback. A click on the submit link stores the URL in submitUrl and asks the form to check
 * itself; onCompleteCheck then calls login, which checks connectivity before running
 * OnlineProfileLoginTask. On success the credentials are saved, server-sourced user records are
 * deleted and the launch screen restarts with a forced sync.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.Utils.Html;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OPLFragment extends FMTemplateFragment implements TemplateForm.JavascriptCallbacks {
	public static final String TAG = "OPLFragment";
	
	/**
	 * Null until InitializeOPLTask.onPostExecute assigns it; onSubmitClick calls into it, so the
	 * form must have loaded before a submit link is handled.
	 */
	private TemplateForm templateForm = null;
	/**
	 * Carries the submit link URL from onSubmitClick to the asynchronous onCompleteCheck callback.
	 * It is cleared after each check, so a later completeness result without a new click does not
	 * start a login.
	 */
	private String submitUrl = null;

	/**
	 * Entry point for this screen. Once a connection is established, it opens
	 * ExternalLoginActivity when the externalOnlineProfile feature is on (default off). Otherwise
	 * it adds a new OPLFragment next to parentFragment, and only when the activity is a
	 * FragmentLauncher.
	 */
	public static void onlineProfileLogin(final Activity activity, final Fragment parentFragment){
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener(){
            @Override
            public void onConnectionEstablished() {
                if (SyncEngine.isFeatureEnabled(activity, "externalOnlineProfile", false)){
                    Intent intent = new Intent(activity, ExternalLoginActivity.class);
                    activity.startActivity(intent);
                }
                else {
                    Fragment frag = new OPLFragment();
                    if (activity != null && activity instanceof FragmentLauncher) {
                        ((PanesActivity) activity).addFragment(parentFragment, frag);
                    }
                }
            }
        });
	}
	
	public OPLFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);	
		setTimedAction("Online Profile Login");
		init();
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Form links use the app's URL scheme with a pseudo host. For example, the form action
        // "<scheme>://submitForm" parses to host "submitForm". Returning true keeps the WebView
        // from navigating to these links, and every other URL goes to the parent handler.
        Uri urlParts = Uri.parse(url);
        String hostName = urlParts.getHost();
        if ("submitForm".equals(hostName)) {
        	// Because the form method is GET, the field values travel in this URL's query string,
        	// which login parses later.
        	onSubmitClick(url);

        	return true;
		} else if ("oplHelp".equals(hostName)) {
			onHelpClick();
			return true;
		} else {
			return super.shouldOverrideUrlLoading(view, url);
        }
	}
	
	@Override
	public void onCompleteCheck(boolean complete) {
		try {
			if (complete && submitUrl != null) {
				login(submitUrl);
			} else {
				Toast.makeText(activity, SyncEngine.localizeString(activity, "OnlineProfileRequiredFieldError", "You must supply an email address and a password."), Toast.LENGTH_LONG).show();
			}
			submitUrl = null;
		} catch (Exception e) {
            FMApplication.handleSilentException(e);
			e.printStackTrace();
		}
	}

	@Override
	public void onLoadFinished(WebView view, final  String title) {
		// Fires the help manager's trigger for this screen once the page has finished loading.
		helpManager.trigger("ch_tmpl_opl");
	}
	
	private void init(){
		new InitializeOPLTask().execute();
	}
	
	/**
	 * Prefers a locally stored help screen. If the screens table has a non-deleted row named
	 * onlineProfileLoginHelp, that screen is rendered by ScreenRendererFragment. Otherwise a web
	 * help page built from the app's abbreviation opens in HTMLViewFragment with a localized
	 * "Help" title.
	 */
	private void onHelpClick() {
		FMDatabase db = FMDatabase.getDatabase(activity);
		QueryResults qr = db.rawQuery("SELECT serverId FROM screens WHERE name = ? AND deleted <> 1", new String[] {"onlineProfileLoginHelp"});
		Fragment frag;
		
		Bundle args = new Bundle();
		if (qr.moveToFirst()) {
			args.putString("name", "onlineProfileLoginHelp");
			frag = new ScreenRendererFragment();
			((ScreenRendererFragment) frag).fragmentTag = "ScreenRendererFragment_onlineProfileLoginHelp";
		} else {
			args.putString("url", "http://www.vendor.example/" + SyncEngine.abbreviation(activity) + "/iphone/loginhelp.html");
			args.putString("title", SyncEngine.localizeString(activity, "Help"));
			frag = new HTMLViewFragment();
		}
		frag.setArguments(args);

		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, frag);
		}
		
	}
	
	/**
	 * The completeness check answers asynchronously through onCompleteCheck, which reads the
	 * submitUrl stored here.
	 */
	private void onSubmitClick(String requestUrl){
		submitUrl = requestUrl;
		templateForm.checkFormComplete();
	}
	
	/**
	 * Pulls email and password from the submit URL's query parameters, trimmed of whitespace; a
	 * JSON parse error leaves both empty. The final copies let the anonymous connectivity listener
	 * capture them.
	 */
	private void login(String requestUrl){
		final String e, p;
		
		String email = "";
		String password = "";
		
		try {
			JSONObject params = TemplateForm.getQueryParams(requestUrl);
			email = params.optString("email", "").trim();
			password = params.optString("password", "").trim();
		} catch (JSONException err) {
			err.printStackTrace();
		}
		
		e = email;
		p = password;
		
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2(){

			@Override
			public void onConnectionDetermined(boolean connected,
					boolean capturedWifi) {
				// Captured Wi-Fi (connected, but behind a login or terms page) gets its own
				// message. Only a plain working connection starts the login task.
				if (connected && !capturedWifi){
					new OnlineProfileLoginTask(activity, e, p).execute();
				} else if (capturedWifi) {
					ConnectivityCheck.showConnectionError(
							activity, 
							SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"), 
							SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."), 
							false, 
							false);
				} else {
					ConnectivityCheck.showConnectionError(
							activity, 
							SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"), 
							SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."), 
							false, 
							false);
				}
			}
		});
		
	}

	/**
	 * Posts the credentials to the server's linkAccount endpoint while a progress dialog is
	 * showing, then reports the JSON response on the UI thread. The device id, install id and fmid
	 * go in the query string built by the constructor.
	 */
	private class OnlineProfileLoginTask extends AsyncTask<Void, Void, JSONObject>{
		private Context ctx;
		private ProgressDialog pd;
		private String url;
		private String emailAddress;
		private String password;
		private boolean requestComplete = true;
		
		public OnlineProfileLoginTask(Context ctx, String emailAddress, String password){
			this.ctx = ctx;
			this.emailAddress = emailAddress;
			this.password = password;
			
			url = SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/android/linkAccount"+
					"?device_id=" + SyncEngine.getDeviceId(ctx) +
					"&install_id=" + Installation.id(ctx) +
					"&fmid=" + SyncEngine.getFmid(ctx);
			
		}
		
		@Override
		public void onPreExecute() {
			// Every path through onPostExecute dismisses this dialog.
			pd = ProgressDialog.show(ctx, ShellUtils.localizeString(ctx, "Loading..."), ShellUtils.localizeString(ctx, "Please Wait"));
		}
		
		@Override
		public JSONObject doInBackground(Void... args) {
			try {
				URL u = new URL(url);
				
				HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
				
				urlConnection.setConnectTimeout(30 * 1000); //30 seconds;
				urlConnection.setReadTimeout(60 * 1000); //1 minute
				urlConnection.setRequestMethod("POST");
				urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				
				urlConnection.connect();
				// the username and password go in the form-encoded POST body, not in the query
				urlConnection.getOutputStream().write(("username=" + Uri.encode(emailAddress) + "&password=" + Uri.encode(password)).getBytes("UTF-8"));
				
				StringBuilder sb = new StringBuilder();
				// Each line is appended with a '\n' so the whole body is parsed as one JSON
				// document.
				BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
				String line;
				while ((line = br.readLine()) != null){
					sb.append(line);
					sb.append('\n');
				}
				
				System.out.println(sb.toString());
				JSONObject result = new JSONObject(sb.toString());
				
				requestComplete = true;
				return result;
				
			} catch (Exception e){
				// Any network, HTTP or JSON error ends here and returns null, which onPostExecute
				// shows as a server connection error.
				SyncEngine.filterExceptions(e);
				return null;
			}
		}
		
		@Override
		public void onPostExecute(JSONObject j){
			if (pd != null && pd.isShowing()){
				pd.dismiss();
			}
			// A response without an "error" key counts as an error because the default is true, so
			// only an explicit "error": false succeeds. For a non-null error response, the
			// server's "title" and "message" values are localized and shown; for null, a generic
			// server connection error is shown.
			if (j == null || j.optBoolean("error", true)){
				if (requestComplete){
					if (j != null){
						String title = j.optString("title");
						String message = j.optString("message");
						AlertDialog ad = new AlertDialog.Builder(ctx)
							.setTitle(SyncEngine.localizeString(ctx, title))
							.setMessage(SyncEngine.localizeString(ctx, message))
							.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
							.create();
						ad.show();
					} else {
						ConnectivityCheck.showConnectionError(
								activity, 
								SyncEngine.localizeString(ctx, "serverConnectionErrorTitle", "Unable to connect to server"), 
								SyncEngine.localizeString(ctx, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."), 
								false, 
								false);
					}
				} else {
					ConnectivityCheck.showConnectionError(
							activity, 
							SyncEngine.localizeString(ctx, "serverConnectionErrorTitle", "Unable to connect to server"), 
							SyncEngine.localizeString(ctx, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."), 
							false, 
							false);
				}
			} else {
				AlertDialog.Builder b = new AlertDialog.Builder(ctx);
				b.setTitle(SyncEngine.localizeString(ctx, "onlineLoginSuccessTitle", "Account linked successfully"));
				b.setMessage(SyncEngine.localizeString(ctx, "onlineLoginSuccessMessage", "Your account has been linked successfully.  This app will now download your profile."));
				// Not cancelable, so the user must press OK, and that runs the relinking steps
				// below.
				b.setCancelable(false);
				b.setPositiveButton(SyncEngine.localizeString(ctx, "OK", "OK"), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The launch screen is asked to sync at once with force_sync and no_delay.
						Intent refreshIntent = new Intent(ctx, LaunchScreen.class);
						refreshIntent.putExtra("force_sync", true);
						refreshIntent.putExtra("no_delay", true);
						
						SharedPreferences sp = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
						SharedPreferences.Editor spe = sp.edit();
						spe.putString("OnlineUsername", emailAddress);
						spe.putString("OnlinePassword", password);
						spe.putBoolean("unlocked", true);

						SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
						if (prefs.contains("oplDisconnected")) {
							// The current-time fallback, in seconds, is not used here because
							// contains has already confirmed the key exists.
							long bannerTime = prefs.getLong("oplDisconnected", (new Date()).getTime() / 1000);
							//copy the timestamp of the disconnection into the dismissal pref to hide the banner
							prefs.edit().putLong("loggedOutBannerDismissedOn", bannerTime).apply();
						}
						//clear out any old SSI/EI
						spe.putInt("SSI", 0);
						spe.putInt("EI", 0);
						// commit writes synchronously, so the saved credentials and cleared values
						// are stored before the launch screen starts.
						spe.commit();

						//delete out any local user records that are from the server
						UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userScheduleItems WHERE isFromServer <> 0");
						UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userExhibitorTags WHERE isFromServer <> 0");
						UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userExhibitorVisits WHERE isFromServer <> 0");

						// Finishes the current activity so the login form is not left behind the
						// restarted launch screen.
						activity.finish();
						ctx.startActivity(refreshIntent);
					}
				});
				b.show();
			}
		}
	}
	
	/**
	 * Builds the login form HTML off the UI thread. The form is kept in a field so onPostExecute
	 * can hand it to the fragment.
	 */
	private class InitializeOPLTask extends AsyncTask<Void, Void, String> {
		
		TemplateForm form = null;

		@Override
		public String doInBackground(Void... voids) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Online Profile Login"));
			
			Template template = FMTemplateTheme.getTemplate(activity, null, "online_profile_login", null);

			form = new TemplateForm(activity, template);

			// With GET, the field values end up in the action URL's query string, which login
			// reads with TemplateForm.getQueryParams.
			form.setFormMethod("get");

			form.setFormAction(SyncEngine.urlscheme(activity) + "://submitForm");
			form.createParagraph(Html.convertPlainTextToHtml(activity, SyncEngine.localizeString(activity, "onlineProfileExplanation", "This allows your online schedule and exhibitors to be imported. Changes on the show's website can take up to 24 hours to be imported."), 2));
			
			SharedPreferences sp = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
			
			String username = sp.getString("OnlineUsername", null);
			
			// The email field is prefilled with the saved username, or left empty when none is
			// stored; the password is never prefilled. Both fields are required.
			form.createSingleline("email", "text", SyncEngine.localizeString(activity, "onlineProfileUsername", "Email Address"), username, true);
			form.createSingleline("password", "password", SyncEngine.localizeString(activity, "onlineProfilePassword", "Password"), null, true);

			form.createSubmitButton(SyncEngine.localizeString(activity, "Submit"));
			
			// The help button appears unless the onlineProfileShowHelpButton feature is disabled
			// (default on). Its link is routed to onHelpClick by shouldOverrideUrlLoading.
			if (SyncEngine.isFeatureEnabled(activity, "onlineProfileShowHelpButton", true)) {
				template.assign("BUTTONURL", SyncEngine.urlscheme(activity) + "://oplHelp");
				template.parse("main.helpbutton");
			}

            return finishParsingTemplate(template);
		}

		@Override
        public void onPostExecute(final String html) {
			// The form is published and bound to the WebView and its callbacks before the HTML
			// loads, so links and completeness checks can reach this fragment.
			templateForm = form;
			templateForm.setWebview(webView);
			templateForm.setCallbacks(OPLFragment.this);
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			templateForm.setTemplateLoaded(activity);
        }
	}	
}
