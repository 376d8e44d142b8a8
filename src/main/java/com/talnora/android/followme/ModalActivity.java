/*
 * Hosts a full-screen modal screen: onCreate inflates a fixed layout with action bar, control bar
 * and content containers, builds a FlexibleActionBar with one DefaultModule, and then hands off to
 * the subclass's init. onResume starts optional usage timing and attaches the bar, and onPause
 * stops timing and detaches it. As the bar's listener, onActionBarAttach fills the default module
 * with the subclass's menu items, a done button that acts as Back, and any stored title.
 * onActionBarDetach removes them again. Subclasses choose timing by calling setTimedAction and
 * setTimedId.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * base class for a full-screen modal activity with its own action bar and a done button.
 */
public abstract class ModalActivity extends Activity implements FlexibleActionBar.Listener{

    /**
     * These three containers stay null until onCreate finds them in the modal layout, and
     * setupActionbar needs them.
     */
    protected RelativeLayout activityContentView;
    protected RelativeLayout actionBarContentView;
    protected RelativeLayout controlBarContentView;
    /**
     * Built once, on the first attach, through populateActionBarMenuItems, and reused on every
     * later attach.
     */
    protected List<View> actionbarMenuItems;
    protected View doneButton;
    protected DefaultModule defaultBar;
    protected FlexibleActionBar actionBar;
    /**
     * Loaded in setupActionbar and may be null, so every read of it checks for null first.
     */
    Map<String, ThemeVariable> themeVariables;
    /**
     * Kept so that updateActionBarTitle can put the title back each time the bar is attached.
     */
    private String actionBarTitle;
    /**
     * Timing starts only when both the action and the id are set, but stopping needs only the
     * action.
     */
    private String timedAction;
    private String timedId;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.modal_activity);

        actionBarContentView = (RelativeLayout) findViewById(R.id.action_bar_content);

        controlBarContentView = (RelativeLayout) findViewById(R.id.control_bar);

        activityContentView = (RelativeLayout) findViewById(R.id.activity_content);

        // The bar must be set up after the containers are found and before init, so subclasses
        // already get a ready bar and default module in init.
        setupActionbar();

        init();
    }

    public abstract void init();

    @Override
    protected void onResume() {

        super.onResume();

        // The bar is attached after timing starts, and onPause undoes both steps before the
        // superclass call.
        startTiming();

        actionBar.attach(this);
    }

    @Override
    public void onPause() {

        stopTiming();

        actionBar.detach(this);

        super.onPause();
    }

    @Override
    public void onActionBarAttach() {
        if(actionbarMenuItems == null){
            actionbarMenuItems = new ArrayList<View>();
            populateActionBarMenuItems(actionbarMenuItems);
        }
        // The menu list is still built when there is no default module, but nothing is added to
        // the bar.
        if(defaultBar == null){
            return;
        }
        // Clearing first stops views from being added twice when the bar is attached again.
        defaultBar.removeAllViews();
        if (actionbarMenuItems != null && actionbarMenuItems.size() > 0) {
            defaultBar.addViews(actionbarMenuItems);
        }
        // The done button is created and themed once, and its click is handled like the Back key.
        if(doneButton == null){
            doneButton = createDoneButton();
            Theming.applyNavBarTheme(this,doneButton);
            doneButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    onBackPressed();
                }
            });
        }
        // The icon is turned off while the modal is attached, and onActionBarDetach turns it back
        // on.
        defaultBar.setIconEnabled(false);
        defaultBar.addViewToRight(doneButton);
        updateActionBarTitle();
    }

    /**
     * Does nothing by default, so subclasses override it to add views to the list they are given.
     */
    protected void populateActionBarMenuItems(List<View> actionbarMenuItems) {
        return;
    }

    /**
     * Must not return null, because onActionBarAttach themes the result and sets a click listener
     * on it.
     */
    protected abstract View createDoneButton();

    @Override
    public void onActionBarDetach() {
        if(defaultBar == null){
            return;
        }
        defaultBar.removeViews(actionbarMenuItems);
        defaultBar.removeViewFromRight(doneButton);
        defaultBar.setIconEnabled(true);
    }

    protected void setupActionbar()
    {
        themeVariables = SyncEngine.getThemeVariables(this);

        // If a bar already exists, it is reused and pointed at the current containers.
        if(actionBar == null){
            actionBar = new FlexibleActionBar(this, actionBarContentView, controlBarContentView);
        } else {
            actionBar.setActionBarContainer(actionBarContentView);
            actionBar.setControlBarContainer(controlBarContentView);
        }
        if(themeVariables != null && themeVariables.containsKey("secondary-theme-color")){
            // Color.parseColor throws IllegalArgumentException if the theme value is not a color
            // string it can parse.
            actionBar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
        }
        // The default module is created and added only once, so calling this again adds no second
        // module.
        if(defaultBar == null){
            defaultBar = new DefaultModule(this);
            defaultBar.styleDefaultBar(themeVariables);
            actionBar.addModule(defaultBar);
        }
    }

    protected void setTimedAction(String action)
    {
        timedAction = action;
    }

    protected void setTimedId(String id)
    {
        timedId = id;
    }

    protected void startTiming()
    {
        if ((timedAction != null) && (timedId != null))
        {
            // Skips starting if this action is already being timed, so a second resume does not
            // start it again.
            if (UserDatabase.isTimingAction(timedAction) == false)
            {
                UserDatabase.timeAction(this, timedAction, timedId, null);
            }
        }
    }

    protected void stopTiming()
    {
        if (timedAction != null)
        {
            if (UserDatabase.isTimingAction(timedAction))
            {
                UserDatabase.stopTimingAction(this, timedAction, timedId, null);
            }
        }
    }

    protected void setActionBarTitle(String title){
        // The call is ignored before setupActionbar or for a null title, and the title is not
        // stored in that case.
        if(actionBar == null || title == null || defaultBar == null){
            return;
        }
        this.actionBarTitle = title;
        // Posting to the UI thread lets this be called from a background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                defaultBar.setTitle(actionBarTitle);
            }
        });
    }

    protected void updateActionBarTitle() {
        if(actionBar == null || actionBarTitle == null){
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                defaultBar.setTitle(actionBarTitle);
            }
        });
    }


    /**
     * Returns 0 when there is no bar or when its container is hidden, and getHeight is also 0
     * before the first layout pass.
     */
    public int getActionBarHeight() {
        if(actionBar == null || actionBarContentView == null || actionBarContentView.getVisibility() != View.VISIBLE){
            return 0;
        } else {
            return actionBarContentView.getHeight();
        }
    }
}
