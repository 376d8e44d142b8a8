/*
 * Submits a friend code to the server off the UI thread and reports the result through
 * FriendCodeEntryCallback. doInBackground first calls SyncEngine.sendUserInformation and stops
 * early if a deletion marker is stored. Otherwise it sends a GET request to the URL built by
 * getFriendCodeSubmitUrl and turns the reply into a localized message. It records the outcome in
 * the success and connectionError fields, which onPostExecute reads on the UI thread to invoke the
 * callback.
 */
package com.talnora.android.followme.friend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.talnora.android.followme.Installation;
import com.talnora.android.followme.SyncEngine;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Background task that submits a friend code to the server.
 *
 */
public class FriendCodeEntryTask extends AsyncTask<Void, Void, String> {

    /**
     * This is true only when the server's reply body is exactly OK.
     */
    boolean success = false;
    /**
     * This is set only by the generic catch, so the callback can tell a network failure from a
     * rejected code.
     */
    boolean connectionError = false;
    Context ctx;
    String code;
    FriendCodeEntryCallback callback;
    String captionContext;
    
    /**
     * Interface defines what needs to be implemented to use a FriendCodeEntryTask
     * 
     */
    public interface FriendCodeEntryCallback {
        /**
         * success and connectionError are never both true, and message is the localized text
         * returned by doInBackground.
         */
        public void onCodeSubmitComplete(boolean success, String message, boolean connectionError);
    }
    

    
    public FriendCodeEntryTask(Context ctx, String code, FriendCodeEntryCallback callback, String captionContext) {
        this.ctx = ctx;
        this.code = code;
        this.callback = callback;
        this.captionContext = captionContext;
    }
    
    @Override
    protected String doInBackground(Void... params) {
        SyncEngine.sendUserInformation(ctx);
        
        SharedPreferences permStorage = ctx.getSharedPreferences("PermLockPrefs", Context.MODE_PRIVATE);
        // The presence of deleteRequestId alone ends the task before any request is sent, with
        // both flags left false.
        if (permStorage.contains("deleteRequestId")) {
            success = false;
            return SyncEngine.localizeString(ctx, "User deleted.");
        }
        // Dashes are stripped, so a code typed as ABC-123 is sent as ABC123.
        code = code.replace("-", "");
        String url = getFriendCodeSubmitUrl(ctx, code);
        
        try {
            URL url_ = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) url_.openConnection();
            // Exceeding the 10-second connect limit or the 60-second read limit throws into the
            // generic catch, which reports a connection error.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
    
            StringBuilder contents = new StringBuilder();

            InputStream in = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            int len;
            
            while ((len = in.read(buffer)) > 0) {
                for (int i = 0; i < len; i++) {
                    // Each byte becomes one char, so a two-byte body OK yields the string compared
                    // below.
                    contents.append((char) buffer[i]);
                }
            }
            
            if (contents.toString().equals("OK")) {
                success = true;
                return SyncEngine.localizeString(ctx, "Friend added", "Friend added", captionContext);
            } else {
                return SyncEngine.localizeString(ctx, "invalidFriendCodeMessage", "Invalid friend code, friend not added", captionContext);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return SyncEngine.localizeString(ctx, "invalidFriendCodeMessage", "Invalid friend code, friend not added", captionContext);
        } catch (Exception e) {
            e.printStackTrace();
            connectionError = true;
            return SyncEngine.localizeString(ctx, "serverCommunicationError", "Error communicating with server, please try again", captionContext);
        }
    }
    
    
    @Override
    public void onPostExecute(String message) {

        if (callback != null) {
            callback.onCodeSubmitComplete(success, message, connectionError);
        }
    }


    /**
     * The code is concatenated into the token parameter as given, so callers must strip dashes
     * first, as doInBackground does.
     */
    public static String getFriendCodeSubmitUrl(Context ctx, String code) {

        String deviceId = SyncEngine.getDeviceId(ctx);
        
        return SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/android/acceptFriend?device_id=" + deviceId
            + "&token=" + code + "&install_id=" + Installation.id(ctx) + "&fmid=" + SyncEngine.getFmid(ctx);
    }
}
