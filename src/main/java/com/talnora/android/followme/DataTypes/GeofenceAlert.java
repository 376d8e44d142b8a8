/*
 * Alert raised by a geofence rather than a beacon: it takes over the listed fields of an existing
 * IBeaconAlert, then changes how alerts sort and how reading is recorded.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.Conveniences.AlertConveniences;

public class GeofenceAlert extends IBeaconAlert {

    /**
     * Shallow copy: object fields such as data, date and filterList point to the same objects as
     * the source alert.
     */
    public GeofenceAlert(IBeaconAlert beaconAlert) {
        this.serverId = beaconAlert.serverId;
        this.description = beaconAlert.description;
        this.date = beaconAlert.date;
        this.data = beaconAlert.data;
        this.repeatDuration = beaconAlert.repeatDuration;
        this.title = beaconAlert.title;
        this.externalId = beaconAlert.externalId;
        this.exhibitorId = beaconAlert.exhibitorId;
        this.actionUrl = beaconAlert.actionUrl;
        this.subject = beaconAlert.subject;
        this.rev = beaconAlert.rev;
        this.triggerDistance = beaconAlert.triggerDistance;
        this.extendedAttributes = beaconAlert.extendedAttributes;
        this.type = beaconAlert.type;
        this.code = beaconAlert.code;
        this.deleted = beaconAlert.deleted;
        this.version = beaconAlert.version;
        this.startTime = beaconAlert.startTime;
        this.endTime = beaconAlert.endTime;
        this.minutesLong = beaconAlert.minutesLong;
        this.filterList = beaconAlert.filterList;
    }

    @Override
    public int compareTo(FMUserData alert) {
        return alert.date.compareTo(this.date);
    }

    @Override
    public void markAsRead(Context context) {
        AlertConveniences.markGeofencedAlertRead(context, this.serverId);
    }

}
