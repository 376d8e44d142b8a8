/*
 * Holds the attendee list screen's state as LiveData and loads it from an AttendeeRepository on
 * AsyncTask background threads, posting results back. init must supply the repository before any
 * load, and getAttendees must be called once before updateAttendees or syncAttendees, since loads
 * post into the attendees field it creates. Search terms, group, custom list and favorites flag
 * are read only when a load runs, so changing them does not reload by itself. Bookmarks can change
 * in memory through toggleBookmark or through the repository with updateBookmark, each
 * republishing bookmarkedIds.
 */
package com.talnora.android.followme.attendee;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.DataClasses.Person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttendeeViewModel extends ViewModel {
    /**
     * Only the latest list load is tracked here, so only it can be cancelled; sync and bookmark
     * tasks are not kept.
     */
    AsyncTask<Void, Void, Void> loadingTask = null;
    AttendeeRepository repository;
    MutableLiveData<List<Person>> attendees;
    MutableLiveData<Map<String,String>> detailText;
    MutableLiveData<List<String>> bookmarkedIds;
    MutableLiveData<Boolean> hasAttendeePhotos;
    /**
     * These three are created at declaration so init can set them before any getter runs.
     */
    MutableLiveData<String> groupName = new MutableLiveData<>();
    MutableLiveData<List<String>> customAttendeeList = new MutableLiveData<>();
    MutableLiveData<String> searchTerms = new MutableLiveData<>();
    MutableLiveData<Boolean> filterFavorites;
    MutableLiveData<Boolean> loading;
    MutableLiveData<List<String>> friendIds;

    /**
     * Defaults give bookmarkedIds, friendIds and detailText non-null values, which hasBookmark and
     * toggleBookmark rely on; loading starts true and changes only through setLoading.
     */
    public AttendeeViewModel() {
        this.filterFavorites = new MutableLiveData<>(false);
        this.bookmarkedIds = new MutableLiveData<>();
        this.bookmarkedIds.setValue(new ArrayList<String>());
        this.friendIds = new MutableLiveData<>();
        this.friendIds.setValue(new ArrayList<String>());
        this.detailText = new MutableLiveData<>();
        this.detailText.setValue(new HashMap<String,String>());
        this.hasAttendeePhotos = new MutableLiveData<>(false);
        this.loading = new MutableLiveData<>(true);
    }

    /**
     * Uses setValue, so it must run on the main thread.
     */
    public void init (AttendeeRepository repository, String groupName, List<String> customAttendeeList) {
        this.repository = repository;
        this.groupName.setValue(groupName);
        this.customAttendeeList.setValue(customAttendeeList);
    }

    public void update (AttendeeRepository repository) {
        this.repository = repository;
    }

    public void setSearchTerms(String terms) {
        this.searchTerms.setValue(terms);
    }

    public LiveData<String> getSearchTerms() {
        if (this.searchTerms == null) {
            this.searchTerms = new MutableLiveData<>();
        }
        return this.searchTerms;
    }

    public void setLoading(boolean isLoading) {
        loading.setValue(isLoading);
    }

    public LiveData<Boolean> getLoading() {
        return this.loading;
    }

    /**
     * The first call creates the LiveData and starts a load; later calls return the same instance.
     */
    public LiveData<List<Person>> getAttendees() {
        if (this.attendees == null) {
            this.attendees = new MutableLiveData<>();
            loadAttendees();
        }
        return this.attendees;
    }

    public void updateAttendees() {
        loadAttendees();
    }

    /**
     * The repository sync and the reload both run on the background thread, one after the other.
     */
    public void syncAttendees() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                repository.syncAttendees();
                loadAttendees();
                return null;
            }
        }.execute();
    }

    public void updateBookmarks() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // postValue is used because this runs off the main thread.
                bookmarkedIds.postValue(repository.getBookmarkedAttendeeIds());
                return null;
            }
        }.execute();
    }

    public boolean hasBookmark(String attendeeId) {
        return bookmarkedIds.getValue().contains(attendeeId);
    }
    /**
     * Persists the toggle through the repository and republishes the stored ids; toggleBookmark
     * instead changes only the in-memory list.
     */
    public void updateBookmark(String attendeeId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                repository.toggleBookmark(attendeeId);
                bookmarkedIds.postValue(repository.getBookmarkedAttendeeIds());
                return null;
            }
        }.execute();
    }

    /**
     * Edits the current list in place and sets it again on the main thread, so observers are
     * notified.
     */
    public void toggleBookmark(String attendeeId) {
        List<String> updatedBookmarkIds = bookmarkedIds.getValue();
        if (updatedBookmarkIds.contains(attendeeId)) {
            updatedBookmarkIds.remove(attendeeId);
        } else {
            updatedBookmarkIds.add(attendeeId);
        }
        bookmarkedIds.setValue(updatedBookmarkIds);
    }

    public MutableLiveData<Boolean> getFilterFavorites() {
        if (this.filterFavorites == null) {
            this.filterFavorites = new MutableLiveData<>();
            this.filterFavorites.postValue(false);
        }
        return this.filterFavorites;
    }

    public void toggleFilterFavorites() {
        // The new value is posted, so getValue right after this call still returns the old one.
        this.filterFavorites.postValue(!this.filterFavorites.getValue());
    }

    public void cancelLoad() {
        if (this.loadingTask != null) {
            if (this.loadingTask.getStatus() == AsyncTask.Status.RUNNING || this.loadingTask.getStatus() == AsyncTask.Status.PENDING) {
                // cancel(true) interrupts the thread, but the task body does not check
                // isCancelled, so values may still be posted afterwards.
                this.loadingTask.cancel(true);
            }
        }
    }

    /**
     * Any load still pending or running is cancelled before a new one starts.
     */
    private void loadAttendees() {
        if (this.loadingTask != null) {
            if (this.loadingTask.getStatus() == AsyncTask.Status.RUNNING || this.loadingTask.getStatus() == AsyncTask.Status.PENDING) {
                this.loadingTask.cancel(true);
            }
        }
        this.loadingTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Friends, bookmarks and the photo flag are posted first, then the list and its
                // detail text.
                friendIds.postValue(repository.getFriendIds());
                List<String> currentBookmarkIds = repository.getBookmarkedAttendeeIds();
                bookmarkedIds.postValue(currentBookmarkIds);
                hasAttendeePhotos.postValue(repository.hadAttendeePhotos());

                // The list just read is passed directly, because the postValue just above has
                // not been delivered yet.
                List<Person> attendeeList = repository.getAttendees(
                        searchTerms.getValue(),
                        currentBookmarkIds,
                        customAttendeeList.getValue(),
                        groupName.getValue(),
                        filterFavorites.getValue());

                // Detail text is computed for exactly the list that is posted next.
                detailText.postValue(repository.getDetailText(attendeeList));
                attendees.postValue(attendeeList);
                return null;
            }
        };
        this.loadingTask.execute();
    }
}
