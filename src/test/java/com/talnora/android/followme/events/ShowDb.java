package com.talnora.android.followme.events;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.EventTrack;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataClasses.Track;
import com.talnora.android.followme.FMDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;

/** Builds a tiny show database from the app's entity classes for the events tests. */
class ShowDb {
    static SQLiteDatabase db;
    static int links;

    /** Opens show "evtest" with an empty database; returns a day start (epoch seconds) in the show zone. */
    static long open(Context ctx) {
        ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "evtest").commit();
        FMDatabase.resetDatabase();
        FMDatabaseConveniences.resetTrackCache();
        File file = ShowDatabase.getDatabasePath(ctx);
        file.getParentFile().mkdirs();
        file.delete();
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // the show schema the server stand-in builds its databases from
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/server/data/schema.sql"))) {
                if (line.startsWith("CREATE TABLE")) db.execSQL(line);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Calendar c = Calendar.getInstance(FMDatabase.getTimeZone(ctx));
        c.set(2030, Calendar.MAY, 6, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    static void track(String id, String parent, String type) {
        Track t = new Track();
        t.serverId = id;
        t.parentId = parent;
        t.trackType = type;
        t.title = id;
        db.insert("tracks", null, t.getContentValues());
    }

    static void event(String id, String parent, long date, int onDemand, String... tracks) {
        Event e = new Event();
        e.serverId = id;
        e.parentId = parent;
        e.title = id;
        e.date = new Date(date * 1000);
        e.duration = 60;
        e.onDemand = onDemand;
        e.unlisted = 0;
        db.insert("events", null, e.getContentValues());
        for (String track : tracks) {
            EventTrack et = new EventTrack();
            et.serverId = "L" + (links++);
            et.eventId = id;
            et.trackId = track;
            db.insert("eventTracks", null, et.getContentValues());
        }
    }

    static void done() {
        db.close();
        FMDatabase.resetDatabase();
        FMDatabaseConveniences.resetTrackCache();
    }
}
