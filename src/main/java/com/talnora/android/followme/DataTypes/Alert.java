/*
 * Abstract user-data alert with a title and description; subclasses implement marking read.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

abstract public class Alert extends FMUserData {
    public String title;
    public String description;
    abstract public void markAsRead(Context ctx);
}
