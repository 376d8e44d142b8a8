/*
 * Links this device to an online account. init turns off cookies, caching and form and password
 * saving, checks connectivity, and loads the server's device-login page in the web view. When the
 * page moves to a URL with the app's own scheme, shouldOverrideUrlLoading reads email and password
 * from its query, checks connectivity again, and runs MDSTask. MDSTask posts the credentials with
 * the fmid, device id and install id, and reads the JSON "error" flag. On success it stores the
 * credentials, resets sync markers, deletes rows that came from the server, and restarts at
 * LaunchScreen with a forced sync. On failure it pops this fragment and shows an alert.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class MultiDeviceSyncFragment extends HTMLViewFragment {

    public final static String TAG = "MultiDeviceSyncFragment";


    /**
     * Sets the tag the base fragment uses to identify itself, and turns off its custom background.
     */
    public MultiDeviceSyncFragment(){
        fragmentTag = TAG;
        disableCustomBackground();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs after the base class has finished onActivityCreated.
        init();
    }

    private void init() {
        setActionBarTitle(SyncEngine.localizeString(activity,"Multi Device Sync"));

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(false);

        // keep the login page from caching or storing attendee data
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
        webView.clearHistory();
        webView.clearCache(true);
        webView.clearFormData();
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        // The page loads only when connected and not behind a captive Wi-Fi. Each of the other two
        // cases shows its own localized error dialog instead.
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(final boolean connected, boolean isCapturedWifi) {
                if (connected && !isCapturedWifi) {

                    SharedPreferences settings = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
                    // A missing FMID gives an empty string, so the URL ends in "fmid=". For FMID
                    // 42 the URL is <server>/<abbreviation>/attendee/device_login?fmid=42.
                    String fmid = settings.getString("FMID","");
                    webView.loadUrl(SyncEngine.getServerUrl(activity)+"/"+SyncEngine.abbreviation(activity)+
                            "/attendee/device_login?fmid=" + fmid);
                }else if(isCapturedWifi){

                    // captured wifi
                    ConnectivityCheck.showConnectionError(activity, SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"),
                            SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
                            false, false);

                } else {
                    // No Internet connection
                    ConnectivityCheck.showConnectionError(activity, SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"),
                            SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
                            false, false);
                }
            }
        });
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {

        FMApplication.disableStrictMode();

        Uri uri = Uri.parse(url);
        // Returning false leaves any URL with a different scheme for the web view to load as
        // usual.
        if (uri == null || !uri.getScheme().equals(SyncEngine.urlscheme(activity))) {
            // not my scheme, this press wasn't meant for me
            return false;
        }

        // Each query name maps to the value getQueryParameter returns for it. A missing email or
        // password stays null.
        HashMap<String, String> parameters = new HashMap<String, String>();
        if (uri.getQuery() != null)
        {
            Set<String> names = uri.getQueryParameterNames();

            for (String name : names)
            {
                parameters.put(name, uri.getQueryParameter(name));
            }
        }
        final String email = parameters.get("email");
        final String password = parameters.get("password");

        // Connectivity is checked again right before the network call, because it may have changed
        // since the page was loaded.
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(final boolean connected, boolean isCapturedWifi) {
                if (connected && !isCapturedWifi) {
                    //everything is well
                    new MDSTask(email, password).execute();

                }else if(isCapturedWifi){

                    // captured wifi
                    ConnectivityCheck.showConnectionError(activity, SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"),
                            SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
                            false, false);

                } else {
                    // No Internet connection
                    ConnectivityCheck.showConnectionError(activity, SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"),
                            SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
                            false, false);
                }
            }
        });

        // Returns true for every app-scheme URL, even when the connectivity check leads to an
        // error dialog rather than the task.
        return true;
    }

    @Override
    public void onWebViewError(WebView view, int errorCode, String description, String failingUrl) {
        // Any web view load error shows the same server-connection dialog, whatever the error
        // code.
        ConnectivityCheck.showConnectionError(activity,
                SyncEngine.localizeString(activity, "serverConnectionErrorTitle","Unable to connect to server"),
                SyncEngine.localizeString(activity, "serverConnectionErrorBody","The app is unable to connect to our servers at this time, please try again in a few minutes."),
                false,false);

    }

    /**
     * The Boolean result means "error": true means failure and false means the account was linked.
     */
    private class MDSTask extends AsyncTask<Void, Void, Boolean> {

        private String email;
        private String password;

        public MDSTask(String email, String password){
            this.email = email;
            this.password = password;
        }
        /**
         * Runs on the UI thread and shows a spinner that cannot be cancelled, and onPostExecute
         * dismisses it.
         */
        @Override
        protected void onPreExecute() {
            // Start spinner
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(SyncEngine.localizeString(activity,"Loading") + "...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // Starts as true, so any exception (network, I/O or JSON parsing) is reported as a
            // failure.
            boolean isError = true;
            // Builds
            // <server>/<abbreviation>/android/linkAccount?fmid=<fmid>&device_id=<id>&install_id=<install
            // id>, which names the device.
            String url = SyncEngine.getServerUrl(activity)+"/"+SyncEngine.abbreviation(activity)+"/android/linkAccount?fmid="+
                    SyncEngine.getFmid(activity)+"&device_id="+
                    SyncEngine.getDeviceId(activity)+
                    "&install_id="+ Installation.id(activity);
            // the username and password go in the form-encoded POST body, not in the query
            String body = "username="+Uri.encode(email)+
                    "&password="+Uri.encode(password);

            try {
                URL urlload = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) urlload.openConnection();
                // Waits up to 30 seconds to connect and 60 seconds for each read.
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(60000);
                urlConnection.setRequestMethod("POST");
                urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.connect();
                // The body is written as UTF-8 bytes in the form-encoded shape declared above.
                urlConnection.getOutputStream().write(body.getBytes("UTF-8"));
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                String line;
                // Reads the whole response line by line, adding a newline after each line, before
                // parsing it as one JSON object.
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append('\n');
                }
                System.out.println(builder.toString());
                JSONObject result = new JSONObject(builder.toString());

                // optBoolean falls back to true, so a response without an "error" key counts as a
                // failure.
                isError = result.optBoolean("error",true);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return isError;
        }


        @Override
        public void onPostExecute(Boolean result) {
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            // A false result means the server reported no error.
            if(!result){
                SharedPreferences settings = ShellUtils.getSharedPreferences(activity,"Prefs", Context.MODE_PRIVATE);
                // success!
                SharedPreferences.Editor spe = settings.edit();
                spe.putString("OnlineUsername", email);
                spe.putString("OnlinePassword", password);
                spe.commit();
                // reset timestamps
                SharedPreferences.Editor lastItemTimestamps = settings.edit();
                lastItemTimestamps.putInt("SSI", 0);
                lastItemTimestamps.putInt("EI", 0);
                lastItemTimestamps.commit();

                // reset local userdb
                UserDatabase.getDatabase(activity).execSQL(
                        "DELETE FROM userScheduleItems WHERE isFromServer <> 0");
                UserDatabase.getDatabase(activity).execSQL(
                        "DELETE FROM userExhibitorTags WHERE isFromServer <> 0");
                UserDatabase.getDatabase(activity).execSQL(
                        "DELETE FROM userExhibitorVisits WHERE isFromServer <> 0");
                UserDatabase.getDatabase(activity).execSQL(
                        "DELETE FROM userAbstractTags WHERE isFromServer <> 0");

                // The same editor is used again for a third commit, which marks the profile as
                // edited and removes mds_id.
                lastItemTimestamps.putBoolean("FM_Profile_Edited", true);
                lastItemTimestamps.remove("mds_id");
                lastItemTimestamps.commit();

                // Starts LaunchScreen with the force_sync and no_delay extras set, then finishes
                // the current activity.
                Intent i = new Intent(activity, LaunchScreen.class);
                i.putExtra("force_sync", true);
                i.putExtra("no_delay", true);
                activity.startActivity(i);

                activity.finish();
            } else {
                // The fragment is popped before the non-cancelable alert appears, and the alert's
                // OK button only dismisses it.
                popLastFragment();
                AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
                alertbox.setMessage(SyncEngine.localizeString(activity,"multiDeviceSyncFail","Your account could not be linked."));
                alertbox.setTitle(SyncEngine.localizeString(activity,"Error"));
                alertbox.setCancelable(false);
                alertbox.setPositiveButton(SyncEngine.localizeString(activity, "Ok"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertbox.show();
            }
        }
    }
}
