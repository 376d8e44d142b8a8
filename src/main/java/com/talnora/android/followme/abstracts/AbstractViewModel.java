/*
 * Holds the state of an abstracts list screen as LiveData: search text, visited and favorites
 * flags, a loading flag, the result list and optional filter stats. Each value is created lazily
 * on first access. A repository must be supplied through init or update before any load.
 * getAbstracts starts the first load and search stores new text and reloads. loadAbstracts cancels
 * any pending task, sets loading, and runs an AsyncTask that reads the current filters, asks the
 * repository for matching ids and then abstracts, and posts the results, the stats when enabled,
 * and loading false.
 */
package com.talnora.android.followme.abstracts;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.DataClasses.Abstract;

import java.util.List;

public class AbstractViewModel extends ViewModel {

    AbstractRepository repo;

    MutableLiveData<List<Abstract>> abstracts;
    MutableLiveData<Boolean> loading;
    MutableLiveData<Boolean> filterVisited;
    MutableLiveData<Boolean> filterFavorites;
    MutableLiveData<String> searchText;
    MutableLiveData<AbstractFilterStats> filterStats;

    /**
     * The most recent load, kept so a newer load or cancelLoad can cancel it.
     */
    AsyncTask loadingTask;
    AbstractFilterConfig config;
    /**
     * When true, every load also recomputes filter stats into filterStats.
     */
    boolean newAbstractFiltering;

    public AbstractViewModel() {
    }

    public void init(AbstractRepository repo, AbstractFilterConfig config, boolean newAbstractFiltering) {
        this.repo = repo;
        this.config = config;
        this.newAbstractFiltering = newAbstractFiltering;
    }

    public void update(AbstractRepository repo) {
        this.repo = repo;
    }

    public void search(String text) {
        if (searchText == null) {
            searchText = new MutableLiveData<String>();
        }
        searchText.setValue(text);
        loadAbstracts();
    }

    public LiveData<String> getSearchText() {
        if (searchText == null) {
            searchText = new MutableLiveData<String>();
        }
        return searchText;
    }

    public LiveData<Boolean> getFilterVisited() {
        if (filterVisited == null) {
            filterVisited = new MutableLiveData<Boolean>(false);
        }
        return filterVisited;
    }

    /**
     * A flag never read before defaults to false, so the first toggle creates it already true.
     * Toggling only changes the flag; the next load reads it.
     */
    public void toggleFilterVisited() {
        if (filterVisited == null) {
            filterVisited = new MutableLiveData<Boolean>(true);
        } else {
            // getValue is non-null here because the flag is always created with an initial value.
            filterVisited.setValue(!filterVisited.getValue());
        }
    }

    public LiveData<Boolean> getFilterFavorites() {
        if (filterFavorites == null) {
            filterFavorites = new MutableLiveData<Boolean>(false);
        }
        return filterFavorites;
    }

    public void toggleFilterFavorite() {
        if (filterFavorites == null) {
            filterFavorites = new MutableLiveData<Boolean>(true);
        } else {
            filterFavorites.setValue(!filterFavorites.getValue());
        }
    }

    public LiveData<Boolean> getLoading() {
        if (loading == null) {
            loading = new MutableLiveData<Boolean>(false);
        }
        return loading;
    }

    public LiveData<List<Abstract>> getAbstracts() {
        if (abstracts == null) {
            abstracts = new MutableLiveData<List<Abstract>>();
            // Only the first call starts a load; later calls return the same LiveData.
            loadAbstracts();
        }
        return abstracts;
    }

    public LiveData<AbstractFilterStats> getFilterStats() {
        if (filterStats == null) {
            filterStats = new MutableLiveData<>();
            // Runs the stats query on the calling thread; postValue delivers the result on the
            // main thread later.
            loadFilterStats();
        }
        return filterStats;
    }

    public void cancelLoad() {
        if (loadingTask != null) {
            if (loadingTask.getStatus() == AsyncTask.Status.RUNNING
                    || loadingTask.getStatus() == AsyncTask.Status.PENDING) {
                // cancel(true) requests cancellation and may interrupt the worker thread.
                loadingTask.cancel(true);
            }
        }
        loading.setValue(false);
    }

    private void loadAbstracts() {

        if (loading == null) {
            loading = new MutableLiveData<Boolean>();
        }

        if (loadingTask != null) {
            if (loadingTask.getStatus() == AsyncTask.Status.RUNNING
                || loadingTask.getStatus() == AsyncTask.Status.PENDING) {
                loadingTask.cancel(true);
            }
        }

        // setValue must be called on the main thread, so loadAbstracts, and through it search and
        // getAbstracts, must be too.
        loading.setValue(true);

        // Ensure our default filters are initialized.
        if (searchText == null) {
            searchText = new MutableLiveData<String>();
        }

        if (filterFavorites == null) {
            filterFavorites = new MutableLiveData<Boolean>(false);
        }

        if (filterVisited == null) {
            filterVisited = new MutableLiveData<Boolean>(false);
        }

        if (filterStats == null && newAbstractFiltering) {
            filterStats = new MutableLiveData<AbstractFilterStats>();
        }

        loadingTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String filterText = searchText.getValue();
                // Unboxing is safe because the defaults above give both flags a value. filterText
                // is null until search has been called.
                boolean favorites = filterFavorites.getValue();
                boolean visited = filterVisited.getValue();

                // The ids chosen by the visited and favorites flags narrow the abstracts query
                // that follows.
                List<String> filteredIds = repo.getFilterIds(visited, favorites);
                List<Abstract> results = repo.getAbstracts(filterText, config, filteredIds,
                        newAbstractFiltering, favorites);

                // postValue is required from this background thread. If several posts land before
                // the main thread runs, observers see only the latest.
                abstracts.postValue(results);

                if (newAbstractFiltering) {
                    filterStats.postValue(repo.getFilterStats(config));
                }

                loading.postValue(false);

                return null;
            }
        }.execute();
    }

    private void loadFilterStats() {
        filterStats.postValue(repo.getFilterStats(config));
    }
}
