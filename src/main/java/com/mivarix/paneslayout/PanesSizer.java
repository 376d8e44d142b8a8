package com.mivarix.paneslayout;

/**
 * Holds the interface through which an activity says how wide each pane is.
 */
public class PanesSizer {

    public interface PaneSizer {
        int getWidth(int index, int type, int parentWidth, int parentHeight);

        int getType(Object o);

        boolean getFocused(Object o);
    }
}
