package com.talnora.android.followme.myprofile;

import android.content.Context;
import android.os.AsyncTask;

import com.talnora.android.followme.SyncEngine;

/**
 * AsyncTask that reports the user's updated info and photo through SyncEngine.
 * Does NOT interact with the UI or perform any user-facing error handling.
 */
public class UploadUserDataTask extends AsyncTask<Void, Void, Void> {

    Context ctx;
    String profilePictureUri;
    boolean isSharedProfile;

    /**
     * Constructor
     * @param ctx Context
     * @param profilePictureUri URI string for a photo
     * @param isSharedProfile Whether we are updating the shared or normal profile
     */
    public UploadUserDataTask(Context ctx, String profilePictureUri, boolean isSharedProfile) {
        this.ctx = ctx;
        this.profilePictureUri = profilePictureUri;
        this.isSharedProfile = isSharedProfile;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // the shared profile is not uploaded
        if(isSharedProfile) {
            // The shared profile is saved locally only and is never sent through SyncEngine.
            return null;
        }

        // regular profile
        SyncEngine.userInfoUpdated(ctx, false, profilePictureUri);

        return null;
    }
}
