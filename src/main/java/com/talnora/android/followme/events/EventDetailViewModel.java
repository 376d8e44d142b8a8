/*
 * Holds the state of an event detail screen as LiveData that is filled on background AsyncTasks
 * from an EventRepository. Each public getter creates its LiveData on first call and starts a load
 * for it. The sidebar and HTML loads gather the event, presentations and add-to-calendar flag
 * through the fetch helpers, which query the repo when a LiveData is missing and otherwise reuse
 * its current value. init must run before any getter because every load reads repo and serverId.
 * The two endLive methods trim the upcoming presentations and republish with setValue, which
 * LiveData only permits on the main thread.
 */
package com.talnora.android.followme.events;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.Template.TemplateSidebar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventDetailViewModel extends ViewModel {
    EventRepository repo;
    String serverId;

    MutableLiveData<Event> event;
    MutableLiveData<EventPresentations> presentations;
    MutableLiveData<TemplateForm> templateForm;
    MutableLiveData<TemplateSidebar> sidebar;
    MutableLiveData<String> html;
    MutableLiveData<Boolean> allowAddToCalendar;

    /**
     * Stores the repository and the event id that every later load reads; until this runs, any
     * getter's background task would use null.
     */
    public void init(EventRepository repo, String serverId) {
        this.repo = repo;
        this.serverId = serverId;
    }

    /**
     * Swaps only the repository; the event id and any values already loaded stay as they are.
     */
    public void update(EventRepository repo){
        this.repo = repo;
    }

    /**
     * Reads a fresh event from the repo and posts it, then rebuilds the sidebar and HTML from it;
     * unlike loadHtml it does not reset the template or fetch the form.
     */
    public void reloadEvent(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                Event e = repo.getEvent(serverId);
                event.postValue(e);

                EventPresentations presentations = fetchPresentations();
                Boolean allowAddToCalendar = fetchAllowAddToCalendar();

                // Creating the LiveData here means a later getSidebar or getHtml returns the
                // posted value instead of starting its own load.
                if(sidebar == null){
                    sidebar = new MutableLiveData<>();
                }
                sidebar.postValue(repo.getSidebar(e, presentations, allowAddToCalendar));

                if(html == null){
                    html = new MutableLiveData<>();
                }
                html.postValue(repo.getTemplateHtml(e, presentations, allowAddToCalendar));
                return null;
            }
        }.execute();
    }

    /**
     * Runs the full HTML pipeline, which also reposts the sidebar.
     */
    public void reload(){
        loadHtml();
    }

    /**
     * Removes the upcoming presentation with a matching server id and republishes the same object;
     * with no match or no upcoming list entries nothing is posted.
     */
    public void endLivePresentation(String serverId){
        EventPresentations p = getPresentations().getValue();

        if(p.upcoming != null && p.upcoming.size() > 0){
            Event e = null;
            for(Event presentation : p.upcoming){
                if(presentation.serverId.equals(serverId)){
                    e = presentation;
                    break;
                }
            }

            if(e != null){
                p.upcoming.remove(e);
                presentations.setValue(p);
            }
        }
    }
    /**
     * Drops every upcoming presentation whose start is at or before now, e.g. one at 10:00 when
     * called at 10:05, and returns true only if at least one was removed.
     */
    public boolean endLivePresentations(){
        EventPresentations p = getPresentations().getValue();

        // Upcoming presentations that have already started
        long currentTime = new Date().getTime();

        List<Event> toRemove = new ArrayList<>();
        for(Event presentation : p.upcoming){
            if(presentation.date.getTime() <= currentTime){
                toRemove.add(presentation);
            }
        }

        if(!toRemove.isEmpty()){
            p.upcoming.removeAll(toRemove);
            presentations.setValue(p);
            return true;
        }

        return false;
    }

    /**
     * Lazy getter: the first call creates the LiveData and starts a background load; later calls
     * return the same instance without reloading.
     */
    public LiveData<Event> getEvent(){
        if(event == null){
            event = new MutableLiveData<>();
            loadEvent();
        }

        return event;
    }
    /**
     * Sets the flag at once on the calling thread and creates the LiveData without a repo load, so
     * a later getAllowAddToCalendar keeps this value.
     */
    public void setAllowAddToCalendar(boolean allow){
        if(allowAddToCalendar == null){
            allowAddToCalendar = new MutableLiveData<>();
        }

        allowAddToCalendar.setValue(allow);
    }
    public LiveData<Boolean> getAllowAddToCalendar(){
        if(allowAddToCalendar == null){
            allowAddToCalendar = new MutableLiveData<>();
            loadAddToCalendar();
        }

        return allowAddToCalendar;
    }
    public LiveData<EventPresentations> getPresentations(){
        if(presentations == null){
            presentations = new MutableLiveData<>();
            loadPresentations();
        }

        return presentations;
    }
    public LiveData<TemplateForm> getTemplateForm(){
        if(templateForm == null){
            templateForm = new MutableLiveData<>();
            loadTemplateForm();
        }

        return templateForm;
    }
    public LiveData<TemplateSidebar> getSidebar(){
        if(sidebar == null){
            sidebar = new MutableLiveData<>();
            loadSidebar();
        }

        return sidebar;
    }
    public LiveData<String> getHtml(){
        if(html == null){
            html = new MutableLiveData<>();
            loadHtml();
        }

        return html;
    }
    public String getBoothId(){
        return repo.getBoothId();
    }
    public String getPlaceId(){
        return repo.getPlaceId();
    }

    private void loadEvent(){
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            public Void doInBackground(Void... params) {
                event.postValue(repo.getEvent(serverId));
                return null;
            }
        }.execute();
    }

    /**
     * getSidebar creates sidebar before starting this task, so posting to it here is valid.
     */
    private void loadSidebar() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Event e = fetchEvent();
                EventPresentations presentations = fetchPresentations();
                Boolean allowAddToCalendar = fetchAllowAddToCalendar();
                // The returned form is unused; the call only makes sure templateForm exists and
                // receives a value.
                fetchTemplateForm(e);

                sidebar.postValue(repo.getSidebar(e, presentations, allowAddToCalendar));
                return null;
            }
        }.execute();
    }

    private void loadTemplateForm() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Event e = fetchEvent();
                templateForm.postValue(repo.getTemplateForm(e));
                return null;
            }
        }.execute();
    }

    private void loadPresentations() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                presentations.postValue(repo.getEventPresentations(serverId));
                return null;
            }
        }.execute();
    }

    /**
     * Calls resetTemplate on the repo before gathering inputs, so each reload starts from that
     * reset before the sidebar and HTML are built.
     */
    private void loadHtml() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                repo.resetTemplate();
                Event e = fetchEvent();
                EventPresentations presentations = fetchPresentations();
                Boolean allowAddToCalendar = fetchAllowAddToCalendar();
                fetchTemplateForm(e);

                if(sidebar == null){
                    sidebar = new MutableLiveData<>();
                }
                sidebar.postValue(repo.getSidebar(e, presentations, allowAddToCalendar));

                if(html == null){
                    html = new MutableLiveData<>();
                }
                html.postValue(repo.getTemplateHtml(e, presentations, allowAddToCalendar));
                return null;
            }
        }.execute();
    }

    private void loadAddToCalendar() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The value is posted, so it reaches observers on the main thread after this task
                // returns.
                allowAddToCalendar.postValue(repo.getAllowAddToCalendar());
                return null;
            }
        }.execute();
    }

    /**
     * The fetch helpers load synchronously when their LiveData does not exist yet. Otherwise
     * they return the current value, which may still be null while an earlier post is pending;
     * fetchEvent then reads the event from the repo instead.
     */
    private Event fetchEvent(){
        Event e;
        if(event == null){
            event = new MutableLiveData<>();
            e = repo.getEvent(serverId);
            // postValue applies the value later on the main thread, so getValue could still be
            // null just after; returning e directly avoids that gap.
            event.postValue(e);
        } else {
            e = event.getValue();
            if(e == null){
                e = repo.getEvent(serverId);
            }
        }

        return e;
    }
    private EventPresentations fetchPresentations(){
        EventPresentations p;
        if(presentations == null){
            presentations = new MutableLiveData<>();
            p = repo.getEventPresentations(serverId);
            presentations.postValue(p);
        } else {
            // Unlike fetchEvent, a value that is still null is returned as is, so sidebar and HTML
            // may be built with null presentations.
            p = presentations.getValue();
        }

        return p;
    }

    /**
     * Takes the event because the repo builds the form from it; once the form exists, the cached
     * value is returned even if a different event is passed.
     */
    private TemplateForm fetchTemplateForm(Event e){
        TemplateForm form;
        if(templateForm == null){
            templateForm = new MutableLiveData<>();
            form = repo.getTemplateForm(e);
            templateForm.postValue(form);
        } else {
            form = templateForm.getValue();
        }

        return form;
    }
    /**
     * Boxed Boolean because the cached value can be null while a post is pending, and it is passed
     * to the repo unchanged.
     */
    private Boolean fetchAllowAddToCalendar(){
        Boolean allow;
        if(allowAddToCalendar == null){
            allowAddToCalendar = new MutableLiveData<>();
            allow = repo.getAllowAddToCalendar();
            allowAddToCalendar.postValue(allow);
        } else {
            allow = allowAddToCalendar.getValue();
        }

        return allow;
    }
}
