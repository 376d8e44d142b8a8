package com.talnora.android.followme.events;

/**
 * Value class holding the label, style class, target and icon of an
 * arbitrary button.
 */
public class ArbitraryButton {
    /**
     * Every field is public and null until set; the class has no behaviour of its own.
     */
    public String label;
    public String css_class;
    public String target;
    public String icon;
}
