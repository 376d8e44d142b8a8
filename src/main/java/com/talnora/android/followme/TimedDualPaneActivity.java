/*
 * Sets up a two-pane screen under a themed action bar and pairs lifecycle callbacks so that time
 * on screen is logged. onCreate styles the bar from the synced theme variables and adds the quick
 * access and default modules. onResume starts timing the action given to setTimedAction, and
 * onPause stops it; the timing flag keeps each start matched with one stop. disableSplashScreen
 * stores the skip flag in preferences and arms a one-shot field that the next onPostResume
 * consumes.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;

import java.util.Map;

/**
 * A show screen of its own activity: the themed action bar with the quick access bar, a left and
 * a right pane (the right one hidden until used), time spent on it logged under its timed action,
 * and the sponsor splash on return like the show's main screens.
 */
public class TimedDualPaneActivity extends FlexibleActionBarActivity {

    protected DefaultModule defaultBar;
    protected QuickAccessModule quickAccessBar;
    /**
     * Read only in onCreate, so a subclass must set it to false before super.onCreate to keep the
     * quick access bar out of the action bar and the control bar.
     */
    protected boolean quickAccessBarEnabled = true;

    protected View leftFragment;
    protected View rightFragment;
    protected String leftFragmentTag;
    protected String rightFragmentTag;

    private String timedAction;
    private String timedId;
    private String secondaryId;
    /**
     * True between a timeAction call and its stopTimingAction call, so repeated resumes do not
     * start a second timer.
     */
    private boolean timing = false;
    private boolean disableSplashScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timed_dual_pane);
        leftFragment = findViewById(R.id.leftFragment);
        rightFragment = findViewById(R.id.rightFragment);

        Map<String, ThemeVariable> themes = SyncEngine.getThemeVariables(this);
        if (themes != null && themes.containsKey("secondary-theme-color")) {
            // Falls back to a fixed blue when no theme variables are synced or the secondary
            // colour is missing.
            actionBar.setBackgroundColor(Color.parseColor(themes.get("secondary-theme-color").value));
        } else {
            actionBar.setBackgroundColor(Color.parseColor("#006BBD"));
        }
        defaultBar = new DefaultModule(this);
        defaultBar.styleDefaultBar(themes);
        quickAccessBar = QuickAccessModule.getInstance(this);
        QuickAccessModule.styleSuperBar(quickAccessBar, themes);
        // The bar moves to the bottom control bar only when the feature is on (default true) and
        // the quick access bar is enabled.
        boolean onBottom = SyncEngine.isFeatureEnabled(this, "quickBarOnBottom", true) && quickAccessBarEnabled;
        quickAccessBar.setInControlBar(onBottom);
        actionBar.setControlBarEnabled(onBottom);
        if (quickAccessBarEnabled) {
            actionBar.addModule(quickAccessBar);
        }
        actionBar.addModule(defaultBar);
        // Anchors the default module to the quick access bar's id, so quickAccessBar must already
        // exist at this point.
        defaultBar.setAnchorId(quickAccessBar.getId());
    }

    protected void setTimedAction(String action) {
        timedAction = action;
    }

    protected void setTimedId(String id) {
        timedId = id;
    }

    protected void setSecondaryId(String id) {
        secondaryId = id;
    }

    public String getTimedAction() {
        return timedAction;
    }

    public String getSecondaryId() {
        // Falls back to timedId when no secondary id was set.
        return secondaryId != null ? secondaryId : timedId;
    }

    /**
     * An action bar icon at the theme's icon size.
     */
    public Drawable getActionBarDrawable(int drawableId) {
        return Theming.getActionBarDrawable(this, drawableId);
    }

    public ListView getListView() {
        return (ListView) findViewById(android.R.id.list);
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    public void disableSplashScreen() {
        // commit writes the skip flag synchronously, before the one-shot field is armed.
        ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).edit().putBoolean(SplashScreenFragment.SKIP, true).commit();
        disableSplashScreen = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Timing starts only once a timed action is set, so setting it in onCreate lets the first
        // onResume start it.
        if (timedAction != null && !timing) {
            timing = true;
            UserDatabase.timeAction(this, timedAction, timedId, null);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // After disableSplashScreen, one return skips both the resume notice and the splash, then
        // clears the flag so later returns behave normally.
        if (!disableSplashScreen) {
            FMApplication.activityResumed(this, true);
            SplashScreenFragment.handleResume(this);
        } else {
            disableSplashScreen = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FMApplication.activityPaused();
        // Stops the timer using the action and id current at pause time, which must match the ones
        // onResume used.
        if (timing) {
            timing = false;
            UserDatabase.stopTimingAction(this, timedAction, timedId, null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While the one-shot flag is armed, leaving the screen reports no stop, matching the
        // skipped resume notice.
        if (!disableSplashScreen) {
            FMApplication.activityStopped(this);
        }
    }
}
