package com.talnora.android.followme.DataTypes;

/**
 * Object representing an attendee of the conference.
 */

public class AttendeeData {

    /**
     * The identifier for the attendee.
     */
    public String attendeeId;
    /**
     * The attendee's full name.
     */
    public String name;
    /**
     * The attendee's company name.
     */
    public String company;

    /**
     * The attendee's type, if given.
     */
    public String type;

    /**
     * The attendee image.
     */
    public String image;

    /**
     * The attendee's first name only.
     */
    public String firstName;

    /**
     * The attendee's last name only.
     */
    public String lastName;

}
