/*
 * Mutable holder for one tab's name, shown title, target, optional image (a URL or a drawable
 * resource id), badge count and badge view; each constructor fills a different subset and leaves
 * the rest null, with badge at 0.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.database.Cursor;
import android.widget.TextView;

public class Tab {
    public String title;
    public String name;
    public String target;
    public String imgUrl;
    public Integer imgDrawable;
    public int badge = 0;
    public TextView badgeTextView;

    public Tab() {}

    /**
     * Column 0 fills both name and target, and column 1 fills the title.
     */
    public Tab(Cursor cursor) {
        this.name = cursor.getString(0);
        this.title = cursor.getString(1);
        this.target = cursor.getString(0);
    }

    public Tab(String name, String title, String target) {
        this.name = name;
        this.title = title;
        this.target = target;
    }

    public Tab(String name, String title, String target, int imgDrawable) {
        this(name, title, target, imgDrawable, 0);
    }

    public Tab(String name, String title, String target, int imgDrawable, int badge) {
        this.name = name;
        this.title = title;
        this.imgDrawable = imgDrawable;
        this.badge = badge;
        this.target = target;
    }

    /**
     * The third string is the image URL and the fourth is the target, which is not the order the
     * three-string form uses.
     */
    public Tab(String name, String title, String imgUrl, String target) {
        this.name = name;
        this.title = title;
        this.imgUrl = imgUrl;
        this.target = target;
    }
}
