/*
 * Holds four margin values for a menu item.
 */
package com.talnora.android.followme.FlexibleActionBar;

public class MenuItemAttributes {
    public int rightMargin;
    public int leftMargin;
    public int topMargin;
    public int bottomMargin;
}
