/*
 * Keeps the category list, parent category, type and repository across configuration changes, and
 * loads the categories from the repository once, on the first getCategories call.
 */
package com.talnora.android.followme.abstracts;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

public class AbstractCategoryViewModel extends ViewModel {
    MutableLiveData<List<AbstractCategory>> categories;
    String parentCategory;
    AbstractRepository repo;
    String type;

    public void init(AbstractRepository repo, String parentCategory, String type) {
        this.repo = repo;
        this.parentCategory = parentCategory;
        this.type = type;
    }

    public void update(AbstractRepository repo) {
        this.repo = repo;
    }

    /**
     * The first call creates the LiveData and starts the load; later calls, even after update
     * swaps the repository, return the same LiveData without querying again.
     */
    public LiveData<List<AbstractCategory>> getCategories() {
        if (categories == null) {
            categories = new MutableLiveData<List<AbstractCategory>>();
            loadCategories();
        }
        return categories;
    }

    private void loadCategories() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // postValue is needed because this runs on a background thread; observers receive
                // the list on the main thread.
                categories.postValue(repo.getCategories(parentCategory, type));
                return null;
            }
        }.execute();
    }
}
