package com.talnora.android.followme.localplaces;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.FMApplication;

import java.util.List;

/**
 * Holds the category list across configuration changes. The repository can be swapped through
 * update without reloading.
 */
public class LocalPlaceCategoriesViewModel extends ViewModel {

    MutableLiveData<List<String>> categories;

    LocalPlaceRepository repo;
    String type;

    public void update(LocalPlaceRepository repo) {
        this.repo = repo;
    }

    public LiveData<List<String>> getCategories() {
        // The data loads only on the first getCategories call. Later calls return the same
        // LiveData, even after a rotation.
        if (categories == null) {
            categories = new MutableLiveData<>();
            loadCategories();
        }

        return categories;
    }

    private void loadCategories() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Uses postValue because this runs on a background thread. If the load throws,
                    // the LiveData is never set and observers get nothing. With a type, its
                    // subtypes are the categories.
                    categories.postValue(type == null ? repo.getCategories() : repo.getSubTypes(type));
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }

                return null;
            }
        }.execute();
    }

}
