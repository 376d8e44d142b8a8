package com.mivarix.paneslayout;

/**
 * Holds the listener through which a delegate learns that the visible pane changed.
 */
public class PanesLayout {

    public interface OnIndexChangedListener {
        void onIndexChanged(int previousIndex, int previousOffset, int index, int offset);
    }
}
