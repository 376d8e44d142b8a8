/*
 * Maps string keys to string values in a HashMap; put replaces, and get returns null for unknown
 * keys.
 */
package com.talnora.android.followme.Utils;

import java.util.HashMap;
import java.util.Map;

public class PathData {
    Map<String, String> paths;

    public PathData() {
        paths = new HashMap<>();
    }

    public void put(String key, String value) {
        paths.put(key, value);
    }

    public String get(String key) {
        return paths.get(key);
    }
}
