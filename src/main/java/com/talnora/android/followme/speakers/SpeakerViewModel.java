/*
 * Holds the speaker list screen's state as LiveData and reloads it on a background AsyncTask. init
 * must supply the repository before any load, because getSpeakers and search start loadSpeakers,
 * whose task calls the repository. Each new load cancels a pending or running one and reads the
 * current search term and type, resolving typeId through the repository when it is set. It then
 * wraps each Speaker in a SortableSpeaker, sorts the list, and posts it along with loading false.
 */
package com.talnora.android.followme.speakers;

import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.DataClasses.Speaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SpeakerViewModel extends ViewModel {

    MutableLiveData<String> speakerType;
    MutableLiveData<Boolean> hasImages;
    MutableLiveData<List<SortableSpeaker>> speakers;
    MutableLiveData<String> searchText;
    MutableLiveData<Boolean> loading;
    SpeakerRepository repo;
    /**
     * The most recent load; cancelLoad and loadSpeakers cancel it only while it is pending or
     * running.
     */
    AsyncTask<Void, Void, Void> loadingTask;
    /**
     * When set, this takes precedence over the stored type: each load resolves it through the
     * repository and posts the result to speakerType.
     */
    String typeId;

    public void init(SpeakerRepository r){
        repo = r;
    }

    public void setType(String t){
        if(speakerType == null){
            speakerType = new MutableLiveData<>();
        }
        speakerType.setValue(t);
    }

    public void setTypeId(String id){
        if(speakerType == null){
            speakerType = new MutableLiveData<>();
        }
        typeId = id;
    }

    public MutableLiveData<String> getType(){
        if(speakerType == null){
            speakerType = new MutableLiveData<>();
            speakerType.setValue(null);
        }
        return speakerType;
    }

    public MutableLiveData<Boolean> getHasImages(){
        if(hasImages == null){
            hasImages = new MutableLiveData<>();
            hasImages.setValue(false);
        }
        return hasImages;
    }

    /**
     * The first call creates the LiveData and starts a load; later calls just return it.
     */
    public MutableLiveData<List<SortableSpeaker>> getSpeakers(){
        if(speakers == null){
            speakers = new MutableLiveData<>();
            loadSpeakers();
        }
        return speakers;
    }

    /**
     * Stores the term and starts a fresh load, cancelling any load still pending or running.
     */
    public void search(String term){
        if(searchText == null){
            searchText = new MutableLiveData<>();
        }
        searchText.setValue(term);
        loadSpeakers();
    }

    public MutableLiveData<Boolean> getLoading(){
        if(loading == null){
            loading = new MutableLiveData<>();
            loading.setValue(false);
        }
        return loading;
    }

    public void cancelLoad(){
        if(loadingTask != null && (loadingTask.getStatus() == AsyncTask.Status.RUNNING || loadingTask.getStatus() == AsyncTask.Status.PENDING)){
            loadingTask.cancel(true);
        }
    }

    private void loadSpeakers(){
        if(loadingTask != null && (loadingTask.getStatus() == AsyncTask.Status.RUNNING || loadingTask.getStatus() == AsyncTask.Status.PENDING)){
            loadingTask.cancel(true);
        }
        // loading is set to true only when it is created here; an existing LiveData keeps its
        // current value.
        if(loading == null){
            loading = new MutableLiveData<>();
            loading.setValue(true);
        }

        loadingTask = new AsyncTask<Void,Void,Void>(){
            @Override
            public Void doInBackground(Void... v){
                // The search term stays null until search has been called at least once.
                String s = null;
                if(searchText == null){
                    searchText = new MutableLiveData<>();
                }else{
                    s = searchText.getValue();
                }
                if(speakerType == null){
                    speakerType = new MutableLiveData<>();
                }
                String type = null;
                if(typeId != null) {
                    type = repo.getType(typeId);
                    speakerType.postValue(type);
                } else {
                    type = speakerType.getValue();
                }
                if(hasImages == null){
                    hasImages = new MutableLiveData<>();
                }
                // postValue is used because this code runs off the main thread.
                hasImages.postValue(repo.hasImages());

                List<Speaker> speakerList = repo.getSpeakers(s, type);
                Map<String,String> metadata = repo.getDetailIndex(speakerList);

                List<SortableSpeaker> sortList = new ArrayList<>();

                for(Speaker speaker : speakerList){
                    SortableSpeaker sortableSpeaker = new SortableSpeaker();
                    sortableSpeaker.speaker = speaker;
                    sortableSpeaker.name = speaker.name;
                    // sortText is stored upper-cased. detailText is looked up by server id and is
                    // null for a speaker missing from the index.
                    sortableSpeaker.sortText = speaker.sortText.toUpperCase();
                    sortableSpeaker.detailText = metadata.get(speaker.serverId);
                    sortList.add(sortableSpeaker);
                }

                // Sorted by SortableSpeaker's natural ordering before the list is posted.
                Collections.sort(sortList);

                speakers.postValue(sortList);
                loading.postValue(false);
                return null;
            }
        };
        loadingTask.execute();
    }
}
