/*
 * Holds the state of one abstract detail screen across recreation as lazily created LiveData, each
 * filled from AbstractRepository on an AsyncTask worker thread. init or update must be called
 * before any getter, since the loaders use repo and serverId. A getter creates its LiveData on
 * first call and starts a load; loadHtml also fills the abstract, sidebar and bookmark state when
 * they do not exist yet, posting them before the HTML. Bookmark and visited toggles change the
 * LiveData on the calling thread at once and then persist the change through the repository in the
 * background.
 */
package com.talnora.android.followme.abstracts;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.DataClasses.Abstract;
import com.talnora.android.followme.Template.TemplateSidebar;

public class AbstractDetailViewModel extends ViewModel {
    AbstractRepository repo;

    /**
     * Set only by init; update keeps the id from before recreation and swaps in the new
     * repository.
     */
    String serverId;
    MutableLiveData<String> html;
    MutableLiveData<String> body;
    MutableLiveData<Abstract> abs;
    MutableLiveData<TemplateSidebar> sidebar;
    MutableLiveData<Boolean> bookmarked;
    MutableLiveData<Boolean> visited;

    public void init(AbstractRepository repo, String id) {
        this.repo = repo;
        this.serverId = id;
    }

    public void update(AbstractRepository repo) {
        this.repo = repo;
    }

    /**
     * The first call returns an empty LiveData at once; its value stays null until the worker
     * posts the loaded abstract.
     */
    public LiveData<Abstract> getAbstract() {
        if(abs == null) {
            abs = new MutableLiveData<>();
            loadAbstract();
        }
        return abs;
    }

    public LiveData<TemplateSidebar> getSidebar() {
        if(sidebar == null) {
            sidebar = new MutableLiveData<>();
            loadSidebar();
        }
        return sidebar;
    }

    public LiveData<String> getHtml() {
        if(html == null) {
            html = new MutableLiveData<>();
            loadHtml();
        }
        return html;
    }

    public LiveData<String> getBody() {
        if(body == null) {
            body = new MutableLiveData<>();
            loadBody();
        }
        return body;
    }

    /**
     * Fetches the body apart from getBody, using the held abstract if there is one and loading it
     * otherwise.
     */
    public void downloadBody() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Abstract abstr = null;
                if(abs == null) {
                    abs = new MutableLiveData<>();
                    abstr = repo.getAbstract(serverId);
                    abs.postValue(abstr);
                } else {
                    abstr = abs.getValue();
                    // The LiveData can exist while its own load has not posted yet, so the
                    // abstract is fetched directly.
                    if(abstr == null) {
                        abstr = repo.getAbstract(serverId);
                    }
                }

                String body = repo.getAbstractBody(abstr);

                // Creating the LiveData here means a later getBody finds it and does not start a
                // second load.
                if(AbstractDetailViewModel.this.body == null) {
                    AbstractDetailViewModel.this.body = new MutableLiveData<>();
                }

                AbstractDetailViewModel.this.body.postValue(body);

                return null;
            }
        }.execute();
    }

    public LiveData<Boolean> getBookmarked() {
        if(bookmarked == null)
        {
            bookmarked = new MutableLiveData<>();
            loadBookmarked();
        }
        return bookmarked;
    }

    public void updateBookmark() {
        // setValue needs the main thread; the value changes before the background write, so
        // callers can read the new state right away, e.g. true becomes false before the repository
        // is updated.
        bookmarked.setValue(!bookmarked.getValue());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                repo.toggleBookmark(serverId);
                return null;
            }
        }.execute();
    }

    // updates locally only, for use when two instances of the same fragment are open
    public void toggleBookmark() {
        bookmarked.setValue(!bookmarked.getValue());
    }

    public LiveData<Boolean> getVisited() {
        if(visited == null)
        {
            // Starts as false so a reader has a value before the stored state arrives.
            visited = new MutableLiveData<>(false);
            loadVisited();
        }
        return visited;
    }

    public void updateVisited() {
        visited.setValue(!visited.getValue());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                repo.toggleVisited(serverId);
                return null;
            }
        }.execute();
    }

    private void loadAbstract() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Worker threads publish with postValue, which hands the value to the main thread.
                abs.postValue(repo.getAbstract(serverId));
                return null;
            }
        }.execute();
    }

    private void loadSidebar() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                Abstract abstr = null;
                // Reuses the held abstract, or fetches and publishes it when no abstract LiveData
                // exists yet.
                if(abs == null) {
                    abs = new MutableLiveData<>();
                    abstr = repo.getAbstract(serverId);
                    abs.postValue(abstr);
                } else {
                    abstr = abs.getValue();
                }
                sidebar.postValue(repo.getSidebar(abstr));
                return null;
            }
        }.execute();
    }

    private void loadHtml() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Abstract abstr = null;

                if(abs == null) {
                    abs = new MutableLiveData<>();
                    abstr = repo.getAbstract(serverId);
                    abs.postValue(abstr);
                } else {
                    abstr = abs.getValue();
                }

                // The sidebar and bookmark state are only filled when missing, and are posted
                // before the HTML so the fragment's HTML observer finds the sidebar already set.
                if(sidebar == null) {
                    sidebar = new MutableLiveData<>();
                    sidebar.postValue(repo.getSidebar(abstr));
                }

                if(bookmarked == null) {
                    bookmarked = new MutableLiveData<>();
                    bookmarked.postValue(repo.isBookmarked(abstr.serverId));
                }

                // Posted last, once everything the page observers read has been queued.
                html.postValue(repo.getTemplateHtml(abstr));

                return null;
            }
        }.execute();
    }

    private void loadBookmarked() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                bookmarked.postValue(repo.isBookmarked(serverId));
                return null;
            }
        }.execute();
    }

    private void loadVisited() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                visited.postValue(repo.isVisited(serverId));
                return null;
            }
        }.execute();
    }

    private void loadBody() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Abstract abstr = null;
                if(abs == null) {
                    abs = new MutableLiveData<>();
                    abstr = repo.getAbstract(serverId);
                    abs.postValue(abstr);
                } else {
                    abstr = abs.getValue();
                }

                // The body is also stored on the abstract object itself before being published.
                abstr.body = repo.getAbstractBody(abstr);
                body.postValue(abstr.body);

                return null;
            }
        }.execute();
    }
}
