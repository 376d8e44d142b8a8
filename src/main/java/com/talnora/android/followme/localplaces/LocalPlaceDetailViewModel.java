/*
 * Holds one local place and its rendered detail HTML for a screen, loading each lazily on a
 * background AsyncTask the first time its getter is called. init must run before either getter,
 * since both loads read repo and serverId, while update only swaps the repository. The HTML load
 * reuses the place already fetched when there is one and otherwise fetches it itself, so the
 * getters can be called in either order.
 */
package com.talnora.android.followme.localplaces;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.DataClasses.LocalPlace;

public class LocalPlaceDetailViewModel extends ViewModel {
    LocalPlaceRepository repo;
    String serverId;
    MutableLiveData<LocalPlace> place;
    MutableLiveData<String> html;

    public void init(LocalPlaceRepository repo, String serverId) {
        this.repo = repo;
        this.serverId = serverId;
    }

    public void update(LocalPlaceRepository repo) {
        this.repo = repo;
    }

    public LiveData<LocalPlace> getLocalPlace() {
        // The LiveData is created only on the first call, and later calls return that same object,
        // so this getter starts at most one load.
        if(null == place) {
            place = new MutableLiveData<LocalPlace>();
            loadLocalPlace();
        }
        return place;
    }

    public LiveData<String> getHtml() {
        if(null == html) {
            html = new MutableLiveData<String>();
            loadHtml();
        }
        return html;
    }

    private void loadLocalPlace() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // postValue is needed because this runs off the main thread; a failed lookup
                // arrives as null, since the repository returns null on errors.
                place.postValue(repo.getLocalPlace(serverId));
                return null;
            }
        }.execute();
    }

    private void loadHtml() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                LocalPlace lp;
                // When getHtml runs before getLocalPlace, the place LiveData is created and filled
                // here, so a later getLocalPlace call returns it without starting its own load.
                if(null == place) {
                    place = new MutableLiveData<LocalPlace>();
                    lp = repo.getLocalPlace(serverId);
                    place.postValue(lp);
                } else {
                    // getValue can still be null here if the place load has not posted yet, so the
                    // place is then fetched directly.
                    lp = place.getValue();
                    if(null == lp) {
                        lp = repo.getLocalPlace(serverId);
                    }
                }
                html.postValue(repo.getTemplateHtml(lp));
                return null;
            }
        }.execute();
    }
}
