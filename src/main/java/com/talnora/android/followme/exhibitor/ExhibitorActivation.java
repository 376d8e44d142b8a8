/*
 * Activates the device as an exhibitor device from a deep link that carries a token, exhibitor_id
 * and email. handleActivation packs the route parameters into an Intent for this activity.
 * onCreate shows a status text and starts an AsyncTask that POSTs those values, plus the device
 * and install ids, to the server. The task judges the response and stores the activation in the
 * "Prefs" preferences on success. Back on the main thread it either shows a success dialog that
 * restarts through LaunchScreen with a forced sync, or shows an error toast.
 */
package com.talnora.android.followme.exhibitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.Installation;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedActivity;
import com.talnora.android.followme.Utils.Links;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class ExhibitorActivation extends TimedActivity {

    /**
     * The task is kept in this field so onDestroy can cancel it.
     */
    private ActivateExhibitorDevice activationTask;

    public static Intent handleActivation(Context ctx, HashMap<String, String> uniqueRouteParams) {
        Intent activation = new Intent(ctx, ExhibitorActivation.class);
        activation.putExtra("token", uniqueRouteParams.get("token"));
        activation.putExtra("exhibitor_id", uniqueRouteParams.get("exhibitor_id"));
        activation.putExtra("email", uniqueRouteParams.get("email"));
        return activation;
    }

    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        TextView v = new TextView(this);
        v.setText("Activating exhibitor account..");
        this.setContentView(v);
        // All three extras must be present; an extra that holds null still passes containsKey.
        if (b != null && b.containsKey("token") && b.containsKey("exhibitor_id") && b.containsKey("email")) {
            String token = b.getString("token");
            String exhibitor_id = b.getString("exhibitor_id");
            String email = b.getString("email");
            // This is always a first activation, so network failures and non-200 responses count
            // as errors.
            activationTask = new ActivateExhibitorDevice(token, exhibitor_id, email, ExhibitorActivation.this, true);
            activationTask.execute();
        } else {
            v.setText("WIP: editTexts for exhibitor activation?");
        }
    }

    @Override
    protected void onDestroy() {
        if (activationTask != null) {
            // cancel(false) does not interrupt the running request; it stops onPostExecute, and
            // onCancelled runs in its place.
            activationTask.cancel(false);
        }
        super.onDestroy();
    }

    /**
     * The class is static and holds the activity through a WeakReference, so a long request does
     * not keep a destroyed activity alive; ctx holds the application context for work that
     * outlives the activity.
     */
    private static class ActivateExhibitorDevice extends AsyncTask<Void, Void, Boolean> {
        Context ctx;
        WeakReference<Activity> activityRef;
        String token, exhibitor_id, email;
        boolean isFirstActivation;

        public ActivateExhibitorDevice(String token, String exhibitor_id, String email, Context ctx, boolean isFirstActivation) {
            this.ctx = ctx.getApplicationContext();
            // The caller must pass an Activity as ctx, or this cast fails.
            this.activityRef = new WeakReference<Activity>((Activity) ctx);
            this.token = token;
            this.exhibitor_id = exhibitor_id;
            this.email = email;
            this.isFirstActivation = isFirstActivation;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                URL url = new URL(SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/device/activateLeads");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(10000);
                // The connect timeout is 10 s and the read timeout is 240000 ms.
                urlConnection.setReadTimeout(4 * 60 * 1000); //4 minutes
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);

                Map<String, String> postVars = new HashMap<String, String>();

                postVars.put("exhibitor_id", exhibitor_id);
                postVars.put("token", token);
                postVars.put("email", email);
                // ANDROID_ID and Installation.id are sent alongside the three values from the
                // link.
                postVars.put("device_id", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
                postVars.put("install_id", Installation.id(ctx));

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // Links.getNameValueQuery turns the map into the request body.
                writer.write(Links.getNameValueQuery(postVars));
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();

                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                System.out.println(urlConnection.getResponseCode());
                if (urlConnection.getResponseCode() != 200) {
                    // a non-200 response fails a first activation but is accepted for a repeat one
                    if (isFirstActivation) {
                        return false;
                    } else {
                        saveActivationInfo(ctx, exhibitor_id, token, email);
                        return true;
                    }
                } else {
                    String line = "";
                    StringBuilder sb = new StringBuilder();
                    // Reading stops at the first empty line as well as at the end of the stream,
                    // so only the text before a blank line is checked.
                    while ((line = reader.readLine()) != null && line.length() != 0) {
                        sb.append(line);
                    }
                    reader.close();
                    in.close();

                    System.out.println(sb.toString());

                    // The body checks run in order: text containing "false" saves and succeeds,
                    // text containing "true" fails, and an empty body saves and succeeds. Any
                    // other body falls through to return false; for example, {"error":false}
                    // succeeds.
                    if (sb.toString().contains("false")) {
                        SharedPreferences.Editor prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit();
                        saveActivationInfo(ctx, exhibitor_id, token, email);
                        return true;
                    } else if (sb.toString().contains("true")) {
                        return false;
                    } else if (sb.toString() == null || sb.toString().trim().length() == 0) {
                        saveActivationInfo(ctx, exhibitor_id, token, email);
                        return true;
                    }
                }
            } catch (UnknownHostException e) {
                // offline: only a repeat activation counts as success
                if (!isFirstActivation) {
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }


        public void onPostExecute(Boolean bool) {
            // The UI is skipped when the activity is gone or finishing, because a dialog needs a
            // live window.
            final Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (bool) {
                AlertDialog.Builder ad = new AlertDialog.Builder(activity);
                ad.setMessage(SyncEngine.localizeString(ctx, "activationSuccess", "Your device has been successfully activated."));
                ad.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK restarts the app through LaunchScreen with force_sync and no_delay,
                        // then finishes this activity.
                        Intent handleDestroyHelper = new Intent(activity, LaunchScreen.class);
                        handleDestroyHelper.putExtra("force_sync", true);
                        handleDestroyHelper.putExtra("no_delay", true);
                        activity.startActivity(handleDestroyHelper);
                        activity.finish();
                    }
                });
                ad.show();
            } else {
                Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Error"), Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Writes only once: when exhibitor_device is already true, nothing new is stored, so a
         * later activation keeps the first id, token and email.
         */
        private static void saveActivationInfo(Context ctx, String exhibitor_id, String token, String email) {
            SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            if (!prefs.getBoolean("exhibitor_device", false)) {
                edit.putBoolean("exhibitor_device", true);
                edit.putString("exhibitor_id", exhibitor_id);
                edit.putString("token", token);
                edit.putString("email", email);
                edit.commit();
            }
        }

    }

}
