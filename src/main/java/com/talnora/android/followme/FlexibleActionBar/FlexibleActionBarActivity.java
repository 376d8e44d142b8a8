/*
 * Wraps every subclass screen in a template layout that holds a flexible action bar, a control
 * bar, a status strip and, on pane tablets, a second action bar. onCreate picks the template,
 * finds its containers and builds or re-targets the bars. The overridden setContentView then
 * inflates subclass layouts into the content area, so it must run after super.onCreate. All
 * instances share one image loader, kept alive by a static count of live instances.
 * checkForcedShow and forceAfterDaysSinceOpen weigh shell settings and the stored last-open date
 * to decide whether to switch shows or return to the launch screen.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talnora.android.followme.Conveniences.ShowManagement;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.FMShow;
import com.talnora.android.followme.LaunchScreen;
import com.talnora.android.followme.ShellStats;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class FlexibleActionBarActivity extends FragmentActivity implements FlexibleActionBar.Listener {

    protected FlexibleActionBar actionBar;
    protected RelativeLayout actionBarContentView;
    protected RelativeLayout activityContentView;
    protected RelativeLayout controlBar;
    private TextView screenStatus;

    /**
     * Stays null unless the device is a pane tablet and the chosen template contains the secondary
     * container.
     */
    protected FlexibleActionBar secondaryActionBar; // multi-pane
    protected RelativeLayout secondaryActionBarContentView; // multi-pane

    /**
     * Read only in onCreate, so a subclass must set it before super.onCreate runs, for example in
     * a field initializer. When it is false, a pane tablet gets the single-pane template.
     */
    protected boolean tabletModeEnabled = true; // pass in false for single-pane version of tablet screen

    /**
     * Static, so it is shared by every instance of this class and its subclasses. It is raised in
     * onCreate and lowered in onDestroy, so it counts instances between those two calls.
     */
    private static int liveActivityCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        liveActivityCount++;

        ImageLoader imageLoader = ImageLoader.getInstance();

        // Another instance's onDestroy may have destroyed the loader, so it is initialised again
        // here whenever it is not ready.
        if (!imageLoader.isInited()) {
            imageLoader.init(SyncEngine.getImageLoaderConfig(this));
        }

        // Both conditions must hold for the multipane template. A pane tablet with
        // tabletModeEnabled false gets the plain template, where the secondary container lookup
        // below returns null.
        if (Theming.isPanesTablet(this) && tabletModeEnabled) {
            super.setContentView(R.layout.flexible_actionbar_multipane_template);
        } else {
            super.setContentView(R.layout.flexible_actionbar_template);
        }
        // Must be found before applyStatusBarStyle, which colours this view.
        screenStatus = (TextView) findViewById(R.id.screen_status);
        applyStatusBarStyle();
        actionBarContentView = (RelativeLayout) findViewById(R.id.action_bar_content);
        activityContentView = (RelativeLayout) findViewById(R.id.activity_content);
        secondaryActionBarContentView = (RelativeLayout) findViewById(R.id.secondary_action_bar_content);
        controlBar = (RelativeLayout) findViewById(R.id.control_bar);

        // The bar may already exist if a subclass called getFlexibleActionBar before
        // super.onCreate. In that case it is kept and only pointed at the freshly inflated
        // containers.
        if (actionBar == null) {
            actionBar = new FlexibleActionBar(this, actionBarContentView, controlBar);
        } else {
            actionBar.setActionBarContainer(actionBarContentView);
            actionBar.setControlBarContainer(controlBar);
        }

        // The null check covers a pane tablet that is using the single-pane template, which has no
        // secondary container.
        if (Theming.isPanesTablet(this) && secondaryActionBarContentView != null) {
            if (secondaryActionBar == null) {
                // No control bar container is passed, so the secondary bar has no control bar of
                // its own.
                secondaryActionBar = new FlexibleActionBar(this, secondaryActionBarContentView, null);
            } else {
                secondaryActionBar.setActionBarContainer(secondaryActionBarContentView);
            }
        }
    }

    /**
     * Like the two methods below, this needs onCreate to have run first, because screenStatus is
     * null until then.
     */
    public void setScreenStatusMessage(String message){
        screenStatus.setText(message);
    }

    public void setScreenStatusHeight(float height){
        // The height is taken in points and converted to pixels for this activity's display.
        screenStatus.setHeight(Graphics.iOSPtToPx(this, height));
    }

    public void toggleScreenStatus(boolean visible){
        screenStatus.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setClickable(boolean clickable) {
    	actionBar.setClickable(clickable);
    }

    /**
     * Returns 0 when there is no bar or the bar is hidden. Before the first layout pass getHeight
     * also reports 0, so callers in onCreate get 0 as well.
     */
    public int getActionBarHeight() {
        if (actionBar != null && actionBarContentView != null && actionBarContentView.getVisibility() == View.VISIBLE) {
            return actionBarContentView.getHeight();
        }
        return 0;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Repeats the check from onCreate because a sibling activity's onDestroy can tear the
        // loader down while this one is stopped.
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(SyncEngine.getImageLoaderConfig(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the bar on every return to the foreground, so changes made while the activity
        // was paused show up.
        actionBar.invalidate();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Assumes onCreate ran, since actionBar is used without a null check.
        actionBar.destroy();
        // Destroys the process-wide loader only once no other instance of this activity is alive;
        // a later activity re-inits it in onCreate or onStart.
        liveActivityCount--;
        ImageLoader imageLoader = ImageLoader.getInstance();
        // With two live instances, the first onDestroy drops the count to 1 and keeps the loader.
        // The second drops it to 0 and destroys it. Any failure during destroy is logged and not
        // rethrown.
        if (liveActivityCount <= 0 && imageLoader.isInited()) {
            try {
                imageLoader.destroy();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResID, activityContentView, true);
    }

    /**
     * Lazily builds the bar on first use; the containers are still null if this runs before
     * onCreate.
     */
    public FlexibleActionBar getFlexibleActionBar() {
        if (actionBar == null) {
            actionBar = new FlexibleActionBar(this, actionBarContentView, controlBar);
        }
        return actionBar;
    }

    /**
     * Returns null on phones, or on tablets whose template has no secondary container.
     */
    public FlexibleActionBar getFlexibleActionBarSecondary() {
        if (secondaryActionBar == null && Theming.isPanesTablet(this) && secondaryActionBarContentView != null) {
            secondaryActionBar = new FlexibleActionBar(this, secondaryActionBarContentView, null);
        }
        return secondaryActionBar;
    }

    /**
     * Empty hooks for the bar's listener interface; subclasses override them when they need to
     * react.
     */
    @Override
    public void onActionBarAttach() {
    }

    @Override
    public void onActionBarDetach() {
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed value, so a bad theme
     * variable fails here. A missing variable or map falls back to a fixed background and black
     * text.
     */
    protected void applyStatusBarStyle() {
    	Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(this);
		if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
    		this.screenStatus.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
    	} else {
    		this.screenStatus.setBackgroundColor(Color.parseColor("#" + "006BBD"));
    	}
    	if (themeVariables != null && themeVariables.containsKey("nav-bar-text-fg")) {
    		this.screenStatus.setTextColor(Color.parseColor(themeVariables.get("nav-bar-text-fg").value));
    	} else {
    		this.screenStatus.setTextColor(Color.parseColor("#" + "000000"));
    	}        
    }
    
	/**
	 * Answers only whether the shell has gone unopened for at least the configured number of days.
	 * Unlike checkForcedShow, it leaves the stored last-open date unchanged.
	 */
	protected boolean forceAfterDaysSinceOpen() {
		Date lastOpenDate = ShellUtils.getLastOpenedDate(this);
		if (lastOpenDate == null) {
			// A null date means the shell has never been opened, which never counts as overdue.
			return false;
		}
		JSONObject shellData = ShellUtils.getShellData(this);
		if (shellData == null) {
			// Shell data is not cached yet, so a background refresh starts and the answer is false
			// for this call.
			ShellUtils.asyncUpdateShellData(this);
			return false;
		}
		JSONObject shellSettingsObject = shellData.optJSONObject("settings");
		if (shellSettingsObject != null) {
			// Defaults to 14 when the key is absent; for example, a last open 15 days ago gives 15
			// >= 14 and returns true. Any value below 1 turns the rule off.
			int daysForShowForcedActivation = shellSettingsObject.optInt("forceAfterDaysSinceOpen", 14);
			if (daysForShowForcedActivation < 1) {
				return false;
			}
			Date nowDate = new Date();
			int daysBetweenNowAndShellLastOpen = Temporal.getDaysBetween(lastOpenDate, nowDate);
			if (lastOpenDate != null && daysBetweenNowAndShellLastOpen >= daysForShowForcedActivation) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when it has opened another show, sent the user to the launch screen, or found
	 * the current show is already the right one. It returns false when nothing applies or data is
	 * missing. It also records the current time as the new last-open date.
	 */
	protected boolean checkForcedShow() {
		// The previous date is read before it is overwritten, because every day count below must
		// measure from the prior open and not from now.
		Date lastOpenDate = ShellUtils.getLastOpenedDate(this);
		ShellUtils.setLastOpenedDate(this);
		
		// Without a slug there is nothing to force, so the method returns before touching shell
		// data.
		if (SyncEngine.slug(this) == null || SyncEngine.slug(this).length() < 1) {
			return false;
		}
		JSONObject shellData = ShellUtils.getShellData(this);
		if (shellData == null) {
			// Starts a background refresh of missing shell data; the check runs again on a later
			// launch.
			ShellUtils.asyncUpdateShellData(this);
			return false;
		}
		JSONObject shellSettingsObject = shellData.optJSONObject("settings");
		if (shellSettingsObject != null) {
			int daysForShowForcedActivation = shellSettingsObject.optInt("forceAfterDaysSinceOpen", 14);
			if (daysForShowForcedActivation < 1) {
				return false;
			}
			Date nowDate = new Date();
			int daysBetweenNowAndShellLastOpen = Temporal.getDaysBetween(lastOpenDate, nowDate);

			// Becomes true only when a previous open exists and that open is at least the
			// configured number of days old.
			boolean shellExceedsForcedActivateDays = false;


            if (lastOpenDate != null && daysBetweenNowAndShellLastOpen >= daysForShowForcedActivation) {
				shellExceedsForcedActivateDays = true;
			}

			ShellUtils.setLastOpenedDate(this);
            // Uses a null fallback so a missing forcedShowCode is told apart from a present one by
            // the null checks below.
            String forcedShowAbbreviation = shellSettingsObject.optString("forcedShowCode", null);
			
			SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
			// A one-shot flag: it is removed as soon as it is seen, so only the next check is
			// skipped.
			if (prefs.getBoolean("skipForcedShowCheck", false)) {
				prefs.edit().remove("skipForcedShowCheck").apply();
				return false;
			}
			
	        // A null previous date means this is the very first launch, and only a bundled forced
	        // show can be opened.
	        if (lastOpenDate == null) {
	        	// at shell launch
	            if (forcedShowAbbreviation != null && forcedShowAbbreviation.length() > 0 && ShowManagement.hasBundledShow(this, forcedShowAbbreviation)) {
					FMShow forcedShow = ShowManagement.getBundledShow(this, forcedShowAbbreviation);
					// The show opens only if it is both out of preview and unlocked; otherwise the
					// method falls through to return false.
					if (forcedShow.isOutOfPreview(this) && forcedShow.isUnlocked(this)) {
						ShellStats.logAction(this, "(Force) Opened Forced Show - Initial Launch", forcedShowAbbreviation);
						ShowManagement.forceShowOpen(this, forcedShow);
                        return true;
					}
				}
	        } else {
	        	// at any other time while app loads locally
	        	String abbreviationForCurrentShow = SyncEngine.abbreviation(this);
	        	if (abbreviationForCurrentShow != null && abbreviationForCurrentShow.length() > 0) {
	        		// Hyphens become underscores so the current abbreviation matches the keys used
	        		// for show lookup and comparison below.
	        		abbreviationForCurrentShow = abbreviationForCurrentShow.replace("-", "_");
					Date showEndDate = null;
					long showEndDateInMillis;
					FMShow showObject = ShellUtils.getShow(this, abbreviationForCurrentShow);
					
					// The end date comes from the stored show when available, otherwise from the
					// sync engine. With neither, no day count can be made, so it returns false.
					if (showObject != null) {
						showEndDate = showObject.endDate.getTime();
						showEndDateInMillis = showObject.endDate.getTimeInMillis();
					} else {
						showEndDate = SyncEngine.getShowEndDate(this);
                        if (showEndDate == null) {
                            return false;
                        }
						showEndDateInMillis = showEndDate.getTime();
					}
					
					// Defaults to 7. For example, a show that ended 9 days ago gives 9 >= 7 and
					// counts as expired.
					long daysForShowForcedAfterEnd = shellSettingsObject.optInt("forceAfterDaysSinceShowEnded", 7);
					int daysBetweenNowAndShowEnd = Temporal.getDaysBetween(showEndDate, nowDate);
					boolean showExceedsForcedActivateDaysAfterEnd = daysBetweenNowAndShowEnd >= daysForShowForcedAfterEnd;
                    // Nothing is forced unless the shell has also been unopened long enough.
                    if (shellExceedsForcedActivateDays) {
                        if (showExceedsForcedActivateDaysAfterEnd) {
                            if (forcedShowAbbreviation != null && forcedShowAbbreviation.length() > 0) {
                                FMShow forcedShow = ShellUtils.getShow(this, forcedShowAbbreviation);
                                if (forcedShow != null) {
                                    JSONObject showData = ShellUtils.getShowJson(this, forcedShow.abbreviation);
                                    if (FMShow.isOutOfPreview(this, showData) && FMShow.isUnlocked(this, showData)) {
                                        // If the forced show is already current, nothing is
                                        // reopened, but true is still returned so the caller
                                        // treats the check as handled.
                                        if (!forcedShowAbbreviation.equals(abbreviationForCurrentShow)) {
                                            forceOpen(forcedShow, "(Force) Opened Force Show From Show", abbreviationForCurrentShow);
                                        }
                                        return true;
                                    }
                                }
                            }
                            // Fallback order once the configured forced show is unusable: the next
                            // bundled show, then the next forced show, and finally a return to the
                            // launch screen.
                            FMShow bundledShowToLaunch = ShellUtils.getNextBundledShow(this);
                            if (bundledShowToLaunch != null) {
                                if (!bundledShowToLaunch.abbreviation.equals(abbreviationForCurrentShow)) {
                                    forceOpen(bundledShowToLaunch, "(Force) Opened Bundled Show From Show", abbreviationForCurrentShow);
                                }
                                return true;
                            } else {
                                FMShow nextForcedShowToLaunch = ShellUtils.getNextForcedShow(this);
                                if (nextForcedShowToLaunch != null) {
                                    JSONObject showData = ShellUtils.getShowJson(this, nextForcedShowToLaunch.abbreviation);
                                    if (FMShow.isOutOfPreview(this, showData) && FMShow.isUnlocked(this, showData)) {
                                        if (!abbreviationForCurrentShow.equals(nextForcedShowToLaunch.abbreviation)) {
                                            forceOpen(nextForcedShowToLaunch, "(Force) Opened Featured/Upcoming Show From Show", abbreviationForCurrentShow);
                                        }
                                        return true;
                                    }
                                }

                                // went past the end, back to shell
                                SharedPreferences forcedShowData = ShellUtils.getShellSharedPreferences(this, "forcedShowData", Context.MODE_PRIVATE);
                                // Records that the shell was entered by force, for whatever reads
                                // this preference later.
                                forcedShowData.edit().putBoolean("forcedToShell", true).apply();
                                ShellStats.logAction(this, "(Force) Back to Shell From Show", abbreviationForCurrentShow, null);
                                ShowManagement.deactivateShow(this);
                                FMDatabase.getDatabase(this);

                                Intent shellLaunch = new Intent(this, LaunchScreen.class);
                                // NEW_TASK with CLEAR_TASK empties the back stack, so the user
                                // cannot go back into the deactivated show.
                                shellLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                shellLaunch.putExtra("shellRefresh", true);
                                startActivity(shellLaunch);
                                return true;
                            }
                        } else if (showEndDateInMillis > nowDate.getTime()) {
                            // show hasn't ended yet, check a forced or bundled show
                            if (forcedShowAbbreviation != null && forcedShowAbbreviation.length() > 0) {
                                if (!forcedShowAbbreviation.equals(abbreviationForCurrentShow)) {
                                    FMShow forcedShow = ShellUtils.getShow(this, forcedShowAbbreviation);
                                    if (forcedShow != null) {
                                        JSONObject showData = ShellUtils.getShowJson(this, forcedShow.abbreviation);
                                        if (FMShow.isOutOfPreview(this, showData) && FMShow.isUnlocked(this, showData)) {
                                            if (!forcedShowAbbreviation.equals(abbreviationForCurrentShow)) {
                                                forceOpen(forcedShow, "(Force) Opened Force Show From Show", abbreviationForCurrentShow);
                                            }
                                            return true;
                                        }
                                    }
                                }
                            }
                            // check for next scheduled to launch
                            FMShow bundledShowToLaunch = ShellUtils.getNextBundledShow(this);
                            // Unlike the expired branch, this returns true only when the next
                            // bundled show differs from the current one.
                            if (bundledShowToLaunch != null && !abbreviationForCurrentShow.equals(bundledShowToLaunch.abbreviation)) {
                                forceOpen(bundledShowToLaunch, "(Force) Opened Bundled Show From Show", abbreviationForCurrentShow);
                                return true;
                            }
                        }
                    }
	        	} else if (shellExceedsForcedActivateDays) {
                    // no show is active, shell was not opened for too long
                    if (forcedShowAbbreviation != null && forcedShowAbbreviation.length() > 0) {
                        FMShow forcedShow = ShellUtils.getShow(this, forcedShowAbbreviation);
                        if (forcedShow != null) {
                            JSONObject showData = ShellUtils.getShowJson(this, forcedShow.abbreviation);
                            boolean outOfPreview = FMShow.isOutOfPreview(this, showData);
                            if (FMShow.isUnlocked(this, showData) & outOfPreview) {
                                ShellStats.logAction(this, "(Force) Opened Force Show From Shell", forcedShow.abbreviation);
                                ShowManagement.forceShowOpen(this, forcedShow);
                                return true;
                            }
                        }
                    }
                    // coming from shell home, launch show, if exists
                    FMShow bundledShowToLaunch = ShellUtils.getNextBundledShow(this);
                    if (bundledShowToLaunch != null) {
                        ShellStats.logAction(this, "(Force) Opened Bundled Show From Shell", bundledShowToLaunch.abbreviation);
                        ShowManagement.forceShowOpen(this, bundledShowToLaunch);
                        return true;
                    } else {
                        FMShow nextForcedShowToLaunch = ShellUtils.getNextForcedShow(this);
                        if (nextForcedShowToLaunch != null) {
                            JSONObject showData = ShellUtils.getShowJson(this, nextForcedShowToLaunch.abbreviation);
                            if (FMShow.isOutOfPreview(this, showData) && FMShow.isUnlocked(this, showData)) {
                                ShellStats.logAction(this, "(Force) Opened Featured/Upcoming Show From Shell", nextForcedShowToLaunch.abbreviation);
                                ShowManagement.forceShowOpen(this, nextForcedShowToLaunch);
                                return true;
                            }
                        }
                    }
                }
			}
		}
		// Also reached when settings are missing or no rule matched.
		return false;
	}

	/**
	 * A null show is ignored. Otherwise the order is: log the switch, clear scheduled
	 * notifications, deactivate the current show, then open the new one.
	 */
	protected void forceOpen(FMShow show, String logAction, String fromShow) {
		if (show == null) {
			return;
		}
		ShellStats.logAction(this, logAction, show.abbreviation, fromShow);
		UserDatabase.removeScheduledNotifications(this);
		ShowManagement.deactivateShow(this);
		ShowManagement.forceShowOpen(this, show);
	}

}
