/*
 * Holds one abstract category: a string id and its displayed name.
 */
package com.talnora.android.followme.abstracts;

public class AbstractCategory {
    public String id;
    public String category;

    public AbstractCategory(String id, String category) {
        this.id = id;
        this.category = category;
    }
}
