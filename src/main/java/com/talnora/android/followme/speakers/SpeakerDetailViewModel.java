/*
 * Holds a speaker's title, HTML, record and sidebar, each in a LiveData that is created and then
 * loaded on first request by a background AsyncTask reading the repository. init sets both the
 * repository and serverId; update swaps only the repository. One of the two must run before any
 * getter, because every load reads repo and serverId. loadHtml also fills the speaker and sidebar
 * holders when they are still null, so a single getHtml call is enough to give the HTML observer
 * its sidebar.
 */
package com.talnora.android.followme.speakers;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.DataClasses.Speaker;
import com.talnora.android.followme.Template.TemplateSidebar;

public class SpeakerDetailViewModel extends ViewModel {

    String serverId;
    SpeakerRepository repo;
    MutableLiveData<String> html;
    MutableLiveData<String> title;
    MutableLiveData<Speaker> speaker;
    MutableLiveData<TemplateSidebar> sidebar;

    public void init(SpeakerRepository repo, String serverId) {
        this.repo = repo;
        this.serverId = serverId;
    }

    /**
     * Keeps serverId and any loaded values, replacing only the repository, since the old one was
     * released along with the previous fragment.
     */
    public void update(SpeakerRepository repo) {
        this.repo = repo;
    }

    public MutableLiveData<Speaker> getSpeaker() {
        if (speaker == null) {
            speaker = new MutableLiveData<>();
            loadSpeaker();
        }
        return speaker;
    }

    public LiveData<TemplateSidebar> getSidebar() {
        if (sidebar == null) {
            sidebar = new MutableLiveData<>();
            loadSidebar();
        }
        return sidebar;
    }

    public LiveData<String> getHtml() {
        if (html == null) {
            html = new MutableLiveData<>();
            loadHtml();
        }
        return html;
    }

    public LiveData<String> getTitle() {
        if (title == null) {
            title = new MutableLiveData<>();
            loadTitle();
        }
        return title;
    }

    private void loadSpeaker() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                speaker.postValue(repo.getSpeaker(serverId));
                return null;
            }
        }.execute();
    }

    private void loadSidebar() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                sidebar.postValue(repo.getSidebar(serverId));
                return null;
            }
        }.execute();
    }

    private void loadHtml() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Speaker s;
                // When getSpeaker was never called, the speaker is fetched here and used directly,
                // because a value posted to the new LiveData would not be readable until later on
                // the main thread.
                if (speaker == null) {
                    speaker = new MutableLiveData<>();
                    s = repo.getSpeaker(serverId);
                    speaker.postValue(s);
                } else {
                    s = speaker.getValue();
                }

                if (sidebar == null) {
                    sidebar = new MutableLiveData<>();
                    sidebar.postValue(repo.getSidebar(serverId));
                }

                if (html == null) {
                    html = new MutableLiveData<>();
                }
                // Posted last, after the speaker and sidebar, so that when the HTML reaches its
                // observers the other posted values are already set.
                html.postValue(repo.getTemplateHtml(s));
                return null;
            }
        }.execute();
    }

    private void loadTitle() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                title.postValue(repo.getTitle(serverId));
                return null;
            }
        }.execute();
    }

}
