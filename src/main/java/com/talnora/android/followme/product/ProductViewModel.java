/*
 * Holds the product list screen state as LiveData and loads products off the main thread through
 * ProductRepository. init must supply the repository and category path before any load, because
 * the load and bookmark tasks call repo from AsyncTask threads. getProducts starts the first load
 * and search reloads with new text; each load cancels one still pending or running. Bookmarks are
 * kept as an in-memory id list that changes at once on the main thread and is written to the
 * repository in the background.
 */
package com.talnora.android.followme.product;

import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

public class ProductViewModel extends ViewModel {

    ProductRepository repo;
    MutableLiveData<List<ProductData>> products;
    MutableLiveData<List<String>> bookmarkedIds;
    MutableLiveData<String> searchText;
    /**
     * Created eagerly with false, unlike the other LiveData fields, so the null branches for it
     * run only if the field is replaced.
     */
    MutableLiveData<Boolean> filterFavorites = new MutableLiveData<>(false);
    MutableLiveData<Boolean> loading;

    /**
     * The latest products load, kept so loadProducts and cancelLoad can cancel it.
     */
    AsyncTask<Void, Void, Void> loadingTask;

    List<String> categories;

    public void init(ProductRepository repo, List<String> categories) {
        this.repo = repo;
        this.categories = categories;
    }

    public void update(ProductRepository repo) {
        this.repo = repo;
    }

    /**
     * Stores the text with setValue, which LiveData allows only on the main thread, then starts a
     * load that reads it.
     */
    public void search(String filterText) {
        if(searchText == null) {
            searchText = new MutableLiveData<>();
        }
        searchText.setValue(filterText);
        loadProducts();
    }

    public MutableLiveData<List<ProductData>> getProducts() {
        if(products == null) {
            products = new MutableLiveData<>();
            loadProducts();
        }
        return products;
    }

    /**
     * Starts with an empty list so isBookmarked and toggleBookmark can read it at once;
     * loadBookmarkedIds replaces it later with the stored ids.
     */
    public MutableLiveData<List<String>> getBookmarkedIds() {
        if(bookmarkedIds == null) {
            bookmarkedIds = new MutableLiveData<>();
            bookmarkedIds.setValue(new ArrayList<String>());
            loadBookmarkedIds();
        }
        return bookmarkedIds;
    }

    public MutableLiveData<String> getSearchText() {
        if(searchText == null) {
            searchText = new MutableLiveData<>();
        }
        return searchText;
    }

    public MutableLiveData<Boolean> getFilterFavorites() {
        if(filterFavorites == null) {
            filterFavorites = new MutableLiveData<>();
            filterFavorites.postValue(false);
        }
        return filterFavorites;
    }

    public MutableLiveData<Boolean> getLoading() {
        if(loading == null) {
            loading = new MutableLiveData<>();
            loading.setValue(false);
        }
        return loading;
    }

    /**
     * Uses postValue, so the new value reaches the LiveData later on the main thread, and a
     * getValue right after still returns the old one.
     */
    public void toggleFavoritesFilter() {
        if(filterFavorites == null) {
            filterFavorites = new MutableLiveData<>();
            filterFavorites.postValue(true);
        } else {
            filterFavorites.postValue(!filterFavorites.getValue());
        }
    }

    public boolean isBookmarked(String productId) {
        return getBookmarkedIds().getValue().contains(productId);
    }

    /**
     * Edits the current list in place and sets it again so observers are notified. Nothing is
     * written to storage here.
     */
    public void toggleBookmark(String productId) {
        List<String> ids = getBookmarkedIds().getValue();
        if(ids.contains(productId)) {
            ids.remove(productId);
        } else {
            ids.add(productId);
        }
        bookmarkedIds.setValue(ids);
    }

    /**
     * The bookmark changes in the UI list at once, while the stored toggle runs off the main
     * thread.
     */
    public void updateBookmark(final String productId) {
        toggleBookmark(productId);
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                repo.toggleBookmark(productId);
                return null;
            }
        };
        task.execute();
    }

    public void cancelLoad() {
        if(loadingTask != null && (loadingTask.getStatus() == AsyncTask.Status.RUNNING || loadingTask.getStatus() == AsyncTask.Status.PENDING)) {
            loadingTask.cancel(true);
        }
    }

    /**
     * loading is set to true only when it is first created; later loads leave its value as it is.
     * getBookmarkedIds is called so bookmarkedIds exists before the task reads it.
     */
    private void loadProducts() {
        if(loadingTask != null && (loadingTask.getStatus() == AsyncTask.Status.RUNNING || loadingTask.getStatus() == AsyncTask.Status.PENDING)) {
            loadingTask.cancel(true);
        }
        if(loading == null) {
            loading = new MutableLiveData<>();
            loading.setValue(true);
        }
        if(products == null) {
            products = new MutableLiveData<>();
        }
        getBookmarkedIds();

        loadingTask = new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                // Runs on a background thread, so LiveData values are read with getValue and
                // written only with postValue.
                String filterText = null;
                if(searchText == null) {
                    searchText = new MutableLiveData<>();
                } else {
                    filterText = searchText.getValue();
                }

                List<String> bookmarks;
                if(bookmarkedIds == null) {
                    bookmarkedIds = new MutableLiveData<>();
                    bookmarks = repo.getBookmarks();
                    bookmarkedIds.postValue(bookmarks);
                } else {
                    bookmarks = bookmarkedIds.getValue();
                }

                boolean filterBookmarks = false;
                if(filterFavorites == null) {
                    filterFavorites = new MutableLiveData<>();
                    filterFavorites.postValue(false);
                } else {
                    filterBookmarks = filterFavorites.getValue();
                }

                // getProducts filters bookmarks in SQL from userProductBookmarks, so the bookmarks
                // list read above is not passed on. The products field must already exist, which
                // loadProducts() ensures before starting the task.
                products.postValue(repo.getProducts(filterText, categories, filterBookmarks));
                loading.postValue(false);
                return null;
            }
        };
        loadingTask.execute();
    }

    /**
     * Posts the repository's ids once the read finishes, which replaces any toggle made to the
     * list before then.
     */
    private void loadBookmarkedIds() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                bookmarkedIds.postValue(repo.getBookmarks());
                return null;
            }
        };
        task.execute();
    }
}
