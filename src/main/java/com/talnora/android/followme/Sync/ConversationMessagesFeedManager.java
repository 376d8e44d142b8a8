/*
 * Downloads one page of the global activity conversation feed in a background AsyncTask, stores
 * each message in the local globalActivityConversations table, and gives the listener the whole
 * cached table on the main thread. The request identifies the user by the MDS id when one is set
 * and otherwise by fmid, and can be narrowed by a from time and a limit. With clearCache set, the
 * table is emptied before the new page is written, so a refresh replaces the stored messages
 * instead of merging with them. On failure the listener still gets the cached rows, with success
 * false and zero remaining pages.
 */
package com.talnora.android.followme.Sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.talnora.android.followme.FMApplication;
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

public class ConversationMessagesFeedManager {

    public static final String CAPTION_CONTEXT = "ConversationFeed";

    /**
     * page is sent on every call; from and limit are added only when from is non-null and limit is
     * positive.
     */
    public static void downloadConversationFeed(final Context ctx, final String ga_id, final int page, final int limit, final boolean clearCache, final Date from, final FeedListener listener) {
        new AsyncTask<Void, Integer, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                ArrayList<JSONObject> UIObjects = new ArrayList();
                String id;
                String mdsId = SyncEngine.getMdsId(ctx);
                // A null or empty MDS id falls back to the fmid.
                if( mdsId != null && mdsId.length() > 0 ) {
                    id = SyncEngine.getMdsId(ctx);
                } else {
                    id = SyncEngine.getFmid(ctx);
                }

                String URL = SyncEngine.getSyncEndpoint(ctx) + "/conversation_messages?"
                        + "ga_id=" + ga_id + "&id=" + id + "&fmid=" + SyncEngine.getFmid(ctx) + "&secure_id=" + SyncEngine.getSecureId(ctx);
                String pageArg = "&page=" + String.valueOf(page);
                URL += pageArg;

                if(from != null) {
                    // The query takes seconds, so milliseconds are divided by 1000; for example
                    // 90500 ms becomes 90.
                    long timestamp = from.getTime() / 1000;
                    URL += "&from=" + String.valueOf(timestamp);
                }
                if( limit > 0 ) {
                    URL += "&limit=" + String.valueOf(limit);
                }

                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(URL).openConnection();
                    urlConnection.setConnectTimeout(10 * 1000);
                    urlConnection.setReadTimeout(60 * 1000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();
                    StringBuilder sb = new StringBuilder();
                    InputStream in = null;
                    in = urlConnection.getInputStream();

                    // A non-200 status returns null, which onPostExecute reports as a failed
                    // update along with the cached rows.
                    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    String line;
                    BufferedReader reader;

                    reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    String response = sb.toString();
                    response = SyncEngine.localizeString(ctx, response, response, CAPTION_CONTEXT);
                    JSONObject parser = new JSONObject(response);

                    // The delete runs only after the body parsed as JSON, so a failed download
                    // leaves the old cache in place.
                    if(clearCache)
                        UserDatabase.getDatabase(ctx).execSQL("DELETE FROM globalActivityConversations");

                    JSONArray messages = parser.optJSONArray("messages");
                    if( messages != null ) {
                        for (int i = 0; i < messages.length(); i++) {
                            UIObjects.add(messages.getJSONObject(i));
                        }
                    }

                    // A row that conflicts with an existing one on a unique constraint replaces
                    // it. A message without an id throws, ending the task with a null result after
                    // the earlier rows are already stored.
                    for(JSONObject obj: UIObjects){
                        ContentValues messageRow = new ContentValues();
                        messageRow.put("serverId", obj.getString("id"));
                        messageRow.put("messageJson", obj.toString());
                        UserDatabase.getDatabase(ctx).insertWithOnConflict("globalActivityConversations", null, messageRow, SQLiteDatabase.CONFLICT_REPLACE);
                    }

                    return parser;

                } catch(Exception e){
                    System.out.println("Exception occurred while downloading gaf conversation feed: "+e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                if(jsonObject == null) {
                    listener.feedUpdated(false, 0, getCachedConversations(ctx));
                } else {
                    int number_of_pages = jsonObject.optInt("pages", 0);
                    int current_page = jsonObject.optInt("current_page", 0);
                    // Example: pages 5 and current_page 2 give 3 remaining; missing fields give 0.
                    int remaining_pages = number_of_pages - current_page;
                    listener.feedUpdated(true, remaining_pages, getCachedConversations(ctx));
                }
            }
        }.execute();
    }

    /**
     * Returns the cached messages in query order; if a row's JSON fails to parse, the loop stops
     * and the list built so far is returned.
     */
    public static List<JSONObject> getCachedConversations(Context context){
        List<JSONObject> jsonObjects = new ArrayList<JSONObject>();

        try{
            Cursor c = UserDatabase.getDatabase(context).rawQuery("SELECT messageJson, serverId FROM globalActivityConversations", null);
            while(c.moveToNext()){
                JSONObject obj = new JSONObject(c.getString(0));
                jsonObjects.add(obj);
            }
            c.close();
        } catch(Exception e) {
            FMApplication.handleSilentException(e);
        }
        return jsonObjects;
    }
}
