/*
 * Holds the state of an exhibitor list screen as LiveData and refreshes it from an
 * ExhibitorRepository on AsyncTask background threads. init must run first, because search, the
 * filter toggles and the loaders read the LiveData it creates. Lazy getters create their LiveData
 * on first access and start a load; the loaders read the current search and filter values and post
 * results back with postValue. Toggling a filter reloads both the exhibitor list and the titles,
 * and only one exhibitor load is kept running at a time.
 */
package com.talnora.android.followme.exhibitor;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

public class ExhibitorViewModel extends ViewModel {

    MutableLiveData<Boolean> loading;
    MutableLiveData<List<SortableExhibitor>> exhibitors;
    MutableLiveData<List<ExhibitorCategory>> categories;
    MutableLiveData<String> searchText;
    MutableLiveData<String> title;
    MutableLiveData<String> searchBoxHint;
    MutableLiveData<Boolean> displayCategories;
    MutableLiveData<Boolean> filterFavorites;
    MutableLiveData<Boolean> filterVisited;
    MutableLiveData<Boolean> filterUnvisited;
    MutableLiveData<Boolean> boothSort;
    /**
     * Category and location filters are passed unchanged to every repository query.
     */
    public String categoryFilter;
    public String locationFilter;
    ExhibitorRepository repo;

    /**
     * Only the latest exhibitor load is tracked here; category and text loads are never cancelled.
     */
    AsyncTask loadingTask;

    public ExhibitorViewModel() {}

    /**
     * Filter flags start from the given booleans and booth sorting starts off; searchText has no
     * value until search is called.
     */
    public void init(ExhibitorRepository repo, String categoryFilter, String locationFilter,
                     boolean favoritesSelected, boolean visitedSelected, boolean unVisitedSelected) {
        this.repo = repo;
        this.categoryFilter = categoryFilter;
        this.locationFilter = locationFilter;
        this.searchText = new MutableLiveData<>();
        this.filterFavorites = new MutableLiveData<>(favoritesSelected);
        this.filterVisited = new MutableLiveData<>(visitedSelected);
        this.filterUnvisited = new MutableLiveData<>(unVisitedSelected);
        this.boothSort = new MutableLiveData<>(false);
    }

    /**
     * Swaps the repository without reloading; later loads use it.
     */
    public void update(ExhibitorRepository repo) {
        this.repo = repo;
    }

    /**
     * Starts the first load when the LiveData is created; loadExhibitors posts into this object,
     * so this must be called before search, a toggle or refreshExhibitors.
     */
    public LiveData<List<SortableExhibitor>> getExhibitors() {
        if (exhibitors == null) {
            exhibitors = new MutableLiveData<>();
            loadExhibitors();
        }
        return exhibitors;
    }

    public void refreshExhibitors() {
        loadExhibitors();
    }

    public LiveData<List<ExhibitorCategory>> getCategories() {
        if (categories == null) {
            categories = new MutableLiveData<>();
            loadCategories();
        }
        return categories;
    }

    public LiveData<String> getSearchText() {
        return this.searchText;
    }

    /**
     * Sets the value on the calling thread, so the background load that follows reads the new
     * text.
     */
    public void search(String searchText) {
        this.searchText.setValue(searchText);
        loadExhibitors();
    }

    public LiveData<Boolean> getLoading() {
        if (loading == null) {
            loading = new MutableLiveData<>(false);
        }
        return loading;
    }

    public LiveData<Boolean> getFilterFavorites() {
        return this.filterFavorites;
    }

    public LiveData<Boolean> getFilterVisited() {
        return this.filterVisited;
    }

    public LiveData<Boolean> getFilterUnvisited() {
        return this.filterUnvisited;
    }

    public LiveData<Boolean> getBoothSort() {
        return this.boothSort;
    }

    public LiveData<Boolean> getDisplayCategories() {
        if (displayCategories == null) {
            displayCategories = new MutableLiveData<>();
            loadDisplayCategories();
        }
        return displayCategories;
    }

    public LiveData<String> getTitle() {
        if (title == null) {
            title = new MutableLiveData<>();
            loadText();
        }
        return title;
    }

    public LiveData<String> getSearchHint() {
        if (searchBoxHint == null) {
            searchBoxHint = new MutableLiveData<>();
            loadText();
        }
        return searchBoxHint;
    }

