package com.mivarix.paneslayout;

import androidx.fragment.app.Fragment;

/**
 * An object that can create fragments in response to interaction events
 */
public interface FragmentLauncher {
    /**
     * Implementations decide placement; the second form also receives an anchor fragment.
     */
    void addFragment(final Fragment newFragment);
    void addFragment(final Fragment anchorFragment, final Fragment newFragment);
}
