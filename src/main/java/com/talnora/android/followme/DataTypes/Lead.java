/*
 * Plain record of a captured lead's contact details, with row id, date and sync flag.
 */
package com.talnora.android.followme.DataTypes;

public class Lead {
    public long rowId;
    public long date;
    
    public String firstName;
    public String lastName;
    public String email;
    public String company;
    public String title;
    public String phone;
    public String badgeId;
    public int synced;
}
