/*
 * Contract for one kind of synced data: it builds its request JSON, names its key, and parses the
 * matching response.
 */
package com.talnora.android.followme.Sync;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public interface SyncType {
    public JSONObject generateRequestObject(Context context) throws JSONException;
    public String getType();
    public void parseResponseObject(Context context, JSONObject responseObject);
}
