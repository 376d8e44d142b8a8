/*
 * Keeps the state of an event filter screen across configuration changes. It holds two
 * EventFilterCache objects in LiveData: a saved one that EventRepository persists, and a current
 * one the user edits. A FilterState describes which list is on screen. getFilterState starts the
 * first background load, which creates both caches; each later action edits the current cache on
 * the main thread and then rebuilds FilterState on an AsyncTask that posts the result. init must
 * run before getFilterState, because the background work reads repo and the four selection fields.
 */
package com.talnora.android.followme.events;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.tracks.TrackCacher;

import java.util.HashMap;
import java.util.Set;

public class EventFilterViewModel extends ViewModel {
    EventRepository repo;
    /**
     * savedFilters mirrors what repo.saveCache last stored, while currentFilters holds edits not
     * yet saved; both stay null until loadFilterState runs.
     */
    MutableLiveData<EventFilterCache> savedFilters, currentFilters;
    MutableLiveData<FilterState> filterState;
    public String selectedType;
    public String parentTrack;
    public HashMap<String, String> selectedTracks;
    public String sessionType;

    /**
     * Stores the repository and the selection context that every background query uses; it creates
     * no LiveData and starts no load.
     */
    public void init(EventRepository repository, String sessionType, String parentTrack, String selectedType, HashMap<String, String> selectedTracks) {
        repo = repository;

        this.sessionType = sessionType;
        this.parentTrack = parentTrack;
        this.selectedType = selectedType;
        this.selectedTracks = selectedTracks;
    }

    /**
     * Swaps only the repository; the selection fields and any loaded LiveData are kept.
     */
    public void update(EventRepository repository) {
        this.repo = repository;
    }

    /**
     * Created lazily, so the first caller triggers the one background load and later calls return
     * the same LiveData without reloading.
     */
    public MutableLiveData<FilterState> getFilterState() {
        if (filterState == null) {
            filterState = new MutableLiveData<>();
            loadFilterState();
        }
        return filterState;
    }

    /**
     * Flips typeId within the current type's filters on the current cache only; savedFilters is
     * unchanged until saveFilters. It needs the first load to have posted both values and must run
     * on the main thread because it uses setValue. Example: if the current type already holds
     * typeId, it is removed and false is returned; a second call adds it back and returns true.
     */
    public boolean toggleFilter(String typeId) {
        EventFilterCache cache = currentFilters.getValue();
        FilterState state = filterState.getValue();
        boolean selected;

        if (cache.containsFilter(state.currentType, typeId)) {
            cache.removeFilter(state.currentType, typeId);
            selected = false;
        } else {
            cache.addFilter(state.currentType, typeId);
            selected = true;
        }

        // Setting the same object again still notifies observers.
        currentFilters.setValue(cache);

        // Rebuilds the track list in the background so it reflects the changed filter.
        loadTrackType(state.currentType);

        return selected;
    }

    public void openTrackType(String trackType) {
        loadTrackType(trackType);
    }



    /**
     * Discards unsaved edits by replacing current with a new cache built from the saved one. It
     * then rebuilds the whole state, which returns to the type list when there are several
     * unselected types.
     */
    public void reloadFilters() {
        EventFilterCache saved = savedFilters.getValue();
        EventFilterCache current = new EventFilterCache(saved);
        currentFilters.setValue(current);

        applyFilters();
    }

    /**
     * Persists current, then gives savedFilters its own new cache built from current, so later
     * toggles edit a different object than the saved one.
     */
    public void saveFilters() {
        EventFilterCache current = currentFilters.getValue();
        repo.saveCache(current);
        savedFilters.setValue(new EventFilterCache(current));

        applyFilters();
    }

    /**
     * Empties both caches, persists the empty current cache and rebuilds the state from scratch.
     */
    public void clearAllFilters() {
        EventFilterCache saved, current;
        saved = savedFilters.getValue();
        current = currentFilters.getValue();
        saved.clearAllFilters();
        current.clearAllFilters();
        repo.saveCache(current);
        currentFilters.setValue(current);
        savedFilters.setValue(saved);

        applyFilters();
    }

    /**
     * Clears one type's filters in both caches and persists them. Unlike clearAllFilters, it then
     * reloads the list for the type on screen, which may differ from the cleared type, instead of
     * rebuilding the whole state.
     */
    public void clearTypeFilters(String type) {
        EventFilterCache saved, current;
        FilterState state;
        saved = savedFilters.getValue();
        current = currentFilters.getValue();
        state = filterState.getValue();
        saved.clearFilters(type);
        current.clearFilters(type);
        currentFilters.setValue(current);
        savedFilters.setValue(saved);
        repo.saveCache(current);

        loadTrackType(state.currentType);
    }

