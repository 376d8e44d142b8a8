/*
 * Keeps a cached, sorted list of suggested entities drawn from three per-type suggesters keyed
 * "event", "exhibitor" and "product", and keeps that list current as the user bookmarks,
 * unbookmarks or rejects items. getSuggestions builds the cache lazily through suggest(), which
 * asks each suggester for TYPE_SUGGESTIONS items and sorts the combined list with
 * SuggestionComparator. Add and reject calls update the matching suggester, swap the affected
 * cached item for a fresh sample of the same type, and announce the change through a local
 * broadcast. The bookmark, reject and replace methods ignore a type string with no registered
 * suggester.
 */
package com.talnora.android.followme.Suggest;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SuggestionManager {

    /**
     * Count passed to every suggester's suggest() when the cache is rebuilt, so a rebuild asks for
     * this many items from each of the three types.
     */
    public static final int TYPE_SUGGESTIONS = 5;
    /**
     * Local broadcast actions sent after add, reject and remove; receivers must register for these
     * strings through LocalBroadcastManager to hear them.
     */
    public static final String ADD_ENTITY = "com.talnora.android.followme.SUGGEST_ADD_ENTITY";
    public static final String REJECT_ENTITY = "com.talnora.android.followme.SUGGEST_REJECT_ENTITY";
    public static final String REMOVE_ENTITY = "com.talnora.android.followme.SUGGEST_REMOVE_ENTITY";

    Context ctx;
    /**
     * Null until the first getSuggestions call; the cache helpers edit this list in place, and
     * getSuggestions hands callers this same list object.
     */
    List<SelectedEntity> cachedSuggestions;
    /**
     * Keyed by the type strings that callers pass to every public method.
     */
    Map<String, EntitySuggest> suggestionTypes;
    protected static SuggestionManager instance;

    /**
     * Creates one shared instance on first use; any ctx passed on later calls is ignored once the
     * instance exists.
     */
    public static SuggestionManager getInstance(Context ctx){
        if(instance == null)
            instance = new SuggestionManager(ctx);

        return instance;
    }

    public SuggestionManager(Context ctx) {
        // The application context is kept so the long-lived singleton does not hold on to an
        // Activity.
        this.ctx = ctx.getApplicationContext();

        suggestionTypes = new HashMap<String, EntitySuggest>();
        suggestionTypes.put("event", new EventSuggest(this.ctx));
        suggestionTypes.put("exhibitor", new ExhibitorSuggest(this.ctx));
        suggestionTypes.put("product", new ProductSuggest(this.ctx));
    }

    public void addBookmark(String id, String type) {
        EntitySuggest entitySuggest = suggestionTypes.get(type);
        if (entitySuggest != null) {
            entitySuggest.add(id);
            // Swaps the bookmarked item out of the cached list so it stops appearing as a
            // suggestion.
            replaceCachedSuggestion(id, type);

            Intent intent = new Intent(ADD_ENTITY);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
    }

    /**
     * Unlike add and reject, leaves the cached list untouched, so the change only shows after a
     * forced or empty-cache rebuild.
     */
    public void removeBookmark(String id, String type) {
        EntitySuggest entitySuggest = suggestionTypes.get(type);
        if (entitySuggest != null) {
            entitySuggest.remove(id);

            Intent intent = new Intent(REMOVE_ENTITY);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
    }

    public void reject(String id, String type) {
        EntitySuggest entitySuggest = suggestionTypes.get(type);
        if (entitySuggest != null) {
            entitySuggest.reject(id);
            replaceCachedSuggestion(id, type);

            Intent intent = new Intent(REJECT_ENTITY);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
    }

    /**
     * Refreshes one cached slot without telling the suggester or broadcasting anything.
     */
    public void replace(String id, String type){
        EntitySuggest entitySuggest = suggestionTypes.get(type);
        if (entitySuggest != null) {
            replaceCachedSuggestion(id, type);
        }
    }

    public List<SelectedEntity> getSuggestions() {
        return getSuggestions(false);
    }

    public List<SelectedEntity> getSuggestions(boolean force) {
        // Rebuilds when there is no cache, when it has emptied (for example after
        // replaceCachedSuggestion removed its last items) or when force is set; otherwise the same
        // list comes back.
        if (cachedSuggestions == null || cachedSuggestions.size() < 1 || force) {
            cachedSuggestions = suggest();

        }

        return cachedSuggestions;
    }

    public List<SelectedEntity> suggest() {
        List<SelectedEntity> suggested = new ArrayList<SelectedEntity>();
        Iterator<String> i = suggestionTypes.keySet().iterator();
        while (i.hasNext()) {
            EntitySuggest entitySuggest = suggestionTypes.get(i.next());
            suggested.addAll(entitySuggest.suggest(TYPE_SUGGESTIONS));
        }

        // Sorting orders the combined results by SuggestionComparator instead of the HashMap's
        // unspecified key order.
        Collections.sort(suggested, new SuggestionComparator());

        return suggested;
    }

    public SelectedEntity suggestion(String type) {
        EntitySuggest entitySuggest = suggestionTypes.get(type);
        // Asks the suggester for a one-item sample and returns it, or null when the sample is
        // empty.
        List<SelectedEntity> suggestions = entitySuggest.sample(1);
        if (suggestions.size() > 0) {
            return suggestions.get(0);
        }

        return null;
    }

    /**
     * Finds the first cached entry with this id and refills its slot with a sample of the same
     * type that is not already cached, retrying up to 100 times. Example: if every sample repeats
     * a cached id, attempt reaches 100 and the slot is removed, shrinking the list by one; a null
     * sample also removes it. An id not in the cache leaves the list unchanged.
     */
    protected void replaceCachedSuggestion(String id, String type) {
        if (cachedSuggestions != null) {
            int id_index = -1;
            for (int i = 0; i < cachedSuggestions.size(); i++) {
                if (cachedSuggestions.get(i).id.equals(id)) {
                    id_index = i;
                    break;
                }
            }

            if (id_index > -1) {
                SelectedEntity suggestion = suggestion(type);
                int attempt = 0;
                while (suggestion != null && attempt < 100 && cacheContains(suggestion.id)) {
                    suggestion = suggestion(type);
                    attempt++;
                }

                if (suggestion != null && attempt < 100) {
                    cachedSuggestions.set(id_index, suggestion);
                } else {
                    cachedSuggestions.remove(id_index);
                }
            }
        }
    }

    /**
     * Removes the first entry with this id, appends one new sample of the type and re-sorts; the
     * appended sample is not checked against the cache.
     */
    protected void removeCachedSuggestion(String id, String type){
        if (cachedSuggestions != null) {
            boolean removed = false;
            // Use iterator because removing list elements while
            // looping through list can cause a ConcurrentModificationException.
            Iterator<SelectedEntity> i = cachedSuggestions.iterator();
            while(i.hasNext()){
                SelectedEntity se = i.next();
                if(se.id.equals(id)){
                    i.remove();
                    removed = true;
                    break;
                }
            }

            if(removed){
                cachedSuggestions.add(suggestion(type));
                Collections.sort(cachedSuggestions, new SuggestionComparator());
            }
        }
    }

    /**
     * Linear scan by id; callers reach it only while cachedSuggestions is non-null.
     */
    protected boolean cacheContains(String id) {
        for (SelectedEntity entity : cachedSuggestions) {
            if (entity.id.equals(id)) {
                return true;
            }
        }
        return false;
    }
}
