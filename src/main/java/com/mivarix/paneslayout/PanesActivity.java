/*
 * Base activity that shows fragments through a delegate picked at creation: a tablet delegate when
 * Theming reports a panes tablet, otherwise a phone delegate. Most navigation calls pass straight
 * to that delegate, while the FragmentManager back stack holds the real history. Two stacks,
 * primary and secondary, record the fragments added while each is active; switching stacks pops
 * the other stack's entries off the back stack and clears its record. The action bar is colored
 * from synced theme variables and recolored on each switch. Lifecycle hooks report pause, stop and
 * resume to FMApplication and the splash screen.
 */
package com.mivarix.paneslayout;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talnora.android.followme.AcceleratedMapWrapperFragment;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMLog;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.NotesFragment;
import com.talnora.android.followme.PermissionHandler;
import com.talnora.android.followme.ScreenRendererFragment;
import com.talnora.android.followme.SendMessageFragment;
import com.talnora.android.followme.ShellFragmentActivity;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SplashScreenFragment;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.Utils.Theming;

import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Subclasses must let onCreate run before calling other members, because mDelegate, both nav
 * stacks and permissionHandler are only created there.
 */
public abstract class PanesActivity extends FlexibleActionBarActivity implements FragmentLauncher{
    /**
     * Implemented by callers of popLastFragmentSync; called once the deferred pop has run.
     */
    public interface PopFragmentListener {
        void popFragmentComplete();
    }

    /**
     * Runs popLastFragment on the main thread once the AsyncTask has passed through its background
     * step, and then calls the listener. The callback fires even when the pop threw, because
     * popLastFragment catches its own exceptions.
     */
    private class PopFragmentSync extends AsyncTask<Void, Void, Void> {
        /**
         * May be null, in which case the pop still happens but nobody is notified.
         */
        PopFragmentListener mCallback;

        public PopFragmentSync(PopFragmentListener c){
            mCallback = c;
        }

        /**
         * Does no work; returning at once lets onPostExecute run later on the main thread, after
         * the current call stack has unwound.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            popLastFragment();
            if(mCallback != null){
                mCallback.popFragmentComplete();
            }
        }
    }

    /**
     * Gives pane widths from the parent size and accepts only TimedFragment panes; other objects
     * get UNKNOWN_PANE_TYPE, which getWidth rejects.
     */
    private class ExamplePaneSizer implements PanesSizer.PaneSizer {
        private static final int DEFAULT_PANE_TYPE = 0;
        private static final int UNKNOWN_PANE_TYPE = -1;

        @Override
        public int getWidth(int index, int type, int parentWidth, int parentHeight) {
            // A type of -1 from getType lands here, so a non-TimedFragment pane fails when it is
            // sized.
            if (type != DEFAULT_PANE_TYPE) {
                throw new IllegalStateException("Pane has unknown type");
            }
            // For example, a 1200x800 parent is landscape and each pane gets 600, while an
            // 800x1200 parent gives each pane the full 800. A square parent counts as portrait.
            if (parentWidth <= parentHeight) {
                // Portrait: every pane takes the full width
                return (int) (parentWidth * 1.0);
            }
            // Landscape: panes share the width
            return (int) (parentWidth * 0.5);
        }

        @Override
        public int getType(Object o) {
            if (o instanceof TimedFragment) {
                return DEFAULT_PANE_TYPE;
            }
            return UNKNOWN_PANE_TYPE;
        }

        /**
         * No pane is ever reported as focused.
         */
        @Override
        public boolean getFocused(Object o) {
            return false;
        }
    }

    /**
     * Static, so every instance shares one value; popToNavRoot and popToTag use their own local
     * variables of the same name.
     */
    protected static int rootIndex = 1;

    /**
     * Either a TabletDelegate or a PhoneDelegate; tablet-only code casts it after checking
     * Theming.isPanesTablet.
     */
    public ActivityDelegate mDelegate;

    /**
     * Chooses which stack addFragment, popLastFragment, popToNavRoot and popToTag change, and
     * which color initActionBar applies.
     */
    private boolean primaryNavActive = true;

