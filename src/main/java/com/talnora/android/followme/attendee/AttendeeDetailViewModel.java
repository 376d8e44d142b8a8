/*
 * Holds one attendee's detail-screen data as four LiveData values, each created on first request
 * and filled by an AsyncTask that reads through the repository. init must run before any getter,
 * because every load uses the stored repository and serverId. loadSidebar, loadHtml and
 * loadBookmarked also create and post the person value if it does not exist yet, and loadHtml does
 * the same for sidebar and bookmarked, so these values are filled whichever getter runs first.
 * toggleBookmark flips the bookmarked value on the calling thread at once and saves the change in
 * the background.
 */
package com.talnora.android.followme.attendee;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.DataClasses.Person;
import com.talnora.android.followme.Template.TemplateSidebar;

public class AttendeeDetailViewModel extends ViewModel {
    /**
     * Read by each background task when it runs, so a repository swapped in by update is used by
     * any task that has not yet read it.
     */
    AttendeeRepository repository;
    MutableLiveData<Person> person;
    MutableLiveData<TemplateSidebar> sidebar;
    MutableLiveData<String> html;
    MutableLiveData<Boolean> bookmarked;

    /**
     * The id passed to getAttendee, isBookmarked and toggleBookmark; getAttendee matches it
     * against either serverId or attendeeId.
     */
    String serverId;

    public AttendeeDetailViewModel(){}

    /**
     * Must be called before any getter or toggleBookmark, since every load reads repository and
     * serverId.
     */
    public void init(AttendeeRepository repo, String serverId){
        this.repository = repo;
        this.serverId = serverId;
    }

    /**
     * Replaces only the repository; serverId and any values already loaded stay as they are.
     */
    public void update(AttendeeRepository repo){
        this.repository = repo;
    }

    public LiveData<Person> getAttendee(){
        // The LiveData is created once per ViewModel, so later calls return the same object
        // without reloading.
        if(person == null) {
            person = new MutableLiveData<Person>();
            loadAttendee();
        }
        return person;
    }

    public LiveData<TemplateSidebar> getSidebar(){
        if(sidebar == null) {
            sidebar = new MutableLiveData<TemplateSidebar>();
            loadSidebar();
        }
        return sidebar;
    }

    public LiveData<String> getHtml(){
        if(html == null) {
            html = new MutableLiveData<String>();
            loadHtml();
        }
        return html;
    }

    public LiveData<Boolean> getBookmarked(){
        if(bookmarked == null) {
            bookmarked = new MutableLiveData<Boolean>();
            loadBookmarked();
        }
        return bookmarked;
    }

    public void toggleBookmark(){
        // setValue must run on the main thread and updates observers before the background write
        // finishes. bookmarked must already hold a value, so getBookmarked must have run and its
        // load completed.
        bookmarked.setValue(!bookmarked.getValue());

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                repository.toggleBookmark(serverId);
                return null;
            }
        }.execute();
    }

    private void loadAttendee(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // postValue is used because this runs off the main thread; the value is null when
                // the repository lookup throws.
                person.postValue(repository.getAttendee(serverId));
                return null;
            }
        }.execute();
    }

    private void loadSidebar(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Person p;
                // When getSidebar is the first getter, no person LiveData exists yet, so the
                // person is loaded here and posted for later observers.
                if(AttendeeDetailViewModel.this.person == null){ // if performing load on this ViewModel for the first time
                    AttendeeDetailViewModel.this.person = new MutableLiveData<Person>();
                    p = repository.getAttendee(serverId);
                    AttendeeDetailViewModel.this.person.postValue(p);
                }else{
                    p = AttendeeDetailViewModel.this.person.getValue();
                }
                AttendeeDetailViewModel.this.sidebar.postValue(repository.getSidebar(p));
                return null;
            }
        }.execute();
    }

    private void loadHtml(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Person p;
                if(AttendeeDetailViewModel.this.person == null){ // if performing load on this ViewModel for the first time
                    AttendeeDetailViewModel.this.person = new MutableLiveData<Person>();
                    p = repository.getAttendee(serverId);
                    AttendeeDetailViewModel.this.person.postValue(p);
                }else{
                    p = AttendeeDetailViewModel.this.person.getValue();
                }

                // Sidebar and bookmarked are seeded here only if their own getters have not
                // created them; otherwise those getters' tasks fill them.
                if(AttendeeDetailViewModel.this.sidebar == null) { // if performing load on this ViewModel for the first time
                    AttendeeDetailViewModel.this.sidebar = new MutableLiveData<TemplateSidebar>();
                    AttendeeDetailViewModel.this.sidebar.postValue(repository.getSidebar(p));
                }

                if(AttendeeDetailViewModel.this.bookmarked == null){ // if performing load on this ViewModel for the first time
                    AttendeeDetailViewModel.this.bookmarked = new MutableLiveData<Boolean>();
                    // Uses the loaded person's serverId, which may differ from the stored id when
                    // the stored id matched attendeeId.
                    AttendeeDetailViewModel.this.bookmarked.postValue(repository.isBookmarked(p.serverId));
                }

                html.postValue(repository.getTemplateHtml(p));
                return null;
            }
        }.execute();
    }

    private void loadBookmarked(){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params){
                Person p;
                if(AttendeeDetailViewModel.this.person == null){ // if performing load on this ViewModel for the first time
                    AttendeeDetailViewModel.this.person = new MutableLiveData<Person>();
                    p = repository.getAttendee(serverId);
                    AttendeeDetailViewModel.this.person.postValue(p);
                }else{
                    p = AttendeeDetailViewModel.this.person.getValue();
                }

                // Looks up the bookmark by the stored id passed to init.
                AttendeeDetailViewModel.this.bookmarked.postValue(repository.isBookmarked(serverId));

                return null;
            }
        }.execute();
    }
}
