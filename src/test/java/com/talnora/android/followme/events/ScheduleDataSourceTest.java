package com.talnora.android.followme.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.talnora.android.followme.DataTypes.ScheduleItem;
import com.talnora.android.followme.ScheduleDataSource;
import com.talnora.android.followme.ScheduleEntry;
import com.talnora.android.followme.UserDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The schedule merges the user's items, bookmarked sessions and meetings by time, per listing. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleDataSourceTest {

    @Test
    public void mergesItemsSessionsAndMeetingsInTimeOrder() {
        Context ctx = RuntimeEnvironment.getApplication();
        long day = ShowDb.open(ctx);
        ShowDb.event("S1", null, day + 10 * 3600, 0);
        ShowDb.event("OD", null, day, 1);
        ShowDb.done();
        SQLiteDatabase user = UserDatabase.getDatabase(ctx);
        // the bookmark's own time is stale: the session's time in the show wins
        item(user, "S1", "stale", day + 20 * 3600);
        item(user, "OD", "on demand", 0);
        item(user, null, "Breakfast", day + 8 * 3600);
        item(user, null, "Tomorrow", day + 32 * 3600);
        ContentValues meeting = new ContentValues();
        meeting.put("clientId", "m1");
        meeting.put("subject", "Meet");
        meeting.put("start", day + 9 * 3600);
        meeting.put("duration", 30.0);
        user.insert("userMeetingObjects", null, meeting);

        ScheduleDataSource source = new ScheduleDataSource(ctx);
        source.setCurrentDate(0, new Date(day * 1000));
        source.updateLists();
        assertEquals("[Breakfast, Meet, S1]", titles(source.getEntries()));
        assertEquals(ScheduleItem.ARBITRARY_MEETING, source.getEntries().get(1).scheduleItem.type);
        assertEquals(day + 10 * 3600, source.getEntries().get(2).time);
        assertTrue(source.hasOnDemand() && source.hasScheduled() && source.hasScheduledBookmarks());

        source.setCurrentDate(1, new Date(day * 1000));
        source.updateLists();
        assertEquals("[OD]", titles(source.getEntries()));
    }

    static void item(SQLiteDatabase user, String session, String name, long date) {
        ContentValues cv = new ContentValues();
        cv.put("scheduleServerId", session);
        cv.put("name", name);
        cv.put("date", date);
        cv.put("duration", 60);
        cv.put("isDeleted", 0);
        user.insert("userScheduleItems", null, cv);
    }

    static String titles(List<ScheduleEntry> entries) {
        List<String> titles = new ArrayList<>();
        for (ScheduleEntry e : entries) titles.add(e.scheduleItem.title);
        return titles.toString();
    }
}
