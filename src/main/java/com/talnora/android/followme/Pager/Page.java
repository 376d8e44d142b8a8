/*
 * Base for one screen of the pager: a subclass builds its view once through initView, supplies
 * menu views, and reaches context and navigation through a ParentController. getView caches the
 * first view it builds, and the menu getters populate their lists on the first call and reuse them
 * afterwards. Action logging and timing go to UserDatabase when SyncEngine reports an abbreviation
 * for the context, and otherwise to ShellStats; timing also uses UserDatabase for a
 * ScreenRendererActivity context. The isTiming flag pairs each start with one stop.
 */
package com.talnora.android.followme.Pager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.ShellStats;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class Page {
    protected List<View> mMenuItems;
    protected List<View> mRightMenuItems;
    protected ParentController mParentController;
    protected View mRootView;
    protected Boolean mRootViewCreated = false;

    private boolean isTiming = false;
    private String timedAction;
    private String timedId;
    private String timedSubId;

    public Page(ParentController parentController) {
        mParentController = parentController;
    }

    /**
     * Returns null while no parent controller is set.
     */
    protected Context getContext() {
        if(mParentController != null)
            return mParentController.getContext();
        else
            return null;
    }

    protected abstract View initView(Context context);

    /**
     * initView runs only on the first call; later calls return the same view whatever context they
     * pass.
     */
    public View getView(Context context) {
        synchronized(mRootViewCreated) {
            if(!mRootViewCreated) {
                mRootView = initView(context);
                mRootViewCreated = true;
            }
        }
        return mRootView;
    }

    public boolean onBackPressed() {
        return false;
    }

    public void onShow(){}

    public void onHide(){}

    public void onDestroy(){}

    public abstract void update();

    public boolean isBackVisible() {
        return false;
    }

    /**
     * populateMenuItems is called once and its list is cached, then its views are appended to the
     * caller's list on each call, so a subclass adds items by overriding populateMenuItems.
     */
    public void updateMenuItems(List<View> items){
        if (mMenuItems == null) {
            mMenuItems = populateMenuItems();
        }
        if (mMenuItems.size() > 0) {
            items.addAll(mMenuItems);
        }
    }

    public void updateRightMenuItems(List<View> items){
        if (mRightMenuItems == null) {
            mRightMenuItems = populateRightMenuItems();
        }
        if (mRightMenuItems.size() > 0) {
            items.addAll(mRightMenuItems);
        }
    }

    public void setParentController(ParentController parentController) {
        mParentController = parentController;
    }

    protected List<View> populateMenuItems() {
        return new ArrayList<View>();
    }

    protected List<View> populateRightMenuItems() {
        return new ArrayList<View>();
    }

    /**
     * Routes only on SyncEngine.abbreviation, without the ScreenRendererActivity check that the
     * timing methods make.
     */
    protected static void logAction(Context context, String action) {
        if (SyncEngine.abbreviation(context) != null) {
            UserDatabase.logAction(context, action);
        } else {
            ShellStats.logAction(context, action);
        }
    }

    public void logAction(Context context, String action, String subAction) {
        if (SyncEngine.abbreviation(context) != null) {
            UserDatabase.logAction(context, action, subAction);
        } else {
            ShellStats.logAction(context, action, subAction);
        }
    }

    /**
     * Timing starts at once, so setTimedId and setTimedSubId must be called first for the id and
     * sub-id to be recorded with the start.
     */
    protected void setTimedAction(String action) {
        timedAction = action;
        startTiming();
    }

    protected void setTimedId(String id) {
        this.timedId = id;
    }

    protected void setTimedSubId(String subId) {
        this.timedSubId = subId;
    }

    protected String getTimedAction() {
        return this.timedAction;
    }

    /**
     * Does nothing without an action or while a timing is already running, so repeated calls start
     * a single timing.
     */
    protected void startTiming() {
        if (timedAction != null && !isTiming) {
            if (SyncEngine.abbreviation(getContext()) != null || getContext() instanceof ScreenRendererActivity) {
                UserDatabase.timeAction(getContext(), timedAction, timedId, timedSubId);
            } else {
                ShellStats.timeAction(getContext(), timedAction, timedId, timedSubId);
            }
            isTiming = true;
        }
    }

    /**
     * A ScreenRendererActivity context also stops through UserDatabase, as startTiming starts it.
     */
    public void stopTiming() {
        if (timedAction != null && isTiming) {
            if (SyncEngine.abbreviation(getContext()) != null || getContext() instanceof ScreenRendererActivity) {
                UserDatabase.stopTimingAction(getContext(), timedAction, timedId, timedSubId);
            } else {
                ShellStats.stopTimingAction(getContext(), timedAction, timedId, timedSubId);
            }
            isTiming = false;
        }
    }

    /**
     * Host that the page calls back into for the action bar, launching activities and fragments,
     * URLs, screen types, context and the UI thread.
     */
    public interface ParentController {
        public void updateActionBar(String title);
        public void launchActivity(Intent intent);
        public void launchActivityForResult(Intent intent, int requestCode);
        public void launchFragment(Fragment fragment);
        public void handleUrl(String url);
        public boolean handleScreen(String screenType);
        public Context getContext();
        public Activity getActivity();
        public void finishActivity();
        public void runOnUiThread(Runnable runnable);
    }

    /**
     * By default every screen type is declined; PagerTabController.handleScreen asks each page in
     * turn until one returns true.
     */
    public boolean handleScreen(String type) {
        return false;
    };
}
