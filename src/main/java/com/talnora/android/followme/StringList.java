package com.talnora.android.followme;

import java.util.Collection;

/**
 * Builds a comma-separated list of quoted SQL string literals for an IN (...) clause, e.g.
 * 'a','b'. Quotes inside a value are doubled.
 */
public class StringList {

    private final StringBuilder list = new StringBuilder();

    public StringList() {
    }

    public StringList(Collection<String> values) {
        for (String value : values) {
            append(value);
        }
    }

    public StringList append(String value) {
        if (list.length() > 0) {
            list.append(',');
        }
        list.append('\'').append(value.replace("'", "''")).append('\'');
        return this;
    }

    /** Length of the list text; 0 while it holds no values. */
    public int length() {
        return list.length();
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
