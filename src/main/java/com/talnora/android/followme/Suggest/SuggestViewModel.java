/*
 * Holds the suggestion list and a loading flag as LiveData, and fills them on AsyncTask background
 * threads from SuggestionManager. update must supply the manager before the first getSuggestions,
 * which lazily creates the list and starts the initial load. refreshSuggestions reloads with
 * getSuggestions(true). Starting either load cancels an earlier task that is still pending or
 * running. Results arrive by postValue, so observers receive them on the main thread.
 */
package com.talnora.android.followme.Suggest;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

public class SuggestViewModel extends ViewModel {
    SuggestionManager manager;

    MutableLiveData<List<SelectedEntity>> suggestions;
    MutableLiveData<Boolean> loading;
    AsyncTask loadingTask;

    public SuggestViewModel(){
        super();
    }

    public void update(SuggestionManager sugManager){
        this.manager = sugManager;
    }

    public void release(){
        this.manager = null;
    }

    public LiveData<Boolean> getLoading(){
        // init loading
        if (this.loading == null) this.loading = new MutableLiveData<>(false);
        return this.loading;
    }

    public LiveData<List<SelectedEntity>> getSuggestions(){
        if (this.suggestions == null){
            this.suggestions = new MutableLiveData<>();
            loadSuggestions();
        }

        return this.suggestions;
    }

    public void refreshSuggestions(){
        if (this.loading == null) this.loading = new MutableLiveData<>();

        if (this.loadingTask != null && (
                this.loadingTask.getStatus() == AsyncTask.Status.RUNNING ||
                        this.loadingTask.getStatus() == AsyncTask.Status.PENDING)){
            this.loadingTask.cancel(true);
        }

        // setValue runs on the calling main thread; the background thread can only use postValue.
        this.loading.setValue(true);

        this.loadingTask = new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... args) {
                // Passes true, unlike the initial load's no-argument call.
                suggestions.postValue(manager.getSuggestions(true));
                loading.postValue(false);
                return null;
            }
        }.execute();
    }

    public void cancelLoad(){
        if (this.loadingTask != null && (
                this.loadingTask.getStatus() == AsyncTask.Status.RUNNING ||
                        this.loadingTask.getStatus() == AsyncTask.Status.PENDING)){
            this.loadingTask.cancel(true);
        }

        this.loading.setValue(false);
    }

    private void loadSuggestions(){
        if (this.loading == null) this.loading = new MutableLiveData<>();

        if (this.loadingTask != null && (
                this.loadingTask.getStatus() == AsyncTask.Status.RUNNING ||
                this.loadingTask.getStatus() == AsyncTask.Status.PENDING)){
            this.loadingTask.cancel(true);
        }

        this.loading.setValue(true);
        this.loadingTask = new AsyncTask<Void, Void, Void>(){
            @Override
            public Void doInBackground(Void... args){
                suggestions.postValue(manager.getSuggestions());
                loading.postValue(false);
                return null;
            }
        }.execute();
    }
}
