/*
 * Looks up a screen's JSON and rebuilds a searchable text cache of stored screens. getScreen
 * checks the screens table first and falls back to a passed or synced screens list. cacheScreens
 * reads every stored screen, skips names that start with an ignore prefix or a locked feature key,
 * keeps the first html block's text with tags and placeholders stripped, and replaces all rows of
 * customScreenCache in one transaction. A rebuild runs when callScreenCache sends CACHE_SCREENS:
 * the receiver registered by startCacheReceiver calls backgroundCache, which runs cacheScreens on
 * an AsyncTask. The broadcast is only handled between startCacheReceiver and stopCacheReceiver.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Translation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenConveniences {

    /**
     * Action string shared by the broadcast sent in callScreenCache and the filter in
     * startCacheReceiver, so the two must match.
     */
    public static final String CACHE_SCREENS = "com.talnora.android.followme.CACHESCREENS";

    /**
     * One static instance, so stopCacheReceiver unregisters the same object that
     * startCacheReceiver registered.
     */
    private static BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            backgroundCache(context);
        }
    };

    /**
     * Returns null when neither the table nor the list has a screen with this name.
     */
    public static JSONObject getScreen(Context ctx, String name, String language, JSONArray screens) {

        // With no list passed, the list comes from the synced show record's "screens" array and
        // stays null when there is no record.
        if(screens == null) {
            JSONObject syncData = SyncEngine.getShowRecord(ctx);
            screens = syncData != null ? syncData.optJSONArray("screens") : null;
        }

        /*  Look for content stored in the screens table first */
        ShowDatabase dbHelper = FMDatabase.getDatabase(ctx);
        String[] strings = {name};
        QueryResults cursor = dbHelper.rawQuery("SELECT json FROM screens WHERE name = ?", strings);
        JSONObject screen = null;
        if (cursor.moveToFirst()) {
            try {
                String json = cursor.getString(0);
                // Stored JSON goes through Translation with the language; if the result does not
                // parse, screen stays null and the list fallback below runs.
                screen = new JSONObject(Translation.getScreenTranslation(ctx, name, json, language));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /*  Nothing found in the table.  Fall back to the given screens list */
        if (screens != null && screen == null) {
            // No break, so if several entries share the name, the last match wins.
            for (int i = 0; i < screens.length(); i++) {
                JSONObject tmpScreen = screens.optJSONObject(i);
                if (tmpScreen.optString("name").equals(name)) {
                    // Unlike the table path, no stored JSON is passed here; a null or unparsable
                    // translation falls back to the raw list entry.
                    String translatedContent = Translation.getScreenTranslation(ctx, name, null, language);
                    if (translatedContent != null) {
                        try {
                            screen = new JSONObject(translatedContent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            screen = tmpScreen;
                        }
                    } else {
                        screen = tmpScreen;
                    }
                }
            }
        }

        return screen;
    }

    /**
     * Runs synchronously with database work; backgroundCache is the path that moves it off the
     * calling thread.
     */
    public static void cacheScreens(Context ctx) {

        ShowDatabase dbHelper = FMDatabase.getDatabase(ctx);
        QueryResults cursor = dbHelper.rawQuery("SELECT serverId, name, json FROM screens", null);

        List<ContentValues> cacheValues = new ArrayList<>();
        List<String> ignoreScreens = getIgnoreScreens(ctx);

        JSONObject showData = SyncEngine.getShowRecord(ctx);
        JSONObject lockedFeatures = null;
        if (showData != null && showData.has("features")) {
            lockedFeatures = showData.optJSONObject("features").optJSONObject("locked");
        }

        while (cursor.moveToNext()) {
            String name = cursor.getString(1);
            boolean isIgnoredScreen = false;
            // Matching is by prefix, so an ignore entry "dashboard" also skips a screen named
            // "dashboard_news".
            for (String ignoreScreen : ignoreScreens) {
                isIgnoredScreen = name.startsWith(ignoreScreen);
                if (isIgnoredScreen) break;
            }

            if (!isIgnoredScreen && lockedFeatures != null) {
                // Keys of features.locked are treated as name prefixes too, so screens of locked
                // features never reach search.
                Iterator it = lockedFeatures.keys();
                while (it.hasNext()) {
                    String lockedFeature = (String) it.next();
                    isIgnoredScreen = name.startsWith(lockedFeature);
                    if (isIgnoredScreen) break;
                }
            }

            if (!isIgnoredScreen) {

                try {
                    JSONObject json = new JSONObject(cursor.getString(2));

                    String strippedBody = null;

                    JSONArray blocks = json.optJSONArray("content");
                    // Only the first html block is used; a screen without one, or whose stripped
                    // text is empty, gets no cache row.
                    for (int i = 0; i < blocks.length(); i++){
                        JSONObject block = blocks.optJSONObject(i);
                        if ("html".equals(block.optString("type"))) {
                            strippedBody = stripTags(ctx, block.optString("content"));
                            break;
                        }
                    }

                    if (strippedBody != null && strippedBody.length() > 0) {

                        ContentValues value = new ContentValues();
                        value.put("serverId", cursor.getString(0));
                        value.put("name", name);
                        value.put("body", strippedBody);
                        if (json.has("title")) {
                            value.put("title", stripTags(ctx, json.getString("title")));
                        }

                        cacheValues.add(value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Replace the cached content so it's searchable.
        SQLiteDatabase db = UserDatabase.getDatabase(ctx);
        try {
            // The delete and the inserts share one transaction; if anything throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back, leaving the
            // previous cache rows in place.
            db.beginTransactionNonExclusive();
            db.execSQL("DELETE FROM customScreenCache");
            for(ContentValues value : cacheValues) {
                db.insert("customScreenCache", null, value);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public static void startCacheReceiver(Context ctx) {
        LocalBroadcastManager.getInstance(ctx).registerReceiver(mMessageReceiver, new IntentFilter(CACHE_SCREENS));
    }

    public static void stopCacheReceiver(Context ctx) {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Does nothing when the globalSearchCustomScreens feature is off (the default is on), so no
     * rebuild is requested.
     */
    public static void callScreenCache(Context ctx) {
        if (SyncEngine.isFeatureEnabled(ctx, "globalSearchCustomScreens", true)) {
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(ScreenConveniences.CACHE_SCREENS));
        }
    }

    public static void backgroundCache(Context ctx) {

        // The flag is checked again because backgroundCache can be called directly, not only
        // through the receiver.
        if (SyncEngine.isFeatureEnabled(ctx, "globalSearchCustomScreens", true)) {

            new AsyncTask<Void, Void, Void>() {

                @Override
                public Void doInBackground(Void... voids) {
                    ScreenConveniences.cacheScreens(ctx);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Localizes first, then removes [[key]] placeholders made of letters, digits, underscore or
     * hyphen, then removes %% pairs around a single non-percent character, then strips HTML; for
     * example "[[img_1]]Hello" becomes "Hello".
     */
    protected static String stripTags(Context context, String s) {
        return Html.stripHtml(
                SyncEngine.localizeString(context, s)
                        .replaceAll("\\[\\[[a-zA-Z_\\-0-9]*\\]\\]", "")
                        .replaceAll("%%[^%%]%%", "")
        );
    }

    /**
     * Builds the screen-name prefixes to leave out of search from features.noSearchCustomScreens.
     */
    protected static List<String> getIgnoreScreens(Context ctx) {

        List<String> ignoreScreens = new ArrayList<>();

        JSONObject showRecord = SyncEngine.getShowRecord(ctx);
        if (showRecord != null && showRecord.has("features")) {
            JSONObject features = showRecord.optJSONObject("features");
            if (features.has("noSearchCustomScreens")) {
                try {
                    JSONArray ignorables = features.getJSONArray("noSearchCustomScreens");
                    for(int i = 0; i < ignorables.length(); i++) {
                        // If getString throws partway through, the entries already added are kept.
                        ignoreScreens.add(ignorables.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The defaults apply whenever the list ended up empty, including when
        // noSearchCustomScreens is present but empty.
        if (ignoreScreens.isEmpty()) {
            ignoreScreens.add("dashboard");
            ignoreScreens.add("explore");
            if (showRecord != null && showRecord.has("features")) {
                JSONObject features = showRecord.optJSONObject("features");
                if (features.has("initialAppTarget")) {
                    try {
                        String initialAppTarget = features.getString("initialAppTarget");
                        int qsIndex = initialAppTarget.indexOf("?");
                        // The query string is dropped, so an initialAppTarget of "home?tab=1" adds
                        // "home".
                        ignoreScreens.add(qsIndex > -1 ? initialAppTarget.substring(0, qsIndex) : initialAppTarget);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return ignoreScreens;
    }
}
