/*
 * Queries the sync server's common_meeting_times endpoint for the current user paired with another
 * user's fmid and turns the reply into Date objects. sendRequest signs the GET with a timestamp
 * and verification hash and returns the parsed JSON or null, and parseResponse converts an "OK"
 * reply's times array of epoch seconds into dates. fetch runs both steps on the calling thread,
 * while backgroundFetch runs the request in an AsyncTask and gives the parsed list to a
 * TimeListener on the main thread.
 */
package com.talnora.android.followme.Sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.talnora.android.followme.SyncEngine;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonMeetingTimes {

    /**
     * AsyncTask.execute must be called from the main thread; the listener is called there too and
     * gets an empty list on any failure.
     */
    public static void backgroundFetch(final Context ctx, final String fmid, final TimeListener listener) {
        FetchMeetingTimesTask task = new FetchMeetingTimesTask(ctx, fmid, listener);
        task.execute();
    }

    /**
     * Does network I/O on the calling thread, so it must not run on the main thread; it returns an
     * empty list on failure.
     */
    public static List<Date> fetch(Context ctx, final String fmid) {
        return parseResponse(sendRequest(ctx, fmid));
    }

    protected static JSONObject sendRequest(Context ctx, String fmid) {
        JSONObject rObj = null;
        try {
            // Epoch seconds as a string; the same value is hashed into vh and sent as vts, so the
            // two travel together.
            String ts = Integer.toString((int) (new Date().getTime() / 1000F));
            String vh = SyncManager.generateVerificationHash(ctx, ts);
            String vfmid = SyncEngine.getFmid(ctx);
            // The current user's fmid is sent as both vfmid and a, with the other user's fmid as
            // b.
            String url = SyncEngine.getSyncEndpoint(ctx) + "/common_meeting_times?"
                    + "vh=" + vh + "&vfmid=" + vfmid + "&vts=" + ts
                    + "&a=" + vfmid + "&b=" + fmid + "&fmid=" + SyncEngine.getFmid(ctx) + "&secure_id=" + SyncEngine.getSecureId(ctx);
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            StringBuilder sb = new StringBuilder();
            InputStream in = urlConnection.getInputStream();

            // A non-200 reply yields null, which parseResponse reports as "Unknown Error".
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return rObj;
            }

            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            line = sb.toString();
            rObj = new JSONObject(line);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a body that is not valid JSON, ends in a null result.
            SyncEngine.filterExceptions(e);
        }

        return rObj;
    }

    protected static List<Date> parseResponse(JSONObject response) {
        List<Date> dates = new ArrayList<Date>();
        // Example: a null response, or one without a status field, logs "Unknown Error" and
        // returns an empty list.
        String status = (response != null) ? response.optString("status", "Unknown Error") : "Unknown Error";

        if ("OK".equals(status)) {
            JSONArray times = response.optJSONArray("times");
            if (times != null && times.length() > 0) {
                for (int i = 0; i < times.length(); i++) {
                    // Times are epoch seconds; the 1000L factor forces long arithmetic, so 60
                    // becomes 60000 ms.
                    dates.add(new Date(1000L * times.optLong(i)));
                }
            }
        } else {
            Log.w("CommonMeetingTimes", status);
        }

        return dates;
    }

    public static interface TimeListener {
        void onTimesReceived(List<Date> dates);
    }

    static class FetchMeetingTimesTask extends AsyncTask<Void, Void, JSONObject> {

        Context ctx;
        String fmid;
        TimeListener listener;

        public FetchMeetingTimesTask(Context ctx, String fmid, TimeListener listener) {
            this.ctx = ctx;
            this.fmid = fmid;
            this.listener = listener;
        }

        @Override
        public JSONObject doInBackground(Void... v) {
            return sendRequest(ctx, fmid);
        }

        @Override
        public void onPostExecute(JSONObject response) {
            // Runs on the main thread, so parsing and the listener callback both happen there.
            listener.onTimesReceived(parseResponse(response));
        }
    }
}