    public void toggleFilterFavorites() {
        // Unboxing the current value relies on init having set it.
        this.filterFavorites.setValue(!this.filterFavorites.getValue());

        // update the exhibitors
        loadExhibitors();
        loadText();
    }

    public void toggleFilterVisited() {
        this.filterVisited.setValue(!this.filterVisited.getValue());
        // Visited and unvisited filters are exclusive: turning visited on clears unvisited, and
        // turning it off leaves unvisited unchanged.
        this.filterUnvisited.setValue(this.filterVisited.getValue()? false: this.filterUnvisited.getValue());
        // update the exhibitors
        loadExhibitors();
        loadText();
    }

    public void toggleFilterUnvisited() {
        this.filterUnvisited.setValue(!this.filterUnvisited.getValue());
        this.filterVisited.setValue(this.filterUnvisited.getValue()? false: this.filterVisited.getValue());
        // update the exhibitors
        loadExhibitors();
        loadText();
    }

    /**
     * Unlike the filter toggles, this does not reload; the new order applies from the next load.
     */
    public void setBoothSort(boolean enabled) {
        this.boothSort.setValue(enabled);
    }

    /**
     * Needs loading to exist already, created by getLoading or a previous load.
     */
    public void cancelLoad() {

        if (loadingTask != null && (loadingTask.getStatus() == AsyncTask.Status.RUNNING ||
                loadingTask.getStatus() == AsyncTask.Status.PENDING)) {
            loadingTask.cancel(true);
        }

        loading.setValue(false);
    }

    /**
     * Any still-pending or running exhibitor load is cancelled before the new one starts, so
     * results from older search text are not posted over newer ones.
     */
    private void loadExhibitors() {
        if (loading == null) {
            loading = new MutableLiveData<>();
        }

        // cancel any current loadingTask
        if (loadingTask != null && (loadingTask.getStatus() == AsyncTask.Status.RUNNING ||
                loadingTask.getStatus() == AsyncTask.Status.PENDING)) {
            loadingTask.cancel(true);
        }

        loading.setValue(true);

        loadingTask = new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {

                // Creates and fills displayCategories and categories here if nobody has asked for
                // them yet, so they are ready when first observed.
                if (displayCategories == null) {
                    displayCategories = new MutableLiveData<>();
                    displayCategories.postValue(categoryFilter != null && repo.hasCategories(categoryFilter));
                }

                if (categories == null) {
                    categories = new MutableLiveData<>();
                    categories.postValue(repo.getCategories(categoryFilter));
                }

                // Filter values are read on the background thread when the task runs, not when it
                // was queued.
                exhibitors.postValue(repo.getExhibitors(
                        searchText.getValue(),
                        categoryFilter,
                        locationFilter,
                        boothSort.getValue(),
                        filterFavorites.getValue(),
                        filterVisited.getValue(),
                        filterUnvisited.getValue()
                ));

                // Posted after the exhibitors, so loading turns false after the new list is
                // posted.
                loading.postValue(false);

                return null;
            }
        }.execute();
    }

    private void loadCategories() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                categories.postValue(repo.getCategories(categoryFilter));
                return null;
            }
        }.execute();
    }

    private void loadDisplayCategories() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                displayCategories.postValue(categoryFilter != null && repo.hasCategories(categoryFilter));
                return null;
            }
        }.execute();
    }

    /**
     * Both LiveData are created before the task starts, since the background task posts into each,
     * whichever getter asked first.
     */
    private void loadText() {
        if (searchBoxHint == null) {
            searchBoxHint = new MutableLiveData<>();
        }
        if (title == null) {
            title = new MutableLiveData<>();
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                // This local holds the plain title. The same
                // string serves as the search hint and as the base of the qualified title.
                String plainTitle = repo.getTitle(categoryFilter, locationFilter);
                searchBoxHint.postValue(plainTitle);

                // The qualified title builds on the plain title with the category and the three
                // filter flags.
                String qualifiedTitle = repo.getQualifiedTitle(
                        plainTitle,
                        categoryFilter,
                        filterFavorites.getValue(),
                        filterVisited.getValue(),
                        filterUnvisited.getValue()
                );
                title.postValue(qualifiedTitle);
                return null;
            }
        }.execute();
    }
}
