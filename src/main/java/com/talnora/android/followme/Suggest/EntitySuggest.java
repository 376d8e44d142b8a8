/*
 * Keeps an in-memory profile of stored entities and uses it to rank new suggestions. Each id
 * passed to add is filed under every collection that collections(id) reports, and entityCount
 * counts each of those memberships. The id's title words raise per-word counts in frequencies.
 * suggest() asks the subclass's sample() for random candidates. scoreAndSelect then gives each
 * candidate the sum of its matching word counts plus the sizes of the collections that list it,
 * sorts them with SuggestionComparator and keeps the first count. Rejected ids are held in
 * rejected and written to the user database's rejectedEntities table under TYPE.
 */
package com.talnora.android.followme.Suggest;

import android.content.Context;

import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class EntitySuggest {
    /**
     * Collection key that subclasses use when an entity's collection column is null, so entities
     * without a track or category still form one group.
     */
    public static final String NULL_COLLECTION = "NULL_COLLECTION";

    /**
     * Largest number of collections that subclass sample() implementations read from.
     */
    public static final int SAMPLE_SPACE = 5;

    /**
     * Entity kind stored next to rejected ids and used to read them back. Subclasses set it before
     * populate(), because the rejected query filters on it.
     */
    public String TYPE;

    protected Context ctx;

    /**
     * Maps a collection id to its member ids. remove() drops a collection once it has no members
     * left.
     */
    protected Map<String, CollectionData> collections;

    /**
     * Maps a word to the number of stored entities whose word set contains it; scoreTitle sums
     * these counts.
     */
    protected Map<String, Integer> frequencies;

    /**
     * Remembers the word set counted for each id, so removeWords can undo exactly those counts.
     */
    protected Map<String, Set<String>> entityWords;

    /**
     * Counts memberships, not distinct entities: an id in three collections adds 3. Subclass
     * sample() divides a collection's size by this to get its density.
     */
    protected int entityCount;


    /**
     * Store the set of exhibitors and schedule items which need no longer be displayed
     */
    protected Set<String> rejected;

    /**
     * Starts with empty containers; each subclass's populate() replaces them again.
     */
    public EntitySuggest(Context ctx) {
        this.ctx = ctx;

        this.collections = new HashMap<String, CollectionData>();

        this.frequencies = new HashMap<String, Integer>();

        this.entityWords = new HashMap<String, Set<String>>();

        this.entityCount = 0;

        this.rejected = new HashSet<String>();
    }

    public abstract void populate();

    /**
     * Adds one membership and one entityCount per row from collections(id). Title words are
     * counted only the first time an id is seen, so a second row or a second add does not double
     * its word counts. An id with no rows leaves the profile unchanged.
     */
    public void add(String id) {
        List<SelectedEntity> newCollections = this.collections(id);
        for (SelectedEntity entity : newCollections) {
            entityCount++;
            String collection = entity.collectionId;
            CollectionData collectionData = collections.get(collection);
            if (collectionData == null) {
                collectionData = new CollectionData(collection);
                collections.put(collection, collectionData);
            }
            collectionData.add(id);

            if (!entityWords.containsKey(id)) {
                Set<String> words = Language.words(entity.title);
                addWords(id, words);
            }
        }
    }

    /**
     * Undoes add for every collection holding id: one entityCount decrement per membership, with
     * the words removed once. Changed collections are gathered in dirty and handled after the
     * loop, because changing the map while iterating its keySet would throw
     * ConcurrentModificationException.
     */
    public void remove(String id) {
        List<CollectionData> dirty = new ArrayList<CollectionData>();
        for (String collection : collections.keySet()) {
            CollectionData collectionData = collections.get(collection);
            if (collectionData.contains(id)) {
                entityCount--;

                if (entityWords.containsKey(id)) {
                    removeWords(id);
                }
                collectionData.remove(id);
                dirty.add(collectionData);
            }
        }

        // Collections that still have members are stored again under their id, and empty ones are
        // dropped, so every collection left in the map has at least one member.
        for (CollectionData collectionData : dirty) {
            if (collectionData.entities.size() > 0) {
                collections.put(collectionData.id, collectionData);
            }
            else {
                collections.remove(collectionData.id);
            }
        }
    }

    /**
     * Persists the rejection with this TYPE so that a subclass can load it back into rejected on a
     * later populate().
     */
    protected void saveRejection(String serverId) {
        UserDatabase.getDatabase(this.ctx)
                .execSQL("INSERT INTO rejectedEntities (serverId, type) VALUES(?, ?)", new Object[]{serverId, this.TYPE});
    }

    /*
        Add a schedule item as rejected so that it is not shown in future suggestions
     */
    public void reject(String id) {
        rejected.add(id);
        saveRejection(id);
    }

    /**
     * The subclass draws random candidates with sample(count); scoreAndSelect then ranks them and
     * trims the list to at most count.
     */
    public List<SelectedEntity> suggest(int count) {
        List<SelectedEntity> sampled = this.sample(count);
        return this.scoreAndSelect(sampled, count);
    }

    protected abstract List<SelectedEntity> sample(int count);

    protected abstract List<SelectedEntity> collections(String id);

    /**
     * Stores the set for id and adds 1 per word. For example, two stored titles that both contain
     * "cloud" give cloud a count of 2.
     */
    protected void addWords(String id, Set<String> words) {
        entityWords.put(id, words);
        for (String word : words) {
            Integer frequency = frequencies.get(word);
            if (frequency != null) {
                frequencies.put(word, frequency + 1);
            }
            else {
                frequencies.put(word, 1);
            }
        }
    }

    /**
     * Does nothing for an unknown id; otherwise it forgets the id's word set and lowers each of
     * those words' counts by one.
     */
    protected void removeWords(String id) {
        if (!entityWords.containsKey(id)) {
            return;
        }

        Set<String> words = entityWords.get(id);

        entityWords.remove(id);

        Set<String> remove = new HashSet<String>();
        for (String word : words) {
            if (frequencies.containsKey(word)) {
                Integer frequency = frequencies.get(word);
                frequencies.put(word, frequency - 1);
                remove.add(word);
            }
        }

        for (String word : remove) {
            if (frequencies.containsKey(word) && frequencies.get(word) < 1) {
                frequencies.remove(word);
                break;
            }
        }
    }

    /**
     * Scores every candidate in place and sorts the given list itself. It returns a subList view
     * of the first min(size, count) entries, so an empty sample gives an empty result.
     */
    protected List<SelectedEntity> scoreAndSelect(List<SelectedEntity> unscored, int count) {
        for (SelectedEntity entity : unscored) {
            entity.score = this.scoreEntity(entity);
        }

        Collections.sort(unscored, new SuggestionComparator());

        return unscored.subList(0, Math.min(unscored.size(), count));
    }

    /**
     * Score is title overlap plus collection weight. For example, a title whose words have counts
     * 2 and 1, in one collection of 4 ids, scores 3 + 4 = 7.
     */
    protected int scoreEntity(SelectedEntity entity) {
        int score = 0;

        score += this.scoreTitle(entity.title);

        score += this.scoreCollections(entity.id);

        return score;
    }

    /**
     * Words absent from frequencies add nothing, so a title sharing no words with stored entities
     * scores 0.
     */
    protected int scoreTitle(String title) {
        int score = 0;
        Set<String> words = Language.words(title);

        for (String word : words) {
            if (frequencies.containsKey(word)) {
                score += frequencies.get(word);
            }
        }

        return score;
    }

    /**
     * Adds the size of each collection that already lists id; an id in no collection scores 0.
     */
    protected int scoreCollections(String id) {
        int score = 0;
        for (String collection : collections.keySet()) {
            CollectionData collectionData = collections.get(collection);
            if (collectionData.contains(id)) {
                score += collectionData.entities.size();
            }
        }

        return score;
    }

    /**
     * Rows to request from one collection: ceil(requestCount × collectionCount × density), at
     * least 1, then plus 1. For example, 2 requested, 3 collections and density 0.5 give ceil(3.0)
     * = 3, so 4; a density of 0 gives max(0, 1) + 1 = 2.
     */
    protected int sampleSize(int requestCount, float density, int collectionCount) {
        double samplingNumber = Math.ceil(requestCount * collectionCount * density);
        return Math.max((int) samplingNumber, 1) + 1;
    }
}
