/*
 * Sends one batched, gzip-compressed JSON POST for every registered SyncType and hands each type
 * its part of the reply. Callers add types and then call sync, or call backgroundSync, which runs
 * sync in an AsyncTask and calls the callback on the main thread. generateRequestObject keys each
 * type's request by getType and signs the batch with a timestamp and a verification hash.
 * parseResponseObject routes the responses back by the same keys. Network, HTTP and parse failures
 * are logged and swallowed, so callers never receive an error result.
 */
package com.talnora.android.followme.Sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils.Crypt;
import com.talnora.android.followme.test_show.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SyncManager {
	/**
	 * Names the preferences file that holds one sequence int per sync type model.
	 */
	public static final String SYNC_PREFS = "SYNC_PREFS";
	protected static final String VERSION_PATH = "v1";
	
    protected List<SyncType> mSyncTypes = new ArrayList<SyncType>();
    
    /**
     * Returns 0 when no sequence has been stored for the model.
     */
    public static int getTypeSequence(Context context, String syncTypeModel) {
    	SharedPreferences prefs = ShellUtils.getSharedPreferences(context, SYNC_PREFS, Context.MODE_PRIVATE);
    	return prefs.getInt(syncTypeModel, 0);
    }
    
    public static void setTypeSequence(Context context, String syncTypeModel, int sequence) {
    	SharedPreferences prefs = ShellUtils.getSharedPreferences(context, SYNC_PREFS, Context.MODE_PRIVATE);
    	prefs.edit().putInt(syncTypeModel, sequence).commit();
    }
    
    /**
     * Builds the SHA-1 hex of fmid, then the SHA-1 hex of abbreviation plus timestamp, then the
     * secure id. The timestamp must be the same string that is sent in the request.
     */
    public static String generateVerificationHash(Context context, String requestTimestamp) {
        return Crypt.SHA1HexHash(
                SyncEngine.getFmid(context) +
                Crypt.SHA1HexHash(
                        SyncEngine.abbreviation(context) +
                        requestTimestamp
                ) +
                SyncEngine.getSecureId(context)
        );
    }
    
    public String getSyncEndpoint(Context context) {
        StringBuilder url = new StringBuilder();
        
        // The staging URL is used only when dev mode and the staging setting are both on.
        if (SyncEngine.isDevMode(context) && SyncEngine.useStagingServer(context)) {
            url.append(context.getString(R.string.server_sync_url_staging));
        } else {
            url.append(context.getString(R.string.server_sync_url));
        }
        
        return url.append("/") 
                .append(SyncEngine.abbreviation(context))
                .append("/")
                .append(VERSION_PATH)
                .append("?fmid=")
                .append(SyncEngine.getFmid(context))
                .append("&secure_id=")
                .append(SyncEngine.getSecureId(context))
                .toString();
    }
    
    public void add(SyncType st) {
        mSyncTypes.add(st);
    }
    
    public boolean isEmpty() {
        return mSyncTypes.isEmpty();
    }
    
    /**
     * Blocking network I/O: Android throws on network access from the main thread, so call this
     * from a worker thread as BackgroundSyncTask does. It waits up to 10 s to connect and 60 s for
     * each read.
     */
    public void sync(final Context context) {
        try {
            JSONObject requestObject = generateRequestObject(context);
            
            URL url = new URL(getSyncEndpoint(context));
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.addRequestProperty("Content-Encoding", "gzip");
            conn.addRequestProperty("Content-Type", "application/octet-stream");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();

            GZIPOutputStream out = null;
            try {
                // Closing the gzip stream in finally writes its trailer before the response is
                // read.
                out = new GZIPOutputStream(conn.getOutputStream());
                out.write(requestObject.toString().getBytes("UTF-8"));
            } finally {
                if (out != null) {
                    out.close();
                }
            }

            // Any status other than 200 is only logged, and no type's response is parsed.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                BufferedReader in = null;
                StringBuilder response = new StringBuilder();
                String line;

                try {
                    in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                        response.append('\n');
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
                JSONObject responseObject = new JSONObject(response.toString());
                // A reply with error set to true is logged, and no type sees it.
                if (responseObject.has("error") && responseObject.optBoolean("error", false)) {
                    Log.w("SyncManager", "Sync Error: " + responseObject.optString("message"));
                } else {
                    parseResponseObject(context, responseObject);
                }
            } else {
                Log.w("SyncManager", "Sync Error: " + conn.getResponseCode() + ": " + conn.getResponseMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            SyncEngine.filterExceptions(e);
        }
    }
    
    public void backgroundSync(Context context, SyncCompleteCallback callback) {
        new BackgroundSyncTask(context, callback).execute();
    }
    
    class BackgroundSyncTask extends AsyncTask<Void, Void, Void> {
        Context ctx;
        SyncCompleteCallback callback;
        public BackgroundSyncTask(Context ctx, SyncCompleteCallback callback) {
            this.ctx = ctx;
            this.callback = callback;
        }
        @Override
        public Void doInBackground(Void... params) {
            sync(ctx);
            return null;
        }
        @Override
        public void onPostExecute(Void result) {
            if(callback != null) {
                // This fires even when sync failed, so it signals completion, not success.
                callback.onManagerSyncComplete();
            }
        }
    }

    /**
     * A type whose request throws is left out while the rest are still sent. Types that share a
     * getType value overwrite each other, and the later one wins.
     */
    protected JSONObject generateRequestObject(Context context) throws JSONException {
        JSONObject requests = new JSONObject();

        for(SyncType st: mSyncTypes) {
            try {
                requests.put(st.getType(), st.generateRequestObject(context));
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        JSONObject rval = new JSONObject();
        // Seconds since the epoch, cast to int. The same value feeds both the timestamp field and
        // the token.
        int timestamp = (int)(new Date().getTime() / 1000L);
        rval.put("fmid", SyncEngine.getFmid(context));
        rval.put("timestamp", timestamp);
        rval.put("token", generateVerificationHash(context, Integer.toString(timestamp)));
        rval.put("requests", requests);
        return rval;
    }

    protected void parseResponseObject(Context context, JSONObject responseObject) {
        JSONObject responses = responseObject.optJSONObject("responses");
        // An absent or empty responses object leaves every type untouched. A failure in one type's
        // parsing does not stop the others.
        if(responses != null && responses.length() >= 1) {
            for(SyncType st: mSyncTypes) {
                try {
                    if(responses.has(st.getType())) {
                        st.parseResponseObject(context, responses.optJSONObject(st.getType()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
            }
        }
    }
    
    public interface SyncCompleteCallback {
        public void onManagerSyncComplete();
    }
}
