/*
 * Exposes the event's attendee groups as LiveData. The list is loaded once, on an AsyncTask, the
 * first time getGroups is called; update must set the repository before then.
 */
package com.talnora.android.followme.attendee;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.DataClasses.PersonGroup;

import java.util.List;

public class AttendeeGroupsViewModel extends ViewModel {
    AttendeeRepository repository;
    MutableLiveData<List<PersonGroup>> groups;

    public AttendeeGroupsViewModel(){}

    public void update(AttendeeRepository repo){
        this.repository = repo;
    }

    public LiveData<List<PersonGroup>> getGroups(){
        if(groups == null) {
            groups = new MutableLiveData<List<PersonGroup>>();
            loadGroups();
        }
        return groups;
    }

    private void loadGroups(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The repository returns an empty list rather than null when its query fails, so
                // observers then receive an empty list.
                groups.postValue(repository.getGroups());
                return null;
            }
        }.execute();
    }
}
