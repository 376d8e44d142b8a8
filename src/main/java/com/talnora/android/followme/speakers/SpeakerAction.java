/*
 * Picks which speaker screen to open from a map of intent extras. A "type" extra goes straight to
 * a speakers list, with that value passed as the speakerType argument. Without it, the category
 * menu opens only when the speakerTypes table has at least one row whose type is non-null;
 * otherwise the unfiltered list opens. For a single speaker, the "speaker" extra becomes the "id"
 * argument that SpeakerDetailFragment reads.
 */
package com.talnora.android.followme.speakers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.TimedFragment;

import java.util.HashMap;
import java.util.Map;

public class SpeakerAction {

    public static TimedFragment handleSpeakersFragmentAction (Context ctx, HashMap<String, String> intentExtras) {
        if (intentExtras.containsKey("type")) {
            SpeakersListFragment speakersList = new SpeakersListFragment();
            Bundle args = new Bundle();
            args.putString("speakerType", intentExtras.get("type"));
            speakersList.setArguments(args);
            return speakersList;
        }

        if (FMDatabase.queryHasResults(ctx, "SELECT serverId as _id FROM speakerTypes WHERE type IS NOT NULL", null)) {
            return new SpeakerCategoriesFragment();
        } else {
            return new SpeakersListFragment();
        }
    }

    public static SpeakerDetailFragment handleSpeakerAction(Activity activity, Map<String, String> intentExtras, Fragment fragment) {
        SpeakerDetailFragment speakerFragment = new SpeakerDetailFragment();

        Bundle args = new Bundle();
        args.putString("id", intentExtras.get("speaker"));
        speakerFragment.setArguments(args);

        return speakerFragment;
    }
}
