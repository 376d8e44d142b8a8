/*
 * Tracks a stack of fragments shown in the activity's menu pane, and leaves how each one is placed
 * to subclasses through addMenuFragment. openInMenu pushes a fragment, menuBack pops one,
 * openRootMenu unwinds to the first fragment ever opened, and clearMenuStack empties the stack,
 * with every removal committed allowing state loss. The root and the stack are static, so all
 * delegate instances share them. The abstract members mirror PanesActivity's lifecycle and pane
 * operations, and the final helpers forward to the wrapped activity.
 */
package com.mivarix.paneslayout;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;
import com.talnora.android.followme.MessageCenterFragment;

import java.util.List;
import java.util.Stack;

public abstract class ActivityDelegate {

    protected PanesActivity mActivity;
    protected boolean mMenuPaneEnabled;
    /**
     * Static, so every delegate instance shares it. openInMenu sets it only while it is null, and
     * nothing here clears it, so it survives clearMenuStack.
     */
    protected static Fragment mRootMenu;
    protected static Stack<Fragment> mMenuStack;

    public ActivityDelegate(PanesActivity activity) {
        mActivity = activity;
        mMenuPaneEnabled = true;
    }

    public ActivityDelegate(PanesActivity activity, boolean menuPaneEnabled) {
        mActivity = activity;
        mMenuPaneEnabled = menuPaneEnabled;
    }

    public void openInMenu(Fragment fragment)
    {
        // The root is recorded before the isAdded check, so a first fragment that is already added
        // still becomes the root without being pushed.
        if (mRootMenu == null)
        {
            mRootMenu = fragment;
        }

        if (mMenuStack == null)
        {
            mMenuStack = new Stack<Fragment>();
        }

        // An added fragment is neither re-added nor pushed, so opening the same fragment twice
        // leaves only one stack entry.
        if (fragment.isAdded())
        {
            return;
        }

        // The menuFragment flag goes into the existing arguments or a new Bundle, before
        // addMenuFragment places the fragment.
        if (fragment.getArguments() != null)
        {
            fragment.getArguments().putBoolean("menuFragment", true);
        }
        else
        {
            Bundle args = new Bundle();
            args.putBoolean("menuFragment", true);
            fragment.setArguments(args);
        }

        addMenuFragment(fragment);

        mMenuStack.push(fragment);
    }

    public void menuBack()
    {
        if (mMenuStack == null)
        {
            return;
        }

        // Each pop is removed in its own transaction, and the root itself can be popped here,
        // which leaves the stack empty.
        if (mMenuStack.size() > 0)
        {
            Fragment lastFragment = mMenuStack.pop();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(lastFragment);
            ft.commitAllowingStateLoss();
        }
    }

    public void openRootMenu() {
        if (mRootMenu != null && mMenuStack != null)
        {
            // When the root is already on top, there is nothing to unwind.
            if (mMenuStack.size() > 0 && mRootMenu == mMenuStack.peek())
            {
                return;
            }

            // Example: a stack of [root, A, B] pops B and then A, one transaction each. If the
            // root is not in the stack, every entry is popped.
            while (mMenuStack.size() > 0 && mMenuStack.peek() != mRootMenu )
            {
                Fragment lastFragment = mMenuStack.pop();

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(lastFragment);
                ft.commitAllowingStateLoss();
            }

            // The root is re-added into the menu pane and pushed onto the stack unless it is
            // already there.
            if (!mRootMenu.isAdded()) {
                addMenuFragment(mRootMenu);
                if (mMenuStack.empty()) {
                    mMenuStack.push(mRootMenu);
                }
            }
        }
    }

    public boolean isAtRootMenu()
    {
        // When no menu has been opened yet, the delegate counts as being at the root.
        if (mRootMenu == null || mMenuStack == null)
        {
            return true;
        }

        // Exactly one entry that is a MessageCenterFragment counts as the root. The check does not
        // compare with mRootMenu, so a lone root of another type returns false.
        if (mMenuStack.size() > 0 && mMenuStack.size() < 2 && mMenuStack.peek() instanceof MessageCenterFragment)
        {
            return true;
        }

        return false;
    }

    public void clearMenuStack() {
        if (mRootMenu != null && mMenuStack != null)
        {
            // All removals go into one transaction, unlike menuBack and openRootMenu. mRootMenu
            // stays set, so openRootMenu can re-add it afterwards.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            while (!mMenuStack.empty())
            {
                Fragment fragment = mMenuStack.pop();
                ft.remove(fragment);
            }
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Removes the fragment without touching mMenuStack, so a stacked fragment stays listed there.
     */
    public void removeMenuFragment(Fragment frag)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(frag);
        ft.commitAllowingStateLoss();
    }

    // Mirror PanesActivity

    public abstract void onCreate(Bundle savedInstanceState);

    protected void onConfigurationChanged(Configuration newConfig) {
    }

    protected void onPostCreate(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    public abstract boolean onOptionsItemSelected(MenuItem item);

    // PanesActivity methods

    public abstract void addFragment(Fragment outgoing, Fragment incoming);

    public abstract void addMenuFragment(Fragment fragment);

    public abstract void setMenuFragment(Fragment fragment);

    public abstract Fragment getMenuFragment();

    public abstract Fragment getMenuFragmentByTag(String tag);

    public abstract void showMenu();

    public abstract void hideMenu();

    public abstract boolean isMenuOpen();

    public abstract void clearFragments(int index);

    public abstract void clearFragments();

    public abstract boolean onBackPressed();

    public abstract Fragment getActiveFragment();

    public abstract List<Fragment> getVisibleFragments();

    protected abstract int getCurrentIndex();

    public abstract String getActiveFragmentTag();

    public abstract Fragment getTopFragment();

    /**
     * These final helpers forward straight to the wrapped activity, so subclasses can call them as
     * if they were the activity.
     */
    protected final void supportInvalidateOptionsMenu() {
        mActivity.supportInvalidateOptionsMenu();
    }

    protected final PanesActivity getActivity() {
        return mActivity;
    }

    protected final void setContentView(int resId) {
        mActivity.setContentView(resId);
    }

    protected final FlexibleActionBar getActionBar() {
        return mActivity.getFlexibleActionBar();
    }

    protected final Resources getResources() {
        return mActivity.getResources();
    }

    protected final FragmentManager getSupportFragmentManager() {
        return mActivity.getSupportFragmentManager();
    }

    protected final View findViewById(int id) {
        return mActivity.findViewById(id);
    }
}