    /**
     * Called once per ViewModel from getFilterState; it creates any missing LiveData before
     * posting the first FilterState.
     */
    private void loadFilterState() {
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> loadFilters = new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... voids) {
                EventFilterCache saved, current;
                // postValue only takes effect later on the main thread, so getValue would still
                // return null here; the local saved is used to build current instead.
                if (savedFilters == null) {
                    savedFilters = new MutableLiveData<>();
                    saved = repo.getCache(selectedTracks, parentTrack, sessionType, selectedType);
                    savedFilters.postValue(saved);
                } else {
                    saved = savedFilters.getValue();
                }

                if (currentFilters == null) {
                    currentFilters = new MutableLiveData<>();
                    current = new EventFilterCache(saved);
                    currentFilters.postValue(current);
                } else {
                    current = currentFilters.getValue();
                }

                TrackCacher trackCacher = repo.getTrackCacher(selectedTracks, parentTrack, sessionType, selectedType);
                FilterState state = new FilterState();

                // With more than one unselected track type the screen first lists types
                // (TRACK_TYPES) with no current type; otherwise it goes directly to the tracks of
                // selectedType (TRACKS).
                if (trackCacher.unselectedTrackTypes.size() > 1) {
                    state.trackTypes = repo.getTrackTypes(trackCacher, current, parentTrack, sessionType);
                    state.hasUnselectedTypes = true;
                    state.currentType = null;
                    state.activeList = FilterState.TRACK_TYPES;
                } else {
                    state.tracks = repo.getTracks(current, selectedType, sessionType, parentTrack);
                    state.hasUnselectedTypes = false;
                    state.currentType = selectedType;
                    state.activeList = FilterState.TRACKS;
                }

                // When the type list is shown, hasTypeFilters is asked with a null type.
                state.hasTypeFilters = current.hasTypeFilters(state.currentType);

                if (state.hasTypeFilters) {
                    Set<String> filtered = repo.getFilteredEventIds(current, sessionType);
                    // selectedEvents counts the filtered event ids, and a null set counts as zero.
                    state.selectedEvents = (filtered != null ? filtered.size() : 0);
                } else {
                    state.selectedEvents = 0;
                }

                filterState.postValue(state);
                return null;
            }
        };

        loadFilters.execute();
    }

    /**
     * Mutates the FilterState object already held in filterState and posts it again, so fields it
     * does not set, such as trackTypes, keep their previous values. It needs the first load to
     * have finished.
     */
    private void loadTrackType(String type) {
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> openList = new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                EventFilterCache current = currentFilters.getValue();
                FilterState state = filterState.getValue();

                state.tracks = repo.getTracks(current, type, sessionType, parentTrack);
                state.hasUnselectedTypes = false;
                state.currentType = type;
                state.activeList = FilterState.TRACKS;
                state.hasTypeFilters = current.hasTypeFilters(state.currentType);

                if (state.hasTypeFilters) {
                    Set<String> filtered = repo.getFilteredEventIds(current, sessionType);
                    state.selectedEvents = (filtered != null ? filtered.size() : 0);
                } else {
                    state.selectedEvents = 0;
                }

                filterState.postValue(state);

                return null;
            }
        };

        openList.execute();
    }

    /**
     * Makes the same decision as loadFilterState but always on a fresh FilterState and without
     * creating LiveData, so any opened type is dropped and the screen returns to its initial list.
     */
    private void applyFilters() {
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> applyFilters = new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... voids) {
                EventFilterCache current = currentFilters.getValue();
                FilterState state = new FilterState();

                TrackCacher trackCacher = repo.getTrackCacher(selectedTracks, parentTrack, sessionType, selectedType);

                if (trackCacher.unselectedTrackTypes.size() > 1) {
                    state.trackTypes = repo.getTrackTypes(trackCacher, current, parentTrack, sessionType);
                    state.hasUnselectedTypes = true;
                    state.currentType = null;
                    state.activeList = FilterState.TRACK_TYPES;
                } else {
                    state.tracks = repo.getTracks(current, selectedType, sessionType, parentTrack);
                    state.hasUnselectedTypes = false;
                    state.currentType = selectedType;
                    state.activeList = FilterState.TRACKS;
                }

                state.hasTypeFilters = current.hasTypeFilters(state.currentType);

                if (state.hasTypeFilters) {
                    Set<String> filtered = repo.getFilteredEventIds(current, sessionType);
                    state.selectedEvents = (filtered != null ? filtered.size() : 0);
                } else {
                    state.selectedEvents = 0;
                }

                filterState.postValue(state);

                return null;
            }
        };

        applyFilters.execute();
    }
}
