/*
 * Supplies the list of abstract type strings as LiveData, loading it once from the repository on a
 * background AsyncTask and publishing it with postValue. update must set the repository before the
 * first getTypes call, because the load reads repo.
 */
package com.talnora.android.followme.abstracts;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

public class AbstractTypeViewModel extends ViewModel {
    AbstractRepository repo;
    MutableLiveData<List<String>> types;

    public void update(AbstractRepository r) {
        repo = r;
    }

    /**
     * Only the first call starts a load; later calls return the same LiveData even if update has
     * since changed repo.
     */
    public LiveData<List<String>> getTypes() {
        if (types == null) {
            types = new MutableLiveData<>();
            loadTypes();
        }

        return types;
    }

    private void loadTypes() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                types.postValue(repo.getTypes());
                return null;
            }
        }.execute();
    }
}
