/*
 * Holds the state behind a calendar view of events as LiveData: the available dates, the selected
 * date, the event data for that date and a custom theme. These values are loaded from an
 * EventCalendarRepository on AsyncTask threads. init stores the calendar id and filters and sets
 * defaults, while dates, data and theme are created on their first get and each starts its own
 * load. A theme JSON fetched by calendar id can overwrite the event type, track selection, name,
 * grouping and orientation, which the data load then passes to the repository. selectDate needs
 * the dates to be loaded first, because it indexes into their list.
 */
package com.talnora.android.followme.events;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.FMApplication;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventsCalendarViewModel extends ViewModel {

    /**
     * Name used when the theme has no "calendarName" entry.
     */
    public static final String DEFAULT_CALENDAR_NAME = "Event Calendar";

    EventCalendarRepository repo;
    MutableLiveData<Calendar> currentDate;
    MutableLiveData<EventCalendarDates> dates;
    MutableLiveData<EventCalendarData> data;
    MutableLiveData<JSONObject> theme;

    String calendarId;
    String groupingType;
    String eventType = null;
    String boothId = null;
    Long initialDate = null;
    String customName;
    Map<String,String> selectedTracks;
    List<String> childTracks = null;
    /**
     * Theme objects from the theme's "groups" array, keyed by track id or booth id according to
     * groupingType; loadCustomTheme adds to this map and never clears it.
     */
    Map<String, JSONObject> customGroupThemes;
    boolean verticalTimeAxis;

    public void init(EventCalendarRepository repo,
                     String calendarId,
                     String grouping,
                     String eventType,
                     String boothId,
                     String customName,
                     Long initialDate,
                     Map<String,String> selectedTracks) {

        this.repo = repo;
        this.calendarId = calendarId;
        this.eventType = eventType;
        this.boothId = boothId;
        this.customName = customName;
        this.initialDate = initialDate;
        this.selectedTracks = selectedTracks;

        this.currentDate = new MutableLiveData<>();
        this.childTracks = null;
        this.verticalTimeAxis = true;
        // A null grouping defaults to "tracks", the same default that a theme without "displayBy"
        // gives.
        this.groupingType = (grouping == null ? "tracks" : grouping);
        this.customGroupThemes = new HashMap<>();
    }

    public void update(EventCalendarRepository repo) {
        this.repo = repo;
    }

    /**
     * Needs dates to be loaded; selectedIndex 0 picks the first calendar date. setValue runs
     * before loadData so that the background task reads the new date.
     */
    public void selectDate(int selectedIndex) {
        EventCalendarDates newDates = dates.getValue();
        Calendar date = newDates.calendars.get(selectedIndex);
        currentDate.setValue(date);
        loadData();
    }

    public LiveData<JSONObject> getTheme() {
        if (theme == null) {
            theme = new MutableLiveData<>();
            loadTheme();
        }
        return theme;
    }

    public LiveData<Calendar> getCurrentDate() {
        return currentDate;
    }

    public LiveData<EventCalendarDates> getDates() {
        if (dates == null) {
            dates = new MutableLiveData<>();
            loadDates();
        }
        return dates;
    }

    public LiveData<EventCalendarData> getData() {
        if (data == null) {
            data = new MutableLiveData<>();
            loadData();
        }
        return data;
    }

    private void loadTheme() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                JSONObject customTheme = repo.getCustomTheme(calendarId);
                loadCustomTheme(customTheme);
                return null;
            }
        }.execute();
    }

    private void loadDates() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                EventCalendarDates calendarDates = repo.getDates(initialDate, boothId, eventType, selectedTracks);
                dates.postValue(calendarDates);
                return null;
            }
        }.execute();
    }

    private void loadData() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                // The theme is fetched on every data load but is applied here only if getTheme has
                // not yet created its LiveData, so its overrides of grouping, event type and
                // tracks reach repo.getData below. When getTheme has already run, loadTheme's own
                // task applies them instead.
                JSONObject customTheme = repo.getCustomTheme(calendarId);

                if (theme == null) {
                    theme = new MutableLiveData<>();
                    loadCustomTheme(customTheme);
                }

                EventCalendarData eventCalendarData = repo.getData(currentDate.getValue(), groupingType, eventType, boothId, selectedTracks, childTracks);
                data.postValue(eventCalendarData);
                return null;
            }
        }.execute();
    }

    private void loadCustomTheme(JSONObject customTheme) {
        if (customTheme != null) {
            try {
                // In org.json, a JSON null read with optString comes back as the text "null", so
                // that text is mapped back to null for both eventType and trackId.
                eventType = customTheme.optString("eventType", null);
                if (eventType != null && eventType.equalsIgnoreCase("null")) {
                    eventType = null;
                }
                String trackId = customTheme.optString("trackId", null);
                if (trackId != null && trackId.equalsIgnoreCase("null")) {
                    trackId = null;
                }

                // A track id replaces selectedTracks with a one-entry map whose key and value are
                // that id, and it loads that track's child tracks for getData.
                if (trackId != null) {
                    selectedTracks = new HashMap<>();
                    selectedTracks.put(trackId, trackId);
                    childTracks = repo.getChildTracks(trackId);
                }

                customName = customTheme.optString("calendarName", DEFAULT_CALENDAR_NAME);
                groupingType = customTheme.optString("displayBy", "tracks");
                String orientation = customTheme.optString("orientation", "horizontal");
                // Only "vertical", in any case, gives true; a missing entry or any other value
                // gives false, overriding the true set by init.
                verticalTimeAxis = orientation.equalsIgnoreCase("vertical");

                JSONArray customGroups = customTheme.optJSONArray("groups");
                if (customGroups != null) {
                    for (int i = 0; i < customGroups.length(); ++i) {
                        JSONObject groupTheme = customGroups.getJSONObject(i);
                        // Groups are keyed by "trackId" for track grouping and by "boothId" for
                        // room grouping, and are skipped for any other grouping. A group missing
                        // its key makes getString throw, which ends the loop in the catch.
                        if (groupingType.equalsIgnoreCase("tracks")) {
                            customGroupThemes.put(groupTheme.getString("trackId"), groupTheme);
                        } else if (groupingType.equalsIgnoreCase("rooms")) {
                            customGroupThemes.put(groupTheme.getString("boothId"), groupTheme);
                        }
                    }
                }
            } catch (Exception e) {
                // Catch and report the exception
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }
        // Posted even when the theme is null or parsing threw, so observers always receive a
        // value; theme must already be created before this runs.
        theme.postValue(customTheme);
    }
}
