/*
 * Receives a feed download's outcome, remaining pages and cached conversation messages.
 */
package com.talnora.android.followme.Sync;

import java.util.List;

import org.json.JSONObject;

public interface FeedListener {
    void feedUpdated(boolean success, int remaining_count, List<JSONObject> conversations);
}
