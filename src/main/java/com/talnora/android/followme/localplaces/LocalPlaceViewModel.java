/*
 * Supplies a list of local places for a screen, filtered by type, subtype and search text,
 * together with a loading flag. Each load runs on an AsyncTask, and starting one cancels any task
 * still pending or running, so each search replaces the earlier results. init must run before
 * search, since it creates the search text LiveData. The use flags are worked out from the data on
 * the first load unless they were set beforehand, and are kept after that.
 */
package com.talnora.android.followme.localplaces;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.DataClasses.LocalPlace;
import com.talnora.android.followme.FMApplication;

import java.util.List;

public class LocalPlaceViewModel extends ViewModel {
    LocalPlaceRepository repo;
    public String type, subtype;
    /**
     * When useType is set from outside, detection is skipped and useSubType is used as it stands.
     */
    public Boolean useType, useSubType;
    MutableLiveData<List<LocalPlace>> localPlaces;
    MutableLiveData<Boolean> loading;
    MutableLiveData<String> searchText;
    AsyncTask loadingTask;

    public void init(LocalPlaceRepository repo, String type, String subtype) {
        this.repo = repo;
        this.type = type;
        this.subtype = subtype;
        searchText = new MutableLiveData<>();
    }

    public void update(LocalPlaceRepository repo) {
        this.repo = repo;
    }

    public LiveData<List<LocalPlace>> getPlaces() {
        if(null == localPlaces) {
            localPlaces = new MutableLiveData<>();
            loadLocalPlaces();
        }
        return localPlaces;
    }

    public LiveData<Boolean> getLoading() {
        if(null == loading) {
            loading = new MutableLiveData<>(false);
        }
        return loading;
    }

    /**
     * setValue must run on the main thread; the background task reads the new text when it
     * queries.
     */
    public void search(String text) {
        searchText.setValue(text);
        loadLocalPlaces();
    }

    public void cancelLoad() {
        if(null != loadingTask && (loadingTask.getStatus() == AsyncTask.Status.RUNNING ||
            loadingTask.getStatus() == AsyncTask.Status.PENDING)) {
            loadingTask.cancel(true);
        }
        // The flag is cleared here directly, so the screen stops showing progress even when the
        // task was cancelled.
        loading.setValue(false);
    }

    private void loadLocalPlaces() {
        // getLoading may not have been called yet, so the flag is created here when it is missing.
        if (null == loading) { loading = new MutableLiveData<>(); }
        if (loadingTask != null && (loadingTask.getStatus() == AsyncTask.Status.RUNNING || loadingTask.getStatus() == AsyncTask.Status.PENDING)) {
            loadingTask.cancel(true);
        }
        loading.setValue(true);
        loadingTask = new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                // If any row has both a type and a subtype, both flags are turned on; a given
                // subtype or any typed row turns on type ordering only; otherwise places are
                // ordered by name alone.
                if (null == useType) {
                    if (repo.hasSubTypes()) {
                        useType = true;
                        useSubType = true;
                    } else if (repo.hasTypes() || subtype != null) {
                        useType = true;
                        useSubType = false;
                    } else {
                        useType = false;
                        useSubType = false;
                    }
                }
                try {
                    localPlaces.postValue(repo.getLocalPlaces(type,
                            subtype,
                            searchText.getValue(),
                            useType,
                            useSubType));
                } catch (Exception e) { e.printStackTrace(); FMApplication.handleSilentException(e); }
                // Posted after every run, including one whose query failed, so the loading flag
                // always ends false.
                loading.postValue(false);
                return null;
            }
        }.execute();
    }
}
