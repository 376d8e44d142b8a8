/*
 * Keeps the category list for ExhibitorCategoryFragment across configuration changes and loads it
 * once in the background. The fragment must call init or update before getCategories, because the
 * load reads repo and parentId. The first getCategories call creates the LiveData and starts an
 * AsyncTask, and later calls return that same LiveData without loading again.
 */
package com.talnora.android.followme.exhibitor;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.FMApplication;

import java.util.List;

public class ExhibitorCategoryViewModel extends ViewModel {
    ExhibitorRepository repo;
    MutableLiveData<List<ExhibitorCategory>> categories;
    String parentId;

    public void init(ExhibitorRepository repo, String parentId) {
        this.repo = repo;
        this.parentId = parentId;
    }

    /**
     * Swaps only the repository; parentId and any list already loaded are kept.
     */
    public void update(ExhibitorRepository repo) {
        this.repo = repo;
    }

    public LiveData<List<ExhibitorCategory>> getCategories() {
        if(categories == null) {
            categories = new MutableLiveData<>();
            loadCategories();
        }

        return categories;
    }

    private void loadCategories() {
        new AsyncTask<Void,Void,Void>() {
            @Override
            public Void doInBackground(Void... args) {
                try {
                    // postValue is used because this runs off the main thread. If getCategories
                    // throws, nothing is posted, so observers receive no list and the error is
                    // only logged and passed to handleSilentException.
                    categories.postValue(repo.getCategories(parentId));
                } catch(Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
                return null;
            }
        }.execute();
    }
}
