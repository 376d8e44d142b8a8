/*
 * Reads a friend record from the local user database, decrypts its stored JSON, and hands sidebar,
 * template and activity lookups to other helpers keyed by server id. removeFriend asks the server
 * to drop the friend over HTTP and triggers a friend sync only when the reply is exactly "OK".
 * Every method does blocking I/O, and the view model calls them from background tasks.
 */
package com.talnora.android.followme.friend;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.talnora.android.followme.DataTypes.PersonalActivity;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.Installation;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Crypt;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public class FriendRepository {
    Context context;
    FriendTemplateProvider templateProvider;

    public FriendRepository(Context context) {
        this.context = context;
        templateProvider = new FriendTemplateProvider(context);
    }

    /**
     * getFriend, getActivities and removeFriend pass this field on, so after release they pass
     * null to their helpers.
     */
    public void release() {
        context = null;
    }


    /**
     * Returns null when no row matches or any step throws; the exception is printed and swallowed.
     * When moveToFirst finds no row, reading a column throws and ends up here too.
     */
    public FriendData getFriend(String serverId) {
        FriendData dbFriend = null;
        Cursor c = null;
        try {
            SQLiteDatabase database = UserDatabase.getDatabase(context);
            c = database.rawQuery("SELECT " +
                            "firstName, lastName, serverId, rowId, encryptedAsJson, shareSchedule FROM friends " +
                            "WHERE serverId = ?",
                    new String[] { serverId }
            );

            c.moveToFirst();

            boolean shareSchedule = false;
            // Column 5 is shareSchedule in the SELECT order; only a non-null value of exactly 1
            // counts as true, so NULL, 0 or 2 all give false.
            if (!c.isNull(5) && c.getInt(5) == 1) {
                shareSchedule = true;
            }

            // Column 4 holds the encrypted JSON, decrypted using the friend's server id.
            JSONObject json = Crypt.decryptAsJson(context, serverId, "", c.getString(4));
            dbFriend = new FriendData(serverId, json, shareSchedule);

            // Use the locally cached picture if there is one, otherwise start caching it
            if (dbFriend.pictureUrl != null && dbFriend.pictureUrl.length() > 0) {
                // A cached copy replaces pictureUrl with its local URI. Otherwise caching starts
                // and the remote URL is kept for this call.
                Uri imageLocation = ImageCaching.localURLForURL(context, dbFriend.pictureUrl, false);
                if (imageLocation == null) {
                    ImageCaching.cacheURL(context, dbFriend.pictureUrl, null);
                } else {
                    dbFriend.pictureUrl = imageLocation.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the cursor on both the success and exception paths.
            if (c != null) {
                c.close();
            }
        }
        return dbFriend;
    }

    public TemplateSidebar getSidebar(String serverId, FriendData friend) {
        return templateProvider.getSidebar(serverId, friend);
    }

    public String getTemplateHtml(String serverId, FriendData friend) {
        return templateProvider.renderTemplate(serverId, friend);
    }

    public List<PersonalActivity> getActivities(String serverId) {
        return PersonalActivity.getAllActivitiesFromId(context, serverId);
    }

    public boolean removeFriend(String serverId) {
        String deviceId = SyncEngine.getDeviceId(context);

        String client = SyncEngine.abbreviation(context);
        // Builds a GET request to the defriend endpoint under the server URL and client
        // abbreviation, carrying the device, friend, install and fmid identifiers as query
        // parameters.
        String urlRemove = SyncEngine.getServerUrl(context) + "/" + client + "/android/defriend?device_id=" + deviceId + "&friend_id=" + serverId
                + "&install_id=" + Installation.id(context) + "&fmid=" + SyncEngine.getFmid(context);

        try {
            URL url = new URL(urlRemove);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Allows 10 seconds to connect and 60 seconds to read the reply.
            urlConnection.setConnectTimeout(10 * 1000);
            urlConnection.setReadTimeout(60 * 1000);

            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            StringBuilder total = new StringBuilder();
            InputStream in = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            int r;

            // Each byte is cast straight to a char, so the body is read as single-byte characters
            // until read returns 0 or -1.
            while ((r = in.read(buffer)) > 0) {
                for (int i = 0; i < r; i++)
                    total.append((char) buffer[i]);
            }

            // Only an exact body of "OK" counts as success. Any other body, an error status
            // (getInputStream throws) or any exception returns false, and the local friend list is
            // synced only on success.
            if (total.toString().equals("OK")) {
                SyncEngine.updateFriends(context);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The failure is reported silently and not rethrown, so the caller sees only false.
            FMApplication.handleSilentException(e);
        }
        return false;
    }
}
