/*
 * Keeps all navigation state in the FragmentManager and the menu_frame view, plus the inherited
 * mRootMenu and mMenuPaneEnabled. addFragment hides the current fragment and adds the new one to
 * activity_content, using one tag as both the fragment tag and the back stack name.
 * getActiveFragment depends on that shared name to find the newest fragment again. The menu is
 * opened and closed only by changing the visibility of menu_frame.
 */
package com.mivarix.paneslayout;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talnora.android.followme.AcceleratedMapWrapperFragment;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.test_show.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One pane: each fragment covers the one before it in the activity's content area and goes on the
 * back stack under its tag. The menu, where enabled, is the menu frame shown over the content.
 */
public class PhoneDelegate extends ActivityDelegate {

    public PhoneDelegate(PanesActivity activity) {
        super(activity);
    }

    public PhoneDelegate(PanesActivity activity, boolean menuPaneEnabled) {
        super(activity, menuPaneEnabled);
    }

    /**
     * No setup is needed here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the menu only when the menu pane is enabled; otherwise it
        // returns false and the activity handles it.
        if (item.getItemId() == android.R.id.home && mMenuPaneEnabled) {
            if (isMenuOpen()) {
                hideMenu();
            } else {
                showMenu();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Back closes an open menu and is consumed; otherwise false lets the caller do its normal
        // back handling.
        if (isMenuOpen()) {
            hideMenu();
            return true;
        }
        return false;
    }

    @Override
    public void addFragment(Fragment outgoing, Fragment incoming) {
        // A null incoming fragment is ignored and no transaction starts.
        if (incoming == null) return;

        // A fragment in the menu is not covered by one opened from it.
        if (outgoing instanceof TimedFragment && ((TimedFragment) outgoing).inMenuPane()) {
            outgoing = getActiveFragment();
        }
        // The menu is closed first so it does not stay over the new fragment.
        hideMenu();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (outgoing != null && outgoing.isAdded()) {
            // hide only changes visibility, so pause and stop are called on the outgoing fragment
            // here.
            outgoing.onPause();
            outgoing.onStop();
            if (outgoing instanceof AcceleratedMapWrapperFragment) {
                ((AcceleratedMapWrapperFragment) outgoing).setHidden(true);
            }
            // Hidden in the same transaction, so popping it shows the fragment again.
            transaction.hide(outgoing);
        }
        // This tag is used both as the fragment tag and as the back stack name, which
        // getActiveFragment looks up. Fragments with no fragmentTag fall back to toString.
        String tag = (incoming instanceof TimedFragment) ? ((TimedFragment) incoming).fragmentTag : null;
        if (tag == null) {
            tag = incoming.toString();
        }
        transaction.add(R.id.activity_content, incoming, tag);
        transaction.addToBackStack(tag);
        // Does not throw after the activity state has been saved, but a change made then can be
        // lost when the state is restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void addMenuFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Added with no tag and no back stack entry, so back does not remove it.
        transaction.add(R.id.menu_frame, fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void setMenuFragment(Fragment rootMenu) {
        // Only the first root menu is kept in mRootMenu; later calls still add their fragment.
        if (mRootMenu == null) {
            mRootMenu = rootMenu;
        }
        Bundle args = rootMenu.getArguments();
        if (args == null) {
            args = new Bundle();
            rootMenu.setArguments(args);
        }
        // The arguments are set before the fragment is added, and any existing arguments keep
        // their other entries.
        args.putBoolean("menuFragment", true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Every root menu gets the same fixed tag.
        transaction.add(R.id.menu_frame, rootMenu, "MessageCenterFragment");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public Fragment getMenuFragment() {
        // Returns the fragment most recently added to the menu frame.
        return getSupportFragmentManager().findFragmentById(R.id.menu_frame);
    }

    @Override
    public Fragment getMenuFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void showMenu() {
        View menu = findViewById(R.id.menu_frame);
        // Showing needs the menu pane enabled, but hideMenu always hides, so a disabled menu can
        // still be closed.
        if (mMenuPaneEnabled && menu != null) {
            menu.setVisibility(View.VISIBLE);
            // Draws the menu above the content.
            menu.bringToFront();
        }
    }

    @Override
    public void hideMenu() {
        View menu = findViewById(R.id.menu_frame);
        if (menu != null) {
            menu.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isMenuOpen() {
        View menu = findViewById(R.id.menu_frame);
        return menu != null && menu.getVisibility() == View.VISIBLE;
    }

    /**
     * Pops the back stack down to the given entry, that entry included.
     */
    @Override
    public void clearFragments(int index) {
        FragmentManager fm = getSupportFragmentManager();
        // An out-of-range index does nothing. With three entries, clearFragments(1) pops entries 1
        // and 2 at once and leaves entry 0.
        if (index >= 0 && index < fm.getBackStackEntryCount()) {
            fm.popBackStackImmediate(fm.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void clearFragments() {
        // Starting from entry 0 empties the whole back stack.
        clearFragments(0);
    }

    /**
     * The fragment of the newest back stack entry, found by the entry's name, which is its tag.
     */
    @Override
    public Fragment getActiveFragment() {
        FragmentManager fm = getSupportFragmentManager();
        int index = fm.getBackStackEntryCount() - 1;
        if (index < 0) {
            return null;
        }
        // Null when no fragment carries the entry's name as its tag.
        return fm.findFragmentByTag(fm.getBackStackEntryAt(index).getName());
    }

    @Override
    public List<Fragment> getVisibleFragments() {
        List<Fragment> ret = new ArrayList<Fragment>();
        // The list holds a single null when the back stack is empty.
        ret.add(getActiveFragment());
        return ret;
    }

    /**
     * -1: one pane, so PanesActivity pops through the FragmentManager.
     */
    @Override
    protected int getCurrentIndex() {
        return -1;
    }

    @Override
    public String getActiveFragmentTag() {
        Fragment active = getActiveFragment();
        return active != null ? active.getTag() : null;
    }

    @Override
    public Fragment getTopFragment() {
        // With one pane, the top fragment is the active one.
        return getActiveFragment();
    }
}
