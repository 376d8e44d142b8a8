/*
 * Keeps the drill-down parameters and loads the track list off the main thread, exposing the list
 * and a loading flag as LiveData. init or update must set the repository before the first
 * getTracks call, because that call starts loadTracks, which reads repo and the filter fields.
 * Each later getTracks returns the same LiveData without reloading.
 */
package com.talnora.android.followme.tracks;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.Map;

public class TracksViewModel extends ViewModel {
    MutableLiveData<List<TrackData>> tracks;
    MutableLiveData<Boolean> loading;
    AsyncTask loadingTask;
    TrackRepository repo;
    String trackType;
    String parentTrack;
    String sessionType;
    Boolean singleTrack;
    Map<String, String> selectedTracks;

    public TracksViewModel() {}

    public void init(
            TrackRepository repo,
            String trackType,
            String parentTrack,
            String sessionType,
            Boolean singleTrack,
            Map<String, String> selectedTracks
    ) {
        this.repo = repo;
        this.trackType = trackType;
        this.parentTrack = parentTrack;
        this.sessionType = sessionType;
        this.singleTrack = singleTrack;
        this.selectedTracks = selectedTracks;
    }

    public void update(TrackRepository repo) {
        this.repo = repo;
    }

    public LiveData<Boolean> getLoading() {
        if (loading == null) {
            // Starts as false so an observer attached before any load does not show the progress
            // dialog.
            loading = new MutableLiveData<>(false);
        }
        return loading;
    }

    public void cancelLoad() {
        if (loadingTask != null
                && (loadingTask.getStatus() == AsyncTask.Status.RUNNING
                || loadingTask.getStatus() == AsyncTask.Status.PENDING)) {
            loadingTask.cancel(true);
        }
        // Clears the flag whether or not a task was running.
        loading.setValue(false);
    }

    public LiveData<List<TrackData>> getTracks() {
        if (tracks == null) {
            tracks = new MutableLiveData<>();
            loadTracks();
        }
        return tracks;
    }

    private void loadTracks() {
        // Made here without a starting value when getLoading was never called.
        if (loading == null) loading = new MutableLiveData<>();

        // At most one task runs: an unfinished earlier load is cancelled before a new one starts.
        if (loadingTask != null
                && (loadingTask.getStatus() == AsyncTask.Status.RUNNING
                || loadingTask.getStatus() == AsyncTask.Status.PENDING)) {
            loadingTask.cancel(true);
        }
        // setValue runs on the calling thread before the task starts; the background thread must
        // use postValue.
        loading.setValue(true);
        loadingTask = new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void ...params) {
                // The filters are read when the task runs, so an update in between changes the
                // query.
                tracks.postValue(repo.getTracks(trackType, parentTrack,
                        sessionType, selectedTracks));
                loading.postValue(false);
                return null;
            }
        }.execute();
    }
}
