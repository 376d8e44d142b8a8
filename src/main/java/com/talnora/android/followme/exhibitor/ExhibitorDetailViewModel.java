/*
 * Keeps the detail state for one exhibitor, identified by serverId, as a set of LiveData values
 * that a screen observes. Each getter creates its LiveData on first call and starts an AsyncTask
 * that reads from the repository and posts the result back. init must run before any getter,
 * because every loader reads repo and serverId. Loaders that need the Exhibitor object either
 * reuse the exhibitor LiveData's current value or, when that LiveData does not exist yet, fetch
 * the exhibitor themselves and post it. The toggle methods flip a value on the calling thread, and
 * the update variants also ask the repository to toggle in the background.
 */
package com.talnora.android.followme.exhibitor;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.DataClasses.Exhibitor;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.Video;
import com.talnora.android.followme.DataTypes.Download;
import com.talnora.android.followme.Template.TemplateSidebar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExhibitorDetailViewModel extends ViewModel {

    /**
     * Replaced by update(). The anonymous tasks read this field when they run, so a task still
     * pending after update() uses the new repository.
     */
    ExhibitorRepository repo;
    /**
     * Key for every repository lookup in this class. It is set only by init().
     */
    String serverId;

    /**
     * Stays null until a getter or loader creates it. Loaders use null to decide whether they must
     * fetch the exhibitor themselves.
     */
    MutableLiveData<Exhibitor> exhibitor;
    MutableLiveData<List<ExhibitorHandout>> handouts;
    MutableLiveData<Boolean> visited;
    MutableLiveData<Boolean> bookmarked;
    MutableLiveData<String> html;
    MutableLiveData<TemplateSidebar> sidebar;
    MutableLiveData<List<ExhibitorVideo>> videos;
    MutableLiveData<Map<String, Boolean>> productBookmarks;

    /**
     * Must be called before any getter. Otherwise the first load runs with a null repository and
     * id.
     */
    public void init(ExhibitorRepository repo, String serverId) {
        this.repo = repo;
        this.serverId = serverId;
    }

    public void update(ExhibitorRepository repo) {
        this.repo = repo;
    }

    /**
     * Only the first call creates the LiveData and starts a load; later calls return the same
     * instance, so a screen that is rebuilt gets the cached value without a new query. The value
     * is null until the background task posts.
     */
    public LiveData<Exhibitor> getExhibitor() {
        if (exhibitor == null) {
            exhibitor = new MutableLiveData<>();
            loadExhibitor();
        }
        return exhibitor;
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

    public LiveData<Boolean> getBookmarked() {
        if (bookmarked == null) {
            bookmarked = new MutableLiveData<>();
            loadBookmarked();
        }
        return bookmarked;
    }

    /**
     * The LiveData flips at once, and the repository is then told to toggle rather than set. The
     * shown value and the stored one agree only while both started equal. Requires getBookmarked()
     * to have delivered a value first.
     */
    public void updateBookmark() {
        bookmarked.setValue(!bookmarked.getValue());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                repo.toggleBookmark(serverId);
                return null;
            }
        }.execute();
    }

    /**
     * Changes only the LiveData. Nothing is written to the repository.
     */
    public void toggleBookmark() {
        bookmarked.setValue(!bookmarked.getValue());
    }

    /**
     * Mutates the loaded map in place and re-sets it so observers are notified. An id not yet in
     * the map is added as false rather than flipped from a default. Requires getProductBookmarks()
     * to have delivered a map first.
     */
    public void toggleProductBookmark(String productId) {
        Map<String, Boolean> currentMap = productBookmarks.getValue();
        if (currentMap.containsKey(productId)) {
            currentMap.put(productId, !currentMap.get(productId));
        } else {
            currentMap.put(productId, false);
        }
        productBookmarks.setValue(currentMap);
    }

    public void updateProductBookmark() {
        toggleBookmark();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                repo.toggleProductBookmark(serverId);
                return null;
            }
        }.execute();
    }

    /**
     * Reloads from the repository even if handouts were already loaded. Needs getHandouts() to
     * have been called first, because the loader posts to the handouts LiveData.
     */
    public void refreshHandouts() {
        loadHandouts();
    }

    public void refreshVideos() {
        loadVideos();
    }

    public LiveData<Boolean> getVisited() {
        if (visited == null) {
            // Unlike the other values, visited starts as false instead of null, so toggleVisited()
            // called before the load finishes flips false to true. The posted repository value
            // later replaces whatever is there.
            visited = new MutableLiveData<>(false);
            loadVisited();
        }
        return visited;
    }

    public void toggleVisited() {
        visited.setValue(!visited.getValue());
    }

    /**
     * Same pattern as updateBookmark(): the flip is visible at once and the repository toggle runs
     * in the background.
     */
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

    public LiveData<List<ExhibitorHandout>> getHandouts() {
        if (handouts == null) {
            handouts = new MutableLiveData<>();
            loadHandouts();
        }
        return handouts;
    }

    public LiveData<List<ExhibitorVideo>> getVideos() {
        if (videos == null) {
            videos = new MutableLiveData<>();
            loadVideos();
        }
        return videos;
    }

    public LiveData<Map<String, Boolean>> getProductBookmarks() {
        if (productBookmarks == null) {
            productBookmarks = new MutableLiveData<>();
            loadProductBookmarks();
        }
        return productBookmarks;
    }

    /**
     * Runs in the background so that both the exhibitor lookup and the sidebar build stay off the
     * main thread.
     */
    private void loadSidebar() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Exhibitor ex;
                // postValue hands the exhibitor to the main thread later, so the task keeps its
                // own reference in ex. Reading it back from the LiveData here would not yet return
                // it.
                if (exhibitor == null) {
                    exhibitor = new MutableLiveData<>();
                    ex = repo.getExhibitor(serverId);
                    exhibitor.postValue(ex);
                } else {
                    ex = exhibitor.getValue();
                }

                sidebar.postValue(repo.getSidebar(ex));
                return null;
            }
        }.execute();
    }

    /**
     * Besides the HTML, this also fills sidebar and bookmarked when nothing has requested them
     * yet, so one task prepares everything the template page needs. LiveData that already exist
     * are left alone and not reloaded.
     */
    private void loadHtml() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                Exhibitor ex;
                if (exhibitor == null) {
                    exhibitor = new MutableLiveData<>();
                    ex = repo.getExhibitor(serverId);
                    exhibitor.postValue(ex);
                } else {
                    ex = exhibitor.getValue();
                }

                if (sidebar == null) {
                    sidebar = new MutableLiveData<>();
                    sidebar.postValue(repo.getSidebar(ex));
                }

                if (bookmarked == null) {
                    bookmarked = new MutableLiveData<>();
                    // Takes the id from the loaded Exhibitor object, not from the serverId field.
                    bookmarked.postValue(repo.isBookmarked(ex.serverId));
                }

                html.postValue(repo.getTemplateHtml(ex));

                return null;
            }
        }.execute();
    }

    private void loadExhibitor() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                exhibitor.postValue(repo.getExhibitor(serverId));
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

    /**
     * Pairs each handout with its download record, matched by handout serverId. For handouts A and
     * B with downloads {B: d}, the list becomes [A with null, B with d]. The order follows
     * repo.getHandouts(), and the list is rebuilt on every call, including from refreshHandouts().
     */
    private void loadHandouts() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Exhibitor ex;
                if (exhibitor == null) {
                    exhibitor = new MutableLiveData<>();
                    ex = repo.getExhibitor(serverId);
                    exhibitor.postValue(ex);
                } else {
                    ex = exhibitor.getValue();
                }

                List<Handout> hs = repo.getHandouts(ex);
                Map<String, Download> ds = repo.getDownloads(ex);

                List<ExhibitorHandout> exhibs = new ArrayList<>();

                for (Handout h: hs) {
                    ExhibitorHandout eh = new ExhibitorHandout(h);
                    if (ds.containsKey(h.serverId)) {
                        eh.download = ds.get(h.serverId);
                    }
                    exhibs.add(eh);
                }

                handouts.postValue(exhibs);
                return null;
            }
        }.execute();
    }

    /**
     * Same pairing as loadHandouts(), applied to videos. Each video gets the download whose key
     * equals its serverId, or keeps null.
     */
    private void loadVideos() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Exhibitor ex;
                if (exhibitor == null) {
                    exhibitor = new MutableLiveData<>();
                    ex = repo.getExhibitor(serverId);
                    exhibitor.postValue(ex);
                } else {
                    ex = exhibitor.getValue();
                }

                List<Video> vs = repo.getVideos(ex);
                Map<String, Download> ds = repo.getDownloads(ex);

                List<ExhibitorVideo> exvs = new ArrayList<>();

                for (Video v: vs) {
                    ExhibitorVideo ev = new ExhibitorVideo(v);
                    if (ds.containsKey(v.serverId)) {
                        ev.download = ds.get(v.serverId);
                    }
                    exvs.add(ev);
                }

                videos.postValue(exvs);
                return null;
            }
        }.execute();
    }

    /**
     * The repository's map is posted as it is. toggleProductBookmark() later changes this same map
     * instance in place.
     */
    private void loadProductBookmarks() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Exhibitor ex;
                if (exhibitor == null) {
                    exhibitor = new MutableLiveData<>();
                    ex = repo.getExhibitor(serverId);
                    exhibitor.postValue(ex);
                } else {
                    ex = exhibitor.getValue();
                }

                productBookmarks.postValue(repo.getProductBookmarks(ex));
                return null;
            }
        }.execute();
    }



}