    /**
     * Records fragments in the order addFragment pushed them while this stack was active; the
     * switch methods use its size to work out how many back stack entries belong to the other
     * stack.
     */
    private Stack<Fragment> primaryNav;
    private Stack<Fragment> secondaryNav;

    /**
     * Set only by addPrimaryNavRoot and addSecondaryNavRoot.
     */
    public Fragment primaryNavRoot;
    public Fragment secondaryNavRoot;

    protected DefaultModule defaultBar;
    protected QuickAccessModule quickAccessBar;

    protected DefaultModule secondaryDefaultBar;
    /**
     * Read only when initActionBar builds the modules, so changing it later has no effect on a bar
     * that already has modules.
     */
    protected boolean quickAccessBarEnabled = true;

    protected PermissionHandler permissionHandler;

    /**
     * Set by disableSplashScreen; while true, onStop skips the stop report and the next
     * onPostResume skips the splash, then resets it.
     */
    boolean disableSplashScreen = false;

    /**
     * Save whatever needs saving
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The delegate writes into the bundle before the platform saves the activity state.
        mDelegate.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionHandler = new PermissionHandler(this);

        // Both stacks must exist before a subclass can call addFragment or the stack switchers.
        primaryNav = new Stack<Fragment>();
        secondaryNav = new Stack<Fragment>();

        // Setup the theme color
        if (actionBar != null) {
            initActionBar();
        }
        FMLog.init(this);
        // Creates mDelegate; onPostCreate, onConfigurationChanged and nearly every navigation
        // method dereference it, so it has to be set before they run.
        initActivityDelegate(savedInstanceState);
        setPaneSizer(new ExamplePaneSizer());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results that arrive before onCreate sets the handler are dropped.
        if (permissionHandler != null) {
            permissionHandler.handleRequestResponse(requestCode, permissions, grantResults);
        }
    }

    protected void initActionBar() {
        // Also called again by each stack switch, so a repeat call recolors the bars without
        // adding modules twice (see the module count check below).
        Map<String, ThemeVariable> themes = SyncEngine.getThemeVariables(this);

        // Set action bar color
        final String EVENT_COLOR = "secondary-theme-color";
        // Color.parseColor throws IllegalArgumentException for a value it cannot parse, so a
        // malformed theme value fails the whole call.
        if (themes != null && themes.containsKey(EVENT_COLOR)) {
            actionBar.setBackgroundColor(Color.parseColor(themes.get(EVENT_COLOR).value));
            if (secondaryActionBar != null && Theming.isPanesTablet(this)) {
                secondaryActionBar.setBackgroundColor(Color.parseColor(themes.get(EVENT_COLOR).value));
            }

        } else {
            // If the secondary-theme-color isn't set fall back to a default color
            actionBar.setBackgroundColor(Color.parseColor("#006BBD"));
            if (secondaryActionBar != null && Theming.isPanesTablet(this)) {
                secondaryActionBar.setBackgroundColor(Color.parseColor("#006BBD"));
            }
        }

        // if we are not on the primary nav stack then paint the toolbar the secondary nav color
        if (!primaryNavActive && themes != null && themes.containsKey("secondary-nav-bar-color")) {
            // Runs after the base color, so on the secondary stack this color replaces it when the
            // theme defines one.
            actionBar.setBackgroundColor(Color.parseColor(themes.get("secondary-nav-bar-color").value));
            if (secondaryActionBar != null && Theming.isPanesTablet(this)) {
                secondaryActionBar.setBackgroundColor(Color.parseColor(themes.get("secondary-nav-bar-color").value));
            }
        }

        // Modules are only built while the bar has none; later calls skip this block and keep the
        // existing modules.
        if (actionBar.getModuleCount() < 1) {
            defaultBar = new DefaultModule(this);
            defaultBar.setIconEnabled(false);
            defaultBar.styleDefaultBar(themes);
            quickAccessBar = QuickAccessModule.getInstance(this);
            QuickAccessModule.styleSuperBar(quickAccessBar, themes);
            // The quick-access module goes into the control bar only when the feature flag, which
            // defaults to true, and quickAccessBarEnabled are both true.
            if (SyncEngine.isFeatureEnabled(this, "quickBarOnBottom", true) && quickAccessBarEnabled) {
                quickAccessBar.setInControlBar(true);
                actionBar.setControlBarEnabled(true);
            } else {
                quickAccessBar.setInControlBar(false);
                actionBar.setControlBarEnabled(false);
            }
            if (quickAccessBarEnabled) {
                actionBar.addModule(quickAccessBar);
            }
            actionBar.addModule(defaultBar);
            // The default module is anchored to the quick-access module's id whether or not that
            // module was added to the bar.
            defaultBar.setAnchorId(quickAccessBar.getId());
        }
        // The second bar gets its own default module only on panes tablets and only once, by the
        // same empty-bar check.
        if (secondaryActionBar != null && Theming.isPanesTablet(this) && secondaryActionBar.getModuleCount() <1 ) {
            secondaryDefaultBar = new DefaultModule(this);
            secondaryDefaultBar.setIconEnabled(false);
            secondaryDefaultBar.styleDefaultBar(themes);
            secondaryActionBar.addModule(secondaryDefaultBar);
        }
    }

    protected void initActivityDelegate(Bundle savedInstanceState) {
        // The choice is made once per creation; isRightFragment and the replacement logic in
        // popLastFragment cast mDelegate on the same check.
        if (Theming.isPanesTablet(this)) {
            mDelegate = new TabletDelegate(this);
        } else {
            mDelegate = new PhoneDelegate(this);
        }
        mDelegate.onCreate(savedInstanceState);
        setPaneSizer(new ExamplePaneSizer());
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation goes to the delegate first and reaches the platform handler only if the
        // delegate declines.
        if (item.getItemId() == android.R.id.home) {
            if (mDelegate.onOptionsItemSelected(item)) {
                return true;
            }
            return super.onOptionsItemSelected(item);
        } else {

            // Android enforces the menu on the activity level, meaning it doesn't know which fragment
            // to go to. So we will find out which fragment is active and forward the call on.
            if (Theming.isPanesTablet(this)) {
                String tag = getActiveFragmentTag();
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

                // On tablets, menu items are passed to the fragment whose tag the delegate reports
                // as active.
                if (fragment != null && fragment.isAdded()) {
                    fragment.onOptionsItemSelected(item);
                }

                // Reported as handled even when no added fragment took the item, so the platform
                // never sees it.
                return true;
            } else {
                if (mDelegate.onOptionsItemSelected(item)) {
                    return true;
                }
                return super.onOptionsItemSelected(item);
            }
        }
    }

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDelegate.onPostCreate(savedInstanceState);
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        mDelegate.onConfigurationChanged(newConfig);
	}

	@Override
    public void onBackPressed() {
        // An open menu takes the back press, and the fragments see nothing.
        if (isMenuOpen()) {
            hideMenu();
        } else {
            // TimedFragments handle back themselves; other fragments, or none, fall through to the
            // platform's default handling.
            Fragment active = getActiveFragment();
            if (active instanceof TimedFragment) {
                ((TimedFragment)active).onBackPressed(true);
            } else {
                super.onBackPressed();
            }
        }
    }

    private void updateActionBarText() {
        if (Theming.isPanesTablet(this)) {
            Fragment active = getActiveFragment();
            if (active != null && active instanceof TimedFragment) {
                if (((TimedFragment)active).getActionBarTitle() != null) {
                    // The action bar title is currently left unchanged
                }
            }
        }
    }

    /**
     * Force the back button
     */
    protected boolean onBackPressedHelper() {
        // Delegating the event to our modular activity components
        if (mDelegate.onBackPressed()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void addFragment(Fragment addedFrom, Fragment added) {
        // The keyboard is hidden after a short delay, so it is still showing while the rest of
        // this method runs.
        hideKeyboard();

        // need to make sure only fragments from the active stack are added
        if(primaryNavActive){
            // The push comes before the delegate shows the fragment, so the active stack records
            // it even if the delegate then throws.
            primaryNav.push(added);
        }else{
            secondaryNav.push(added);
        }

        mDelegate.addFragment(addedFrom, added);
        actionBar.show();
    }

    @Override
    public void addFragment(Fragment fragment) {
        // The new fragment counts as opened from whatever the delegate currently reports as
        // active.
        addFragment(mDelegate.getActiveFragment(), fragment);
    }

    public boolean isRightFragment(Fragment fragment) {
        // The && stops before the cast on phones, where mDelegate is a PhoneDelegate and the cast
        // would throw.
        return Theming.isPanesTablet(this) && fragment == ((TabletDelegate)mDelegate).getRightFragment();
    }

    public void setMenuFragment(Fragment fragment) {
        mDelegate.setMenuFragment(fragment);
    }

    /**
     * Clear all fragments, returning this to default state.
     */
    public void clearFragments() {
        mDelegate.clearFragments();
    }

    /**
     * Clear fragments down to the given index.
     */
    public void clearFragments(int index) {
        mDelegate.clearFragments(index);
    }

    /**
     * If there is a fragment in the menu, return it.
     * Otherwise, return null
     */
    public Fragment getMenuFragment() {
        return mDelegate.getMenuFragment();
    }

    /**
     * If there is a fragment in the menu, return it.
     * Otherwise, return null
     */
    public Fragment getMenuFragmentByTag(String tag) {
        return mDelegate.getMenuFragmentByTag(tag);
    }

    /**
     * Return the last fragment in the stack.
     * If this is run before anything is added, or after everything is removed,
     * it will return null.
     */
    public Fragment getTopFragment() {
        return mDelegate.getTopFragment();
    }

    public boolean isMenuOpen() {
        return mDelegate.isMenuOpen();
    }
	
	public boolean isAtRootMenu() {
		return mDelegate.isAtRootMenu();
	}

    public void showMenu() {
        mDelegate.showMenu();
    }

    public void hideMenu() {
        mDelegate.hideMenu();
    }

    public void openRootMenu() {
        Fragment f = getMenuFragment();
        // The root menu is not opened over a notes or send-message screen.
        if (f instanceof NotesFragment || f instanceof SendMessageFragment) {
            return;
        }
        mDelegate.openRootMenu();
    }


    public static boolean isTablet(Context context) {
        // The masked size class is compared twice, and the two results are joined with a
        // non-short-circuit boolean OR, so it is true for large or xlarge screens.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE
                | (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Both static checks return false unconditionally; the instance code in this class uses
     * Theming.isPanesTablet instead.
     */
    public static boolean isMultiPaneAllowed(Context c){
        return false;
    }

    public static boolean isPanesTablet(Context context) {
        return false;
    }

    public void setPaneSizer(PanesSizer.PaneSizer sizer) {
    }

    /**
     * A null origin tells the delegate there is no fragment the new one was opened from.
     */
    public void addFirstPanesFragment(Fragment f) {
        addFragment(null, f);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FMApplication.activityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // FMApplication hears about the stop only when the splash screen has not been disabled.
        if (!disableSplashScreen) {
            FMApplication.activityStopped(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shadow is only wired up once initActionBar has built the modules.
        if (actionBar != null && quickAccessBar != null) {
            quickAccessBar.setDropShadowTarget(defaultBar.getModuleView());
        }
        if (Theming.isPanesTablet(this)) {
            // Panes tablets are locked to landscape on every resume.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            updateActionBarText();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Resume handling only runs when no "permLock" preference is stored
        SharedPreferences settings = getSharedPreferences("Prefs", MODE_PRIVATE);
        // While a "permLock" entry exists in Prefs, resume skips the splash, the application
        // resume report and checkForcedShow.
        if (!settings.contains("permLock")) {
            if (!disableSplashScreen) {
                FMApplication.activityResumed(this, true);
                SplashScreenFragment.handleResume(this);
            } else {
                // A disabled splash is skipped for one resume only; the flag is reset here, so the
                // following resume shows it again unless disableSplashScreen is called again.
                disableSplashScreen = false;
            }

            // checkForcedShow is never called for ShellFragmentActivity instances.
            if (!(this instanceof ShellFragmentActivity)) {
                checkForcedShow();
            }
        }
    }

    public void disableSplashScreen() {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
        // commit writes synchronously; this method never clears the stored flag, and
        // enableSplashScreen does not clear it either.
        prefs.edit().putBoolean("skipSplashScreen", true).commit();
        disableSplashScreen = true;
    }

    /**
     * Enable the splash screen
     */
    public void enableSplashScreen() {
        // Resets only the in-memory flag; the "skipSplashScreen" preference written by
        // disableSplashScreen stays set.
        disableSplashScreen = false;
    }

    public void popLastFragment() {
        popLastFragment(true);

    }
    /**
     * This method pops the last fragment on the stack, accounting for tablets with multiple
     * panes.
     */
    public void popLastFragment(boolean oneAtATime) {
        hideKeyboard();

        // -1 from the delegate selects the manual back stack pop below; any other value is handed
        // to clearFragments(index).
        int index = getCurrentIndex();

        // remove the right fragment from the right stack
        try{
            // The record is popped before the real back stack; an empty stack is left as it is,
            // and the pop can still go ahead.
            if(primaryNavActive){
                if(primaryNav.size()>0){
                    primaryNav.pop();
                }
            }else{
                if(secondaryNav.size()>0){
                    secondaryNav.pop();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        try {
            // Fragments here are paused, stopped, started and resumed by hand around the pop, and
            // both try blocks report errors to FMApplication.handleSilentException instead of
            // throwing.
            if (index == -1) {
                FragmentManager fm = getSupportFragmentManager();
                int entriesBeforePop = fm.getBackStackEntryCount();
                TimedFragment poppedTabletFrag = null;
                boolean poppedWasLeftPane = false;

                // The top entry's name is used as a fragment tag, so every back stack entry must
                // be named after its fragment's tag; the cast assumes that fragment is a
                // TimedFragment.
                if (fm.getBackStackEntryCount() >= 1) {
                    String topTag = fm
                            .getBackStackEntryAt(
                                    fm.getBackStackEntryCount() - 1)
                            .getName();

                    TimedFragment tf = (TimedFragment) getSupportFragmentManager().findFragmentByTag(
                            topTag);

                    // The outgoing fragment is stopped by hand, and its pane side and the fragment
                    // it replaced are saved for the tablet logic below.
                    if (tf != null && tf.isAdded()) {
                        tf.onPause();
                        tf.onStop();
                        poppedWasLeftPane = tf.leftPaneFragment;
                        poppedTabletFrag = tf.replaced;
                    }
                }

                // With oneAtATime the pop and pending transactions finish before the next entry is
                // read; otherwise popBackStack only queues the pop.
                if (oneAtATime) {
                    fm.popBackStackImmediate();
                    fm.executePendingTransactions();
                } else {
                    fm.popBackStack();
                }


                // Set the active tablet fragment to the next one on the stack and start it up
                TimedFragment actFrag = null;
                if (fm.getBackStackEntryCount() >= 1) {
                    String topTag;
                    // popBackStack is asynchronous, so after a queued pop the count still includes
                    // the popped entry; count - 2 picks the entry beneath it, and Math.max keeps
                    // the index at 0 when the count is 1.
                    if (oneAtATime) {
                        topTag = fm.getBackStackEntryAt(
                                fm.getBackStackEntryCount() - 1).getName();
                    } else {
                        topTag = fm
                                .getBackStackEntryAt(
                                        Math.max(
                                                fm.getBackStackEntryCount()
                                                        - 2, 0))
                                .getName();
                    }
                    actFrag = (TimedFragment) getSupportFragmentManager()
                            .findFragmentByTag(topTag);

                    // Replacements Logic
                    if (Theming.isPanesTablet(this) && poppedTabletFrag != null) {
                        // When the next fragment sits on the other pane side from the popped one,
                        // the fragment the popped one replaced becomes the one to restart.
                        if (actFrag.leftPaneFragment != poppedWasLeftPane) {
                            actFrag = poppedTabletFrag;
                        }

                        // The replaced fragment goes back into the tablet delegate's right or left
                        // slot according to its own pane flag.
                        if (!poppedTabletFrag.leftPaneFragment) {
                            ((TabletDelegate)mDelegate).right = poppedTabletFrag;
                        } else {
                            ((TabletDelegate)mDelegate).left = poppedTabletFrag;
                        }
                    }

                    // The restarted fragment gets onStart and onResume by hand; a map wrapper is
                    // unhidden first.
                    if (actFrag != null && actFrag.isAdded()) {
                        if (actFrag instanceof AcceleratedMapWrapperFragment) {
                            ((AcceleratedMapWrapperFragment) actFrag).setHidden(false);
                        }

                        actFrag.onStart();
                        actFrag.onResume();
                    }

                } else if (entriesBeforePop > 0) {
                    // The last entry was just popped, so the dashboard fragment, or else the
                    // delegate's top fragment, is restarted by hand, and only on the immediate
                    // path.
                    ScreenRendererFragment fragment = (ScreenRendererFragment) getSupportFragmentManager().findFragmentByTag("ScreenRendererFragment_dashboard");
                    if (oneAtATime) {
                        if (fragment != null && fragment.isAdded()) {
                            fragment.onStart();
                            fragment.onResume();
                        } else {
                            // Nothing here checks getTopFragment for null; a null result throws,
                            // and the outer catch reports it.
                            Fragment frag = getTopFragment();
                            frag.onStart();
                            frag.onResume();
                        }
                    }

                } else {
                    // The back stack was already empty before the pop, so the back press goes to
                    // the platform's default handling.
                    super.onBackPressed();
                }
            } else {
                // Popping the nav stack record above still happened on this path.
                clearFragments(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    public void popBackTo(int index) {
        hideKeyboard();

        FragmentManager fm = getSupportFragmentManager();
        // The pop is only queued; callers that need it finished call executePendingTransactions,
        // as the stack switchers do.
        if (index < fm.getBackStackEntryCount()) {
            // POP_BACK_STACK_INCLUSIVE removes the entry at index and everything above it. An
            // index out of range does nothing.
            fm.popBackStack(fm.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void popLastFragmentSync(PopFragmentListener listener) {
        // The pop is deferred through the AsyncTask, so it happens after this method returns.
        new PopFragmentSync(listener).execute();
    }

    public void replaceFragment(Fragment existing, Fragment newF) {
        // The non-immediate pop is only queued, so the new fragment is added while the old entry's
        // removal is still pending.
        popLastFragment(false);
        addFragment(existing, newF);
    }

    /*
     * Hides the soft keyboard shortly after the call
     */
    public void hideKeyboard() {
        Handler handler = new Handler();

        // Runs 10 ms later on the handler of the calling thread's Looper, so this method must be
        // called from a thread that has one, such as the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Hide keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // With no focused view getCurrentFocus returns null, and the resulting
                    // exception is silently ignored.
                    imm.hideSoftInputFromWindow(PanesActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                }
                try {
                    // Keeps the keyboard hidden for this window from then on, not just for this
                    // one call.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, 10);
    }

    public Fragment getFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    public Fragment getActiveFragment() {
        return mDelegate.getActiveFragment();
    }

    public String getActiveFragmentTag() {
        return mDelegate.getActiveFragmentTag();
    }

    public int getCurrentIndex() {
        return mDelegate.getCurrentIndex();
    }

    public int getNumPanes() {
        // Phone delegates report 0 panes.
        if (mDelegate instanceof TabletDelegate) {
            return ((TabletDelegate)mDelegate).getNumPanes();
        } else {
            return 0;
        }
    }

    public List<Fragment> getVisibleFragments() {
        return mDelegate.getVisibleFragments();
    }

    public Fragment getLeftFragment() {
        List<Fragment> frags = mDelegate.getVisibleFragments();
        Fragment active = getActiveFragment();
        // Returns the first visible fragment that is not the active one, or null when the list is
        // empty or holds only the active fragment.
        for (Fragment fragment : frags) {
            if (!fragment.equals(active)) {
                return fragment;
            }
        }
        return null;
    }

    public void openInMenu(Fragment fragment) {
        // The menu is shown first if it is closed, so the fragment never opens into a hidden menu.
        if (!mDelegate.isMenuOpen()) {
            mDelegate.showMenu();
        }
        mDelegate.openInMenu(fragment);
    }

    public void menuBack() {
        mDelegate.menuBack();
    }

    public void close() {
        mDelegate.hideMenu();
    }

    public void setSecondaryNavStackActive(){
        if(isPrimaryNavStackActive()){
            primaryNavActive = false;

            // pop off primary fragments until we have found all primary nav fragments, this should
            // leave only the secondary nav fragments on the back stack
            FragmentManager fm = getSupportFragmentManager();
            // Assumes the primary entries sit on top of the back stack. For example, 5 entries
            // with 3 recorded primaries gives 2, and popBackTo(2) removes entries 2, 3 and 4.
            int fragmentsToPop = fm.getBackStackEntryCount() - primaryNav.size();

            if(fragmentsToPop>0){
                popBackTo(fragmentsToPop);
            }

            // make sure all transactions have completed before clearing the primary nav
            fm.executePendingTransactions();
            // The pop has finished by now, so clearing the record leaves it matching the back
            // stack.
            primaryNav.clear();
            initActionBar();
        }
    };

    public void setPrimaryNavStackActive(){
        if(!isPrimaryNavStackActive()){

            primaryNavActive = true;

            // pop off secondary fragments until we have found all primary nav fragments, this should
            // leave only the primary nav fragments on the back stack
            FragmentManager fm = getSupportFragmentManager();
            // Same arithmetic in the other direction: the secondary record's size is subtracted
            // from the back stack count, and everything from that index up is popped inclusively.
            int fragmentsToPop = fm.getBackStackEntryCount() - secondaryNav.size();

            if(fragmentsToPop>0){
                popBackTo(fragmentsToPop);
            }

            // make sure all transactions have completed before clearing the secondary nav
            fm.executePendingTransactions();
            secondaryNav.clear();
            initActionBar();
        }
    }

    public boolean isPrimaryNavStackActive(){
        return  primaryNavActive;
    }

    public boolean isSecondaryStackRoot(){

        // A size of one counts as root, and on panes tablets so does a size of two; the same rule
        // is used for the primary stack below.
        return (secondaryNav.size() == 1 || (Theming.isPanesTablet(this) && secondaryNav.size()==2) );
    }

    public boolean isPrimaryStackRoot(){

        return (primaryNav.size() == 1 || (Theming.isPanesTablet(this) && primaryNav.size()==2));
    }

    public void addPrimaryNavRoot(Fragment f){

        // Resets the stack so the given fragment is its only entry.
        primaryNav.clear();
        primaryNav.push(f);
        primaryNavRoot=f;
    }

    public void addSecondaryNavRoot(Fragment f){

        secondaryNav.clear();
        secondaryNav.push(f);
        secondaryNavRoot=f;
    }
    public Fragment getActiveNavTopFragment(){
        try{
            // Peeks at the active stack without popping; if it is empty, the delegate's active
            // fragment is returned instead.
            if(primaryNavActive){
                if(primaryNav.size()>0){
                    return primaryNav.peek();
                }
            } else{
                if(secondaryNav.size()>0){
                    return secondaryNav.peek();
                }
            }
        }catch(Exception e){
            e.printStackTrace();

        }

        return getActiveFragment();
    }

    /**
     * pop off everything except for the root fragment (Placeholder) on the active  stack.
     * Note: this only pops off the fragments corresponding to the active stack and is not a reset of the entire backstack
     */
    public void popToNavRoot(){

        if(primaryNavActive){
            primaryNav.clear();
        }else{
            secondaryNav.clear();
        }

        FragmentManager fm = getSupportFragmentManager();

        // The root is looked up by three tags in turn: the placeholder, then the tagged dashboard,
        // then the untagged dashboard name.
        Fragment rootFragment = fm.findFragmentByTag("PlaceHolderFragment");

        if(rootFragment == null){
            // it is possible we did not launch from the shell
            rootFragment = fm.findFragmentByTag("ScreenRendererFragment_dashboard");
        }

        if(rootFragment==null){
            // or the dashboard may not have a tag
            rootFragment = fm.findFragmentByTag("ScreenRendererFragment");
        }



        if(rootFragment!=null && fm.getBackStackEntryCount()>0){
            // getIndex returns 0 when no entry matches, so an unmatched tag is treated as the
            // bottom entry.
            int rootIndex = getIndex(rootFragment.getTag());


            //  if we are on tablet, need to pop the page under the root
            if(Theming.isPanesTablet(this)){
                rootIndex++;
            }
            try{
                // On tablets the incremented index can run past the last entry;
                // getBackStackEntryAt then throws, the catch logs it, and nothing is popped.
                FragmentManager.BackStackEntry bse = fm.getBackStackEntryAt(rootIndex);

                if(bse!=null){
                    fm.executePendingTransactions();
                    int options = FragmentManager.POP_BACK_STACK_INCLUSIVE;

                    if(Theming.isPanesTablet(this)){
                        // Phones pop the root's entry inclusively. Tablets have already moved
                        // one index up, so they pop non-inclusively (0) and keep that page.
                        options = 0;
                    }

                    // Example: with entries [root, a, b] a phone pops from index 0 inclusively,
                    // clearing all three, while a tablet pops from index 1 non-inclusively, so
                    // root and a stay and b goes.
                    fm.popBackStackImmediate(bse.getId(), options);

                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }

        // The active stack, cleared at the start, is reseeded with whatever the delegate now
        // reports as active, and that fragment becomes its root.
        if(primaryNavActive){
            addPrimaryNavRoot(getActiveFragment());
        }else{
            addSecondaryNavRoot(getActiveFragment());
        }

    }


    /**
     * Given a string this will search the backstack for that tag and pops everything up to it.
     */
    public void popToTag(String tag)
    {
        FragmentManager fm = getSupportFragmentManager();
        Fragment myFrag = fm.findFragmentByTag(tag);
        // A bare screen name is also tried with the "ScreenRendererFragment_" prefix.
        if(myFrag==null){
            myFrag = fm.findFragmentByTag("ScreenRendererFragment_" + tag);
        }
        if(myFrag==null){
            // could not find fragment
            return;
        }

        if(fm.getBackStackEntryCount()>0) {


            // The tag is matched ignoring case; an unmatched tag gives 0.
            int rootIndex = getIndex(myFrag.getTag());

            //  if we are on tablet, need to pop the page under the root
            if (Theming.isPanesTablet(this)) {
                rootIndex++;
            }
            try {
                FragmentManager.BackStackEntry bse = fm.getBackStackEntryAt(rootIndex);

                if (bse != null) {
                    String tName = bse.getName();
                    fm.executePendingTransactions();
                    int options = FragmentManager.POP_BACK_STACK_INCLUSIVE;


                    // Options are set to 0 when the chosen entry's exact name is the tag, so the
                    // pop keeps it. For example, with [A, B, C, D] and tag "B", a phone pops
                    // non-inclusively from B and keeps A and B, while a tablet pops C inclusively
                    // and keeps the same two.
                    if (tName.equals(tag)) {
                        options = 0;
                    }

                    fm.popBackStackImmediate(bse.getId(), options);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Runs the pending transactions before the nav record is trimmed.
        fm.executePendingTransactions();

        if(primaryNavActive){
            // Pops the record until its top has the target's tag; if no recorded fragment has that
            // tag, the stack ends empty.
            while(!primaryNav.isEmpty() && !myFrag.getTag().equals(primaryNav.peek().getTag())){
                primaryNav.pop();
            }
        }else{
            while(!secondaryNav.isEmpty() && !myFrag.getTag().equals(secondaryNav.peek().getTag())){
                secondaryNav.pop();
            }
        }



    }

    private int getIndex(String tag){

        FragmentManager fm = getSupportFragmentManager();

        // Index 0 is returned both for a match at the bottom and for no match, so callers cannot
        // tell the two apart.
        int index = 0;
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            String name = fm.getBackStackEntryAt(i).getName();
            // Compared with equalsIgnoreCase, and the first match from the bottom wins; for
            // example, entries [home, list, detail] and "LIST" give 1.
            if (name.equalsIgnoreCase(tag)) {
                index = i;
                break;
            }
        }


        return index;



    }

    public PermissionHandler getPermissionHandler() {
        return permissionHandler;
    }

}
