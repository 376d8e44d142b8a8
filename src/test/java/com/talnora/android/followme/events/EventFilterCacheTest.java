package com.talnora.android.followme.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.talnora.android.followme.DataClasses.QueryResults;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Enhanced event filters and the event list queries on a tiny show database. */
@RunWith(RobolectricTestRunner.class)
public class EventFilterCacheTest {
    Context ctx;
    long day;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        day = ShowDb.open(ctx);
        // topic: T1 (child T1a), T2; level: L1
        ShowDb.track("T1", null, "topic");
        ShowDb.track("T1a", "T1", "topic");
        ShowDb.track("T2", null, "topic");
        ShowDb.track("L1", null, "level");
        ShowDb.event("E1", null, day + 9 * 3600, 0, "T1a", "L1");
        ShowDb.event("E2", null, day + 10 * 3600, 0, "T2", "L1");
        ShowDb.event("E3", null, day + 11 * 3600, 0, "T1");
        ShowDb.event("E1s", "E1", day + 9 * 3600, 0, "T1a");
        ShowDb.event("OD", null, day, 1, "T2");
        ShowDb.event("NEXT", null, day + 30 * 3600, 0, "T1");
        ShowDb.done();
    }

    Set<String> ids(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void filtersOrWithinATypeAndAndAcrossTypes() {
        EventFilterCache cache = new EventFilterCache("test");
        cache.addFilter("topic", "T1");
        // T1a is a child of T1, so E1 is in T1 too
        assertEquals(ids("E1", "E3", "NEXT"), cache.getMatchingEventIds(ctx, null, false));
        cache.addFilter("level", "L1");
        assertEquals(ids("E1"), cache.getMatchingEventIds(ctx, null, false));
        cache.addFilter("topic", "T2");
        assertEquals(ids("E1", "E2"), cache.getMatchingEventIds(ctx, null, false));
        assertEquals(ids("E1", "E2", "E3", "OD", "NEXT"), cache.getMatchingEventIds(ctx, null, false, "level"));
        assertTrue(cache.hasFiltersExcludingType("topic"));
        cache.clearFilters("level");
        cache.removeFilter("topic", "T2");
        assertEquals(ids("E1", "E1s", "E3", "NEXT"), cache.getMatchingEventIds(ctx, null, true));
    }

    @Test
    public void savedFiltersComeBackAndCopiesAreIndependent() {
        EventFilterCache cache = EventFilterCache.getCache(ctx, null, null, null, null);
        cache.addFilter("topic", "T2");
        EventFilterCache copy = new EventFilterCache(cache);
        copy.clearAllFilters();
        assertTrue(cache.containsFilter("topic", "T2"));
        EventFilterCache.saveCache(ctx, cache);
        EventFilterCache.masterCache = null;
        assertTrue(EventFilterCache.getCache(ctx, null, null, null, null).containsFilter("topic", "T2"));
        EventFilterCache.deleteCache(ctx, null, null, null, null);
        assertFalse(EventFilterCache.getCache(ctx, null, null, null, null).hasFilters());
    }

    @Test
    public void dayListsHoldTheDaysEventsInTheSelectedTracks() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day * 1000);
        QueryResults r = EventDataSource.eventsOnDay(ctx, c.getTime(), Arrays.asList("T1"), null, null, null, null);
        Set<String> found = new HashSet<>();
        while (r.moveToNext()) found.add(r.getString(0));
        assertEquals(ids("E1", "E3", "E1s"), found);
        List<Calendar> days = EventDataSource.getEventDays(ctx, null, null, null, null);
        assertEquals(2, days.size());
        assertTrue(EventDataSource.hasOnDemand(ctx, null, null, null));
        EventFilterCache cache = new EventFilterCache("days");
        cache.addFilter("topic", "T2");
        assertEquals(1, cache.getEventDays(ctx, null, null).size());
    }
}
