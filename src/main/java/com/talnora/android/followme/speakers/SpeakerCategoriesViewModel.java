/*
 * Keeps the speaker category list across configuration changes and loads it once from the
 * repository in a background AsyncTask. init must supply the repository before the first
 * getCategories call, because the load reads repo.
 */
package com.talnora.android.followme.speakers;

import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.DataClasses.SpeakerType;

import java.util.List;

public class SpeakerCategoriesViewModel extends ViewModel {

    MutableLiveData<List<SpeakerType>> categories;
    SpeakerRepository repo;

    public void init(SpeakerRepository repo) {
        this.repo = repo;
    }

    public MutableLiveData<List<SpeakerType>> getCategories() {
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
                // Runs off the main thread, so postValue is used; observers then receive the list
                // on the main thread.
                categories.postValue(repo.getCategories());
                return null;
            }
        }.execute();
    }
}
