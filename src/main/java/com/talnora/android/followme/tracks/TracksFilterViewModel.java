/*
 * Holds the filter state and the loaded track types for TracksFilterFragment, so they outlive the
 * fragment's recreation. init or update must set the repository before getTrackTypes is first
 * called, because that call starts a background query through it. The results and a loading flag
 * are published through LiveData that the fragment observes.
 */
package com.talnora.android.followme.tracks;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.Map;

public class TracksFilterViewModel extends ViewModel {

    TrackRepository repo;
    String trackType;
    String parentTrack;
    String sessionType;
    Map<String, String> selectedTracks;
    AsyncTask loadingTask;

    MutableLiveData<List<TrackType>> trackTypes;
    MutableLiveData<Boolean> loading;

    public void init(TrackRepository repo, String trackType, String parentTrack, String sessionType, Map<String, String> selectedTracks) {
        this.repo = repo;
        this.trackType = trackType;
        this.parentTrack = parentTrack;
        this.sessionType = sessionType;
        this.selectedTracks = selectedTracks;

    }

    /**
     * Binds a repository for the new context while keeping all the filter values.
     */
    public void update(TrackRepository repo) {
        this.repo = repo;
    }

    /**
     * The LiveData is created before loadTrackTypes runs, because the background task posts into
     * it, and the load runs only once per model.
     */
    public MutableLiveData<List<TrackType>> getTrackTypes() {
        if (trackTypes == null) {
            trackTypes = new MutableLiveData<>();
            loadTrackTypes();
        }

        return trackTypes;
    }

    public LiveData<Boolean> getLoading() {
        if (loading == null) {
            // Starts as false, so an observer added before any load sees no progress.
            loading = new MutableLiveData<>(false);
        }

        return loading;
    }

    public void cancelLoad() {
        if (loadingTask != null && (loadingTask.getStatus() == AsyncTask.Status.RUNNING || loadingTask.getStatus() == AsyncTask.Status.PENDING)) {
            loadingTask.cancel(true);
        }

        loading.setValue(false);
    }

    public void loadTrackTypes() {
        if (loading == null) {
            loading = new MutableLiveData<>();
        }

        if (loadingTask != null && (loadingTask.getStatus() == AsyncTask.Status.RUNNING || loadingTask.getStatus() == AsyncTask.Status.PENDING)) {
            loadingTask.cancel(true);
        }

        // Set on the main thread before the task starts; the background thread has to use
        // postValue instead.
        loading.setValue(true);

        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                // The repository query runs on the background thread, and postValue hands both
                // results back to the main thread.
                trackTypes.postValue(repo.getTrackTypes(trackType, parentTrack, sessionType, selectedTracks));
                loading.postValue(false);
                return null;
            }
        }.execute();
    }
}
