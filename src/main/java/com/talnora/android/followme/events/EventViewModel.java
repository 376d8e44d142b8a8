/*
 * Holds the state behind an event list screen as LiveData and fills it from an EventRepository on
 * AsyncTask background threads. init stores the filter arguments that the repository calls pass
 * along. The config, filter-state and list-data LiveData are created on their first get, and each
 * creation starts its own load. fetchEvents builds list data either from a search or from the
 * currently selected listing. A single list load is tracked at a time through loadingTask and the
 * loading flag. init must run before any getter or action, because the repository and the search
 * and current-list LiveData are set there.
 */
package com.talnora.android.followme.events;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Map;

public class EventViewModel extends ViewModel {

    EventRepository repo;
    MutableLiveData<EventListConfig> listConfig;
    MutableLiveData<EventFilterState> filterState;
    MutableLiveData<EventsListing> currentList;
    MutableLiveData<EventListData> listData;
    MutableLiveData<String> searchText;
    MutableLiveData<Boolean> loading;

    /**
     * Last list-data task started by loadListData; loadListData and cancelLoad call cancel(true)
     * on it only while its status is PENDING or RUNNING.
     */
    AsyncTask loadingTask;

    /**
     * Filter settings copied in by init and handed to the repository calls below; useCustomEvents
     * reaches only getFilterState, and boothId and duringEvent are not passed to search.
     */
    boolean enhancedFiltering = false;
    boolean useCustomEvents = false;
    String parentTrack = null;
    String selectedType = null;
    String sessionType = null;
    String boothId = null;
    String duringEvent = null;
    Map<String,String> selectedTracks = null;

    public void init(EventRepository repo,
                     boolean enhancedFiltering,
                     boolean useCustomEvents,
                     String parentTrack,
                     String selectedType,
                     String sessionType,
                     String boothId,
                     String duringEvent,
                     Map<String,String> selectedTracks) {

        this.repo = repo;
        this.enhancedFiltering = enhancedFiltering;
        this.useCustomEvents = useCustomEvents;
        this.parentTrack = parentTrack;
        this.selectedType = selectedType;
        this.sessionType = sessionType;
        this.boothId = boothId;
        this.duringEvent = duringEvent;
        this.selectedTracks = selectedTracks;

        // These two are created eagerly because search writes searchText and fetchEvents reads
        // currentList, and neither waits for a getter to have run.
        searchText = new MutableLiveData<>();
        currentList = new MutableLiveData<>();
    }

    public void update(EventRepository repo) {
        this.repo = repo;
    }

    public LiveData<String> getSearchText() {
        return searchText;
    }

    public LiveData<EventsListing> getCurrentList() {
        return currentList;
    }

    /**
     * setValue stores the text synchronously before the load starts, so fetchEvents on the
     * background thread reads the new string; like any setValue call, this must run on the main
     * thread.
     */
    public void search(String searchString) {
        searchText.setValue(searchString);
        loadListData();
    }

    /**
     * The first call creates the LiveData and starts one background load; later calls return the
     * same object and do not reload.
     */
    public MutableLiveData<EventFilterState> getFilterState() {
        if (filterState == null) {
            filterState = new MutableLiveData<>();
            loadFilterState();
        }

        return filterState;
    }

    public LiveData<Boolean> getLoading() {
        if (loading == null) {
            // Starts at false so that observers see a not-loading state before any load has begun.
            loading = new MutableLiveData<>(false);
        }
        return loading;
    }

    public MutableLiveData<EventListConfig> getConfig() {
        if (listConfig == null) {
            listConfig = new MutableLiveData<>();
            // currentList is replaced with a fresh LiveData here, so getCurrentList should be
            // observed after getConfig to receive the default listing that loadListConfig posts.
            currentList = new MutableLiveData<>();
            loadListConfig();
        }
        return listConfig;
    }

    public MutableLiveData<EventListData> getData() {
        if (listData == null) {
            listData = new MutableLiveData<>();
            loadListData();
        }
        return listData;
    }

    /**
     * Needs a loaded config from getConfig; selectedIndex 2 picks the third listing. The reload
     * searches instead of showing that listing whenever the search text is non-empty.
     */
    public void selectList(int selectedIndex) {
        EventsListing list = listConfig.getValue().lists.get(selectedIndex);
        currentList.setValue(list);
        loadListData();
    }

    /**
     * Reloads the config, and the filter state only when enhancedFiltering is on; unlike
     * loadListConfig, it leaves the current listing and list data unchanged.
     */
    public void refreshConfig() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                EventListConfig config = repo.getListConfig(enhancedFiltering, sessionType, selectedTracks, parentTrack, selectedType, boothId, duringEvent);
                listConfig.postValue(config);
                if (enhancedFiltering) {
                    EventFilterState state = repo.getFilterState(sessionType, parentTrack, selectedType, selectedTracks, useCustomEvents);
                    filterState.postValue(state);
                }
                return null;
            }
        }.execute();
    }

    public void refreshList() {
        loadListData();
    }

    public void cancelLoad() {
        if (loadingTask != null
                && (loadingTask.getStatus() == AsyncTask.Status.RUNNING || loadingTask.getStatus() == AsyncTask.Status.PENDING)) {
            loadingTask.cancel(true);
        }
        // loading is set to false at once, without waiting for a cancelled task to finish.
        loading.setValue(false);
    }

    private void loadListConfig() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                EventListConfig config = repo.getListConfig(enhancedFiltering, sessionType, selectedTracks, parentTrack, selectedType, boothId, duringEvent);
                listConfig.postValue(config);
                // Creates listData when getConfig runs before getData, so that the data for the
                // default listing has somewhere to be posted.
                if (listData == null) {
                    listData = new MutableLiveData<>();
                }

                // With no listings, nothing more is posted; otherwise defaultIndex picks the
                // listing, e.g. 1 picks the second, and its data is fetched in the same task.
                if (config.lists.size() > 0) {
                    EventsListing list = config.lists.get(config.defaultIndex);
                    currentList.postValue(list);
                    EventListData data = repo.getData(list, sessionType, parentTrack, selectedType, boothId, duringEvent, selectedTracks, enhancedFiltering);
                    listData.postValue(data);
                }

                return null;
            }
        }.execute();
    }

    private void loadListData() {
        if (loading == null) {
            loading = new MutableLiveData<>();
        }

        if (loadingTask != null
                && (loadingTask.getStatus() == AsyncTask.Status.RUNNING || loadingTask.getStatus() == AsyncTask.Status.PENDING)) {
            loadingTask.cancel(true);
        }

        // Set to true on the caller's thread before the task starts; the task posts false once
        // fetchEvents returns.
        loading.setValue(true);

        loadingTask = new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                fetchEvents();

                loading.postValue(false);

                return null;
            }
        }.execute();
    }

    private void loadFilterState() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                EventFilterState state = repo.getFilterState(sessionType, parentTrack, selectedType, selectedTracks, useCustomEvents);
                filterState.postValue(state);
                return null;
            }
        }.execute();
    }

    private void fetchEvents() {
        String searchString = searchText.getValue();
        // A null or empty string falls back to the current listing; e.g. "" calls getData for
        // currentList, while "keynote" calls repo.search.
        if (searchString != null && !searchString.isEmpty()) {
            EventListData data = repo.search(searchString, sessionType, parentTrack, selectedType, selectedTracks, enhancedFiltering);
            listData.postValue(data);
        } else {
            EventsListing list = currentList.getValue();
            EventListData data = repo.getData(list, sessionType, parentTrack, selectedType, boothId, duringEvent, selectedTracks, enhancedFiltering);
            listData.postValue(data);
        }
    }

}
