/*
 * Supplies the same Rollbar Person from provide(), built once in a constructor. One constructor
 * takes an explicit id plus attendee JSON; the other reads the id, name and email from stored app
 * data. In both, username is first and last name joined by a space and trimmed.
 */
package com.talnora.android.followme.attendee;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.rollbar.api.payload.data.Person;
import com.rollbar.notifier.provider.Provider;

import org.json.JSONObject;

public class PersonProvider implements Provider<Person> {
    private final Person person;

    public PersonProvider(final String personId, JSONObject attendee) {
        Person.Builder builder = new Person.Builder().id(personId);
        if (attendee != null && attendee.length() > 0) {
            // optString yields an empty string for a missing key, so first name "Ann" with no last
            // name gives "Ann" after the trim.
            builder.username((attendee.optString("fn") + " " + attendee.optString("ln")).trim())
                    .email(attendee.optString("e"));
        }
        person = builder.build();
    }

    public PersonProvider(Context ctx) {
        // With no abbreviation (null or empty), the id comes from getMdsId and the name and email
        // come from the profile-update JSON if it is present. Otherwise the id comes from "FMID"
        // in "Prefs", and the name and email come from "FM_Profile", each defaulting to an empty
        // string.
        if (SyncEngine.abbreviation(ctx) == null || SyncEngine.abbreviation(ctx).length() <= 0) {
            Person.Builder builder = new Person.Builder().id(SyncEngine.getMdsId(ctx));
            JSONObject json = SyncEngine.getProfileUpdateJson(ctx, true);
            if (json != null && json.length() > 0) {
                builder.username((json.optString("fn") + " " + json.optString("ln")).trim())
                        .email(json.optString("e")).build();
            }
            this.person = builder.build();
        } else {
            SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs",
                    Context.MODE_PRIVATE);
            SharedPreferences attendee = ShellUtils.getSharedPreferences(ctx,
                    "FM_Profile", Context.MODE_PRIVATE);
            this.person = new Person.Builder().id(prefs.getString("FMID", ""))
                    .username((attendee.getString("first_name", "") + " " +
                            attendee.getString("last_name", "")).trim())
                    .email(attendee.getString("email", ""))
                    .build();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Person provide() {
        return person;
    }
}
