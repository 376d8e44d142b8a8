/*
 * Keeps the category path and repository for one category screen, and loads that path's categories
 * once into LiveData on a background thread. The result is kept while the fragment is recreated.
 */
package com.talnora.android.followme.product;

import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.DataClasses.ProductCategory;

import java.util.List;

public class ProductCategoryViewModel extends ViewModel {
    ProductRepository repo;
    List<String> preselected;
    MutableLiveData<List<ProductCategory>> categories;


    public void init(ProductRepository repo, List<String> preselected) {
        this.repo = repo;
        this.preselected = preselected;
    }

    public void update(ProductRepository repo) {
        this.repo = repo;
    }

    public MutableLiveData<List<ProductCategory>> getCategories() {
        // Loading starts only on the first call; later calls, including after recreation, return
        // the same LiveData.
        if (categories == null) {
            categories = new MutableLiveData<>();
            loadCategories();
        }

        return categories;
    }

    private void loadCategories() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                // postValue sends the list to the main thread, where observers receive it.
                categories.postValue(repo.getCategories(preselected));
                return null;
            }
        }.execute();

    }
}
