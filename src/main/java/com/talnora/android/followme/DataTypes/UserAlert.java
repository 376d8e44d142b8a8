/*
 * An alert from an exhibitor, ordered by descending date and marked read by passing its serverId
 * to AlertConveniences.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.Conveniences.AlertConveniences;

public class UserAlert extends Alert {
    public String fromExhibitorId;

    @Override
    public int compareTo(FMUserData other) {
        return other.date.compareTo(date);
    }

    @Override
    public void markAsRead(Context c) {
        AlertConveniences.markAlertRead(c, serverId);
    }
}
