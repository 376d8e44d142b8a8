/*
 * Holds one friend's details, sidebar, rendered HTML and activity list as LiveData for a detail
 * screen, fetching each lazily on the first request. init must supply a repository and server id
 * before any getter, because every background load reads both fields. Each getter creates its
 * LiveData once and starts an AsyncTask that posts the repository's result. The sidebar and HTML
 * loads reuse friend data already held or fetch it themselves. Activities stay empty until
 * refreshActivities runs, and removeFriend reports its result through a callback on the main
 * thread.
 */
package com.talnora.android.followme.friend;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.DataTypes.PersonalActivity;
import com.talnora.android.followme.Template.TemplateSidebar;

import java.util.List;

public class FriendDetailViewModel extends ViewModel {
    MutableLiveData<FriendData> friend;
    MutableLiveData<TemplateSidebar> sidebar;
    MutableLiveData<String> html;
    MutableLiveData<List<PersonalActivity>> activities;
    FriendRepository repository;
    public String serverId;

    public FriendDetailViewModel() {
    }

    public void init(FriendRepository repository, String serverId) {
        this.repository = repository;
        this.serverId = serverId;
    }

    /**
     * Swaps only the repository; serverId and any LiveData already created are kept, and tasks
     * that have not yet run read the new repository.
     */
    public void update(FriendRepository repository) {
        this.repository = repository;
    }

    /**
     * Only the first call starts a fetch; later calls return the same LiveData without loading
     * again.
     */
    public LiveData<FriendData> getFriend() {
        if( friend == null ) {
            friend = new MutableLiveData<>();
            loadFriend();
        }
        return friend;
    }

    public LiveData<TemplateSidebar> getSidebar() {
        if( sidebar == null ) {
            sidebar = new MutableLiveData<>();
            loadSidebar();
        }
        return sidebar;
    }

    public LiveData<String> getHtml() {
        if( html == null ) {
            html = new MutableLiveData<>();
            loadHtml();
        }
        return html;
    }

    public LiveData<List<PersonalActivity>> getActivities() {
        if( activities == null ) {
            activities = new MutableLiveData<>();
            // setValue must run on the main thread, and observers see null until refreshActivities
            // posts a list.
            activities.setValue(null);
        }
        return activities;
    }

    public void refreshActivities() {
        // refreshActivities may run before getActivities, so it creates the holder itself; each
        // call starts a fresh fetch that replaces the previous list.
        if( activities == null ) {
            activities = new MutableLiveData<>();
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                activities.postValue(repository.getActivities(serverId));
                return null;
            }
        }.execute();
    }


    public void removeFriend(FriendRemovalCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // The repository returns a primitive boolean, so the boxed result handed to the
                // callback is never null.
                return repository.removeFriend(serverId);
            }

            @Override
            public void onPostExecute(Boolean successful) {
                // A null callback is allowed; the removal still runs and its result is discarded.
                if( callback != null ) {
                    callback.removalResult(successful);
                }
            }
        }.execute();
    }

    private void loadFriend() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                friend.postValue(repository.getFriend(serverId));
                return null;
            }
        }.execute();
    }

    private void loadSidebar() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                FriendData data;
                // If the sidebar is requested before getFriend, this task creates and fills friend
                // itself, so a later getFriend returns it without loading again.
                if( friend == null ) {
                    friend = new MutableLiveData<>();
                    data = repository.getFriend(serverId);
                    friend.postValue(data);
                } else {
                    // Reads whatever friend holds right now, which is null if its load has not
                    // posted yet, and that null is passed on to getSidebar.
                    data = friend.getValue();
                }
                sidebar.postValue(repository.getSidebar(serverId, data));
                return null;
            }
        }.execute();
    }

    private void loadHtml() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                FriendData data;
                if( friend == null ) {
                    friend = new MutableLiveData<>();
                    data = repository.getFriend(serverId);
                    friend.postValue(data);
                } else {
                    data = friend.getValue();
                }
                // Fills the sidebar only if nobody has requested it; an existing sidebar LiveData
                // is left to its own load.
                if( sidebar == null ) {
                    sidebar = new MutableLiveData<>();
                    sidebar.postValue(repository.getSidebar(serverId, data));
                }
                html.postValue(repository.getTemplateHtml(serverId, data));
                return null;
            }
        }.execute();
    }
}
