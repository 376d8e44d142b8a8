/*
 * Holds one collection's id and its set of entity ids. The set keeps a single copy of an id added
 * twice, and removing an absent id changes nothing.
 */
package com.talnora.android.followme.Suggest;

import java.util.HashSet;
import java.util.Set;

public class CollectionData {
    protected String id;

    protected Set<String> entities;

    public CollectionData(String id) {
        this.id = id;
        entities = new HashSet<>();
    }

    public void add(String entityId) {
        entities.add(entityId);
    }

    public void remove(String entityId) {
        entities.remove(entityId);
    }

    public boolean contains(String entityId) {
        return entities.contains(entityId);
    }
}
