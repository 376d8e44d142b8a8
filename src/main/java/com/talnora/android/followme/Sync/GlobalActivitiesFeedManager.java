/*
 * Fetches one page of the global activity feed over HTTP on a background thread, rewrites listed
 * image fields to locally cached URIs, and writes each activity into the globalActivities table.
 * downloadGlobalActivities builds the request URL and runs an AsyncTask. Its onPostExecute reads
 * the whole table back through getCachedActivities, so the listener receives the cached rows
 * whether or not the download succeeded. Rows are inserted with replace-on-conflict, and
 * clearExisting empties the table first, which is how a refresh differs from adding a further
 * page.
 */
package com.talnora.android.followme.Sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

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

public class GlobalActivitiesFeedManager {

    /**
     * Called on the main thread once per download. result is false on any failure, and totalPages
     * comes from the response's "pages" field (0 when absent or on failure). activities holds
     * every stored row, not just the page that was fetched.
     */
    public interface FeedListener {
        void feedUpdated(boolean result, int totalPages, List<JSONObject> activities);
    }

    public static final String CAPTION_CONTEXT = "GlobalActivityFeed";

    /**
     * page and limit go straight into the query string, and a limit of 0 or less leaves the limit
     * parameter out. afterDate is sent as Unix seconds. filterQueryString is appended verbatim, so
     * it must carry its own leading "&". listener must be non-null, since onPostExecute calls it
     * in every case.
     */
    public static void downloadGlobalActivities(final Context ctx, final int page, final int limit,
                                                final boolean clearExisting, final String filterQueryString,
                                                final Date afterDate, final FeedListener listener) {
        AsyncTask<Void, Integer, JSONObject> task = new AsyncTask<Void, Integer, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                JSONObject responseObject = null;

                try {
                    ArrayList<JSONObject> objects = new ArrayList<>();

                    // Uses the MDS id when it is non-empty and falls back to the fmid otherwise;
                    // fmid is also sent as its own parameter in either case.
                    String id = SyncEngine.getMdsId(ctx);
                    if (id == null || id.length() <= 0) {
                        id = SyncEngine.getFmid(ctx);
                    } else {
                        id = SyncEngine.getMdsId(ctx);
                    }

                    String url = SyncEngine.getSyncEndpoint(ctx) +
                            "/global_activities?page=" + String.valueOf(page) +
                            "&id=" + id + "&fmid=" + SyncEngine.getFmid(ctx) + "&secure_id=" + SyncEngine.getSecureId(ctx);

                    if (afterDate != null) {
                        // getTime is in milliseconds, and integer division truncates: 90,500 ms
                        // gives from=90.
                        long timeInSeconds = afterDate.getTime() / 1000;
                        url += "&from=" + String.valueOf(timeInSeconds);
                    }

                    if (limit > 0) {
                        url += "&limit=" + String.valueOf(limit);
                    }

                    if (filterQueryString != null && !filterQueryString.isEmpty()) {
                        url += filterQueryString;
                    }

                    URL urlObj = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
                    // Connecting times out after 10 s and reading after 60 s; a timeout throws
                    // into the outer catch, so the listener gets result false.
                    connection.setConnectTimeout(10 * 1000);
                    connection.setReadTimeout(60 * 1000);
                    connection.setRequestMethod("GET");
                    connection.connect();

                    StringBuilder sb = new StringBuilder();
                    InputStream is = connection.getInputStream();

                    // Any status other than 200 returns before the database is touched. Lines are
                    // joined without separators, so newlines vanish, which JSON parsing tolerates.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                    } else {
                        return null;
                    }

                    String responseString = sb.toString();
                    // The whole response text passes through SyncEngine.localizeString under
                    // CAPTION_CONTEXT before parsing, so whatever it changes must still leave
                    // valid JSON.
                    responseString = SyncEngine.localizeString(ctx, responseString, responseString, CAPTION_CONTEXT);
                    responseObject = new JSONObject(responseString);

                    // The table is cleared only after the fetch and parse have succeeded, so a
                    // failed refresh keeps the previous cache.
                    if (clearExisting) {
                        UserDatabase.getDatabase(ctx).execSQL("DELETE FROM globalActivities");
                    }

                    // cache_fields lists the activity keys that hold image URLs. Each listed key
                    // present in an activity gets its value swapped for the local URI.
                    JSONArray cacheImagesJsonArray = responseObject.optJSONArray("cache_fields");
                    JSONArray jsonArray = responseObject.optJSONArray("activities");

                    List<String> cacheImages = new ArrayList<String>();

                    if (cacheImagesJsonArray != null) {
                        for (int i = 0; i < cacheImagesJsonArray.length(); i++) {
                            cacheImages.add(cacheImagesJsonArray.getString(i));
                        }
                    }

                    JSONObject object;

                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            object = jsonArray.getJSONObject(i);
                            for (String imageKey : cacheImages) {
                                String remoteUrl = object.optString(imageKey, null);
                                // Skips missing, empty and literal "null" values. A caching
                                // failure is printed and leaves the remote URL in the object.
                                if (remoteUrl != null && !remoteUrl.isEmpty() && !remoteUrl.equalsIgnoreCase("null")) {
                                    try {
                                        android.net.Uri imageURL =
                                                ImageCaching.localURLForURL(ctx, remoteUrl, true);
                                        object.put(imageKey, imageURL.toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            objects.add(object);
                        }
                    }

                    ContentValues values;

                    // Every activity needs an "id", because getString throws when it is missing.
                    // That throw stops the remaining inserts and reports failure, although rows
                    // already written stay in the table.
                    for (JSONObject obj : objects) {
                        values = new ContentValues();
                        values.put("serverId", obj.getString("id"));
                        values.put("activityJson", obj.toString());

                        UserDatabase.getDatabase(ctx).insertWithOnConflict("globalActivities", null,
                                values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                } catch (Exception e) {
                    System.out.println("Exception occurred while downloading global activities feed: " +
                            e.toString());
                    return null;
                }

                return responseObject;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                if (jsonObject == null) {
                    listener.feedUpdated(false, 0, getCachedActivities(ctx));
                } else {
                    listener.feedUpdated(true, jsonObject.optInt("pages", 0), getCachedActivities(ctx));
                }
            }
        };

        task.execute();
    }

    /**
     * Runs on the calling thread, which is the main thread when reached from onPostExecute. There
     * is no ORDER BY, so order is whatever SQLite returns. On any error it returns the activities
     * parsed up to that point, or an empty list.
     */
    public static List<JSONObject> getCachedActivities(Context ctx) {
        List<JSONObject> objects = new ArrayList<>();
        try {
            Cursor cursor = UserDatabase.getDatabase(ctx).rawQuery(
                    "SELECT activityJson FROM globalActivities", null);

            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject(cursor.getString(0));
                objects.add(obj);
            }

            cursor.close();
        } catch (Exception e) {
            FMApplication.handleSilentException(e);
        }

        return objects;
    }
}
