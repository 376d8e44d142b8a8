/*
 * Keeps the list of exhibitor locations in LiveData and loads it once, on a background thread,
 * from ExhibitorRepository. update must provide the repository before the first call to
 * getLocations, because that call starts the load that reads it.
 */
package com.talnora.android.followme.exhibitor;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.FMApplication;

import java.util.List;

public class ExhibitorLocationViewModel extends ViewModel {

    ExhibitorRepository repo;
    MutableLiveData<List<Place>> locations;

    /**
     * This must be called before getLocations; the background load reads repo when it runs.
     */
    public void update(ExhibitorRepository repo) {
        this.repo = repo;
    }

    public LiveData<List<Place>> getLocations() {

        // The LiveData is created and loaded only on the first call; later calls return the same
        // instance, which keeps the list across observers and configuration changes.
        if (locations == null) {
            locations = new MutableLiveData<>();
            loadLocations();
        }
        return locations;
    }

    private void loadLocations() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... params) {
                try {
                    // postValue delivers the result on the main thread; when the load fails, the
                    // exception is reported and the LiveData keeps no value.
                    locations.postValue(repo.getLocations());
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
                return null;
            }
        }.execute();
    }

}
