/*
 * A base fragment for screens hosted in a FlexibleActionBarActivity that is also cast to
 * PanesActivity for navigation. Lifecycle callbacks drive three concerns. The first times a named
 * action through UserDatabase or ShellStats: onStart, onResume and setTimedAction start it, and
 * onPause stops it. The second attaches this fragment's menu views to a flexible action bar:
 * onResume and unhiding attach, onPause and hiding detach, and the bar calls back through
 * onActionBarAttach and onActionBarDetach. The third keeps a static stack of SurfaceViews so that
 * only the newest started fragment's surface draws on top. Subclasses supply the layout through
 * the four-argument onCreateView and menu views through populateActionBarMenuItems.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements FlexibleActionBar.Listener so the bar can notify it through onActionBarAttach and
 * onActionBarDetach whenever attachActionBar or detachActionBar adds or removes this fragment.
 */
public class TimedFragment extends Fragment implements FlexibleActionBar.Listener {
	protected String timedAction;
	protected String timedId;
	protected String timedSubId;
	/**
	 * Holds at most one dialog: showProgressDialog returns early while this is non-null, and
	 * dismissProgressDialog clears it.
	 */
	protected ProgressDialog progressDialog;
	protected static Drawable background;
	protected static String backgroundPath;
	/**
	 * Set by a cast in onAttach, so a host that is not a FlexibleActionBarActivity throws
	 * ClassCastException there; many helpers below also cast it to PanesActivity.
	 */
	protected FlexibleActionBarActivity activity;
	protected boolean actionBarVisible = true;
	protected boolean quickAccessBarVisible = true;
	/**
	 * actionBar is the secondary bar for right-pane fragments on a panes tablet and the primary
	 * bar otherwise; mainActionBar is only set in that right-pane tablet case, so the back button
	 * can sit on the main bar.
	 */
	protected FlexibleActionBar actionBar, mainActionBar;
	protected View parentView;
	protected SurfaceView surfaceView = null;
	/**
	 * Stack shared by all instances; the last entry is the surface currently raised on top, and
	 * onStart pushes while onStop removes.
	 */
	protected static List<SurfaceView> surfaceViews = Collections.synchronizedList(new ArrayList<SurfaceView>());
	protected boolean useActionBar = true;
	protected boolean inSidebar = false;
	protected boolean enableBackButton = true;
	/**
	 * Defaults to true; subclasses set it to false to target the secondary bar on panes tablets
	 * and to register with the quick-access bar in onActivityCreated.
	 */
	public boolean leftPaneFragment = true;
	protected boolean useCustomBackground = true;
	/**
	 * Counts live instances: the field initializer below increments it for each construction and
	 * onDestroy decrements it.
	 */
	protected static int fragments = 0;
	/**
	 * Taken from the count at construction, so ids can repeat: create two fragments (ids 1 and 2),
	 * destroy one, and the next one also gets id 2.
	 */
	protected int fragmentId = ++fragments;
	/**
	 * Guards against double reporting, because onStart and onResume both call startTiming; only
	 * the first call reports until stopTiming clears the flag.
	 */
	protected boolean isTiming = false;
	/**
	 * Global switch; while it is false, startTiming does nothing for any instance.
	 */
	public static boolean isTimingEnabled = true;
	protected HelpManager helpManager;
	private ScreenRendererFragment.RefreshDashboardListener refreshDashboardListener;
	public String fragmentTag;
	public TimedFragment replaced;
	protected QuickAccessModule quickAccessBar;
	protected DefaultModule defaultBar;
	protected DefaultModule mainDefaultBar;
	/**
	 * Built lazily in onActionBarAttach and kept across attaches until clearMenuItems or
	 * rebuildActionBarMenuItems sets it to null.
	 */
	protected List<View> actionbarMenuItems;
	/**
	 * When set, these views are put back on the default bar in onActionBarDetach.
	 */
	List<View> originalMenuItems;
	private String actionBarTitle;
	/**
	 * When true, toggleBackButton leaves the icon's existing click action in place.
	 */
	boolean backButtonOverride = false;
	
	public static final String AB_SAVE = "Save";
	public static final String AB_FILTER = "Filter";
	public static final String AB_SEARCH = "Search";
	public static final String AB_DASH_SEARCH = "Search_";
	public static final String AB_CLOSE = "Close";
	public static final String AB_SYNC = "Sync";
	public static final String AB_DASH_SYNC = "Sync_";
	public static final String AB_VISITED = "Visited";
	public static final String AB_FAVORITE_LV = "Favorite_";
	public static final String AB_FAVORITE = "Favorite";
	public static final String AB_SETTINGS = "Settings";
	public static final String AB_DASH_SETTINGS = "Settings_";
	public static final String AB_ACTIONS = "Actions";
	public static final String AB_TWEET = "Tweet";
	public static final String AB_SEND = "Send";
	public static final String AB_ADD = "Add";
	public static final String AB_TIPSHEET = "Tip Sheet";
	public static final String AB_MESSAGE = "Message";
	

	/**
	 * Shared by all instances and replaced on each onAttach, so speakText uses the engine created
	 * for the most recently attached fragment, and onStop of any instance stops it.
	 */
	private static FMTextToSpeech textToSpeech;
	
	/**
	 * Built lazily by getDisplayImageOptions.
	 */
	private static DisplayImageOptions options;
	/**
	 * Kept so displayToast can cancel the previous message before showing a new one.
	 */
	protected static Toast toast;
	
	Drawable listPopoutMenuIcon;
	protected ListPopupWindow listPopupWindow;

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		// Resolves the bar here so it is usable before onActivityCreated; the same rule is applied
		// again there and in onResume.
		activity = (FlexibleActionBarActivity) act;
		if(!leftPaneFragment && Theming.isPanesTablet(activity))
			actionBar = activity.getFlexibleActionBarSecondary();
		else {
			actionBar = activity.getFlexibleActionBar();
		}
		
		// Creates a new engine per attach, replacing the shared static one.
		textToSpeech = new FMTextToSpeech(activity);
	}
	
	/**
	 * True when the fragment opts out of the action bar or sits in the sidebar; toggleBackButton
	 * skips such fragments.
	 */
	public boolean inMenuPane() {
		return !useActionBar || inSidebar;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		// Has no annotation but overrides the framework callback; it initializes the image loader
		// once, forces active-fragment-only menus and resolves the bar modules.
		super.onActivityCreated(savedInstanceState);

		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited())
			imageLoader.init(SyncEngine.getImageLoaderConfig(getContext()));
        
		// Forces attachActionBar to use attachLast and detachActionBar to use detachLast for every
		// fragment that passes this point.
		setUseActiveFragmentMenuOnly(true);

		if(parentView != null)
			parentView.setBackgroundColor(0xffffffff);
		
		if(!leftPaneFragment && Theming.isPanesTablet(activity))
			actionBar = activity.getFlexibleActionBarSecondary();
		else
			actionBar = activity.getFlexibleActionBar();
		
		if(actionBar != null) {
			defaultBar = (DefaultModule)actionBar.getModule("Default");
			// Read from a feature flag that defaults to true; onResume applies it to the quick bar
			// and to the home button.
			quickAccessBarVisible = SyncEngine.isFeatureEnabled(activity, "quickBarEnabled", true);
			
			// Only right-pane fragments register with the quick-access module here; onResume
			// registers any fragment whose bar has that module.
			if(!leftPaneFragment) {
				quickAccessBar = (QuickAccessModule) actionBar.getModule("QuickAccess");
			
				if(quickAccessBar != null) {
					quickAccessBar.setActiveFragment(this);
				}
			}
		}
		// On a panes tablet a right-pane fragment also needs the main bar's default module,
		// because toggleBackButton places the back icon there.
		if(!leftPaneFragment && Theming.isPanesTablet(activity)) {
			mainActionBar = activity.getFlexibleActionBar();
			if(mainActionBar != null) {
				mainDefaultBar = (DefaultModule)mainActionBar.getModule("Default");
			}
		}
		// Overflow menus use this icon, so building one before this runs leaves the icon null.
		listPopoutMenuIcon = activity.getResources().getDrawable(R.drawable.android_menu_icon_white_square);
	}
	/**
	 * Holds the result of applyBackgroundWebView, so a failed apply is retried on the next
	 * onResume.
	 */
	protected boolean customBackgroundApplied;
	protected void setupBackgroundWebView() {
		// MessageCenterFragment never gets the web-view background.
		if(!(this instanceof MessageCenterFragment)) {
			if(!customBackgroundApplied)
				customBackgroundApplied = Theming.applyBackgroundWebView(activity, parentView);
		}
	}
	protected boolean isCustomBackgroundEnabled()
	{
		return useCustomBackground;
	}
	/**
	 * Clears the flag so onResume paints the view white instead, and hides a background web view
	 * that is already applied.
	 */
	protected void disableCustomBackground()
	{
		useCustomBackground = false;
		if(customBackgroundApplied) {
			WebView webView = (WebView) parentView.findViewById(R.id.webBackground);
			if (webView != null) {
				webView.setVisibility(View.GONE);
			}
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		// helpManager is set only when the host is a RefreshDashboardListener or a
		// ShellFragmentActivity and stays null otherwise; the refresh listener is set only in the
		// first case.
		super.onCreate(savedInstanceState);
		if (activity instanceof ScreenRendererFragment.RefreshDashboardListener) {
			refreshDashboardListener = (ScreenRendererFragment.RefreshDashboardListener) activity;
			helpManager = HelpManager.getInstance(activity);
		} else if (activity instanceof ShellFragmentActivity) {
			helpManager = HelpManager.getInstance(activity);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroys the background WebView when the fragment is destroyed, then lowers the
		// live-instance count.
		if(parentView != null) {
			WebView webView = (WebView) parentView.findViewById(R.id.webBackground);
			if (webView != null) {
				webView.destroy();
			}
		}
		fragments--;
	}
	protected void dismissProgressDialog()
	{
		try{ 
			if(progressDialog != null && progressDialog.isShowing()) {
				// Dismissal is posted to the UI thread with a local copy, while the field is
				// cleared at once, so a following showProgressDialog call builds a new dialog.
				final ProgressDialog dialog = progressDialog;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
					}
				});
				progressDialog = null;
			} 
		}catch( IllegalArgumentException iae ) { 
			iae.printStackTrace();
		} 
	}
	
	/**
	 * Reuses FullScreenAdViewFragment.loadingDialog when it exists and otherwise shows an
	 * indeterminate dialog titled with the localized "Loading..."; either way the dialog is made
	 * cancelable, and the field is assigned inside the UI-thread runnable.
	 */
	protected void showProgressDialog() {
		if(progressDialog != null)
			return;
		
		if(progressDialog != null) 
			return;
		
		try{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(FullScreenAdViewFragment.loadingDialog != null){
						progressDialog = FullScreenAdViewFragment.loadingDialog;
					}else{
						progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
					}                
					progressDialog.setCancelable(true);
				}
			});
		}
		catch(WindowManager.BadTokenException badtoken){
			badtoken.printStackTrace();
		}
	}
	
	/**
	 * Starts timing at once; if timing is already running, the call only replaces the name, and
	 * stopTiming then reports the new name.
	 */
	protected void setTimedAction(String action) {
		timedAction = action;
		startTiming();
	}
	
	/**
	 * Does not restart timing, so call it before setTimedAction for the start report to carry the
	 * id.
	 */
	protected void setTimedId(String id) {
		this.timedId = id;
	}
	
	protected String getTimedAction() {
		return timedAction;
	}
	
	protected String secondaryId;
	protected void setSecondaryId(String secondaryId) {
		this.secondaryId = secondaryId;
	}

	/**
	 * Falls back to timedId: with timedId "42" and no secondary id set, this returns "42".
	 */
	public String getSecondaryId() {
		if(this.secondaryId != null)
			return this.secondaryId;
		return this.timedId;
	}

	protected void attachActionBar() {
		// Skipped when the fragment opts out, sits in the sidebar, or has no bar; the attach
		// variant follows useActiveFragmentMenuOnly and must match the one detachActionBar uses.
		if (useActionBar && !inSidebar && actionBar != null) {
			if(useActionBar) {
				if(!useActiveFragmentMenuOnly())
					actionBar.attach(this);
				else
					actionBar.attachLast(this);
			}
		}
	}
	protected void detachActionBar() {
		// Clears the title on the UI thread, then detaches with the variant matching
		// attachActionBar.
		if (useActionBar && !inSidebar) {
			if(actionBar != null && defaultBar != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						defaultBar.setTitle("");
					}
				});
			}
			if (actionBar != null) {
				if(useActionBar) {
					if(!useActiveFragmentMenuOnly())
						actionBar.detach(this);
					else
						actionBar.detachLast(this);
				}
			}
		}
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// Show and hide transactions toggle whether this fragment's menu is on the bar.
		if (hidden) {
			detachActionBar();
		} else {
			attachActionBar();
		}
	}
	@Override
	public void onStart() {
		// Timing starts before super.onStart.
		startTiming();
		super.onStart();
		
		// Same lazy initialization as onActivityCreated; the isInited check makes repeating it a
		// no-op.
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited())
			imageLoader.init(SyncEngine.getImageLoaderConfig(getContext()));
		
		// Surface stacking: the previous top is lowered; if this fragment has no surface the
		// previous one stays visible, otherwise the previous one is hidden and this surface is
		// pushed once and raised. Example: A's surface is on the stack; B without a surface starts
		// and A stays visible but lowered; C with a surface starts, A is hidden and the stack
		// becomes [A, C].
		SurfaceView prevSurfaceView = null;
		int size = surfaceViews.size();
		if(size > 0) {
			prevSurfaceView = surfaceViews.get(size-1);
			
			prevSurfaceView.setZOrderOnTop(false);
			if(surfaceView == null)
				prevSurfaceView.setVisibility(View.VISIBLE);
		}
		
		if(surfaceView != null) {
			if(prevSurfaceView != null && prevSurfaceView != surfaceView)
				prevSurfaceView.setVisibility(View.GONE);
			
			if(!surfaceViews.contains(surfaceView))
				surfaceViews.add(surfaceView);
			surfaceView.setZOrderOnTop(true);
			surfaceView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called from onStart, onResume and setTimedAction, and only reports when an action name is
	 * set, no timing is running and the global switch is on.
	 */
	protected void startTiming() {
		if (timedAction != null && !isTiming && isTimingEnabled) {
			isTiming = true;
			// When the app has an abbreviation, or the host is a ScreenRendererActivity, timing
			// goes to UserDatabase, otherwise to ShellStats, matching stopTiming.
			if(SyncEngine.abbreviation(activity) != null || activity instanceof ScreenRendererActivity)
				UserDatabase.timeAction(activity, timedAction, timedId, timedSubId);
			else
				ShellStats.timeAction(activity, timedAction, timedId, timedSubId);
		}
	}
	/**
	 * Public so the host can end timing; it reports only while timing runs and sends the stop to
	 * the same store startTiming chose.
	 */
	public void stopTiming() {
		if (timedAction != null && isTiming) {
			isTiming = false;
			if(SyncEngine.abbreviation(activity) != null || activity instanceof ScreenRendererActivity)
				UserDatabase.stopTimingAction(activity, timedAction, timedId, timedSubId);
			else {
				ShellStats.stopTimingAction(activity, timedAction, timedId, timedSubId);
			}
		}
	}
	
	@Override
	public void onPause() {
		// Timing stops and the menu is detached before super.onPause runs.
		stopTiming();
		detachActionBar();
		
		super.onPause();
	}
	
	
	@Override
	public void onResume()
	{
		// Re-resolves the bar and its modules on every resume, applies the stored quick-bar, title
		// and visibility settings, then attaches the menu.
		super.onResume();
		startTiming();
		
		if(!leftPaneFragment && Theming.isPanesTablet(activity))
			actionBar = activity.getFlexibleActionBarSecondary();
		else
			actionBar = activity.getFlexibleActionBar();
		
		if(actionBar != null) {
			defaultBar = (DefaultModule)actionBar.getModule("Default");
			
			if ((quickAccessBar == null) && (actionBar.getModule("QuickAccess") != null)) {
				quickAccessBar = (QuickAccessModule) actionBar.getModule("QuickAccess");
			}
			if(quickAccessBar != null) {
				quickAccessBar.setEnabled(quickAccessBarVisible);
				quickAccessBar.setActiveFragment(this);
			}
			// The home button is shown only when the quick-access bar is hidden.
			if(defaultBar != null)
				defaultBar.showHomeButton(!quickAccessBarVisible);
			if(actionBarTitle != null)
				defaultBar.setTitle(actionBarTitle);
			if(actionBarVisible)
				actionBar.show();
			else
				actionBar.hide();
			attachActionBar();
			// The bar is invalidated only once it has a container.
			if (actionBar.getActionBarContainer() != null) {
				actionBar.invalidate();
			}
		}
		
		attachActionBar();
		
		// parentView must already exist here, so subclasses must have called the four-argument
		// onCreateView.
		if (useCustomBackground) {
			setupBackgroundWebView();
		} else {
			parentView.setBackgroundColor(0xffffffff);
		}
	}

	/**
	 * Default behaviour pops the last fragment and ignores the flag; subclasses override it for
	 * custom back handling.
	 */
	public void onBackPressed(boolean backPressed) {
		popLastFragment();
	}
	
	/**
	 * Not a framework override because of the extra layout argument; subclasses call it from their
	 * own onCreateView. setRetainInstance(true) keeps this instance and its fields across
	 * configuration changes.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int defaultLayout) {
		setRetainInstance(true);
		parentView = inflater.inflate(defaultLayout, container, false);
		return parentView;
	}
	public String getActionBarTitle() {
		return  actionBarTitle;
	}
	
	/**
	 * Pushes the stored title to the bar again on the UI thread; updateActionBarTitle does the
	 * same.
	 */
	public void updateText() {
		if(actionBar != null && actionBarTitle != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					defaultBar.setTitle(actionBarTitle);
				}
			});
	}
	public void setActionBarTitle(final String title) {
		// The title is stored only when the bar and its default module exist; otherwise it is
		// dropped, so onResume cannot apply it later.
		if(actionBar != null && title != null && defaultBar != null) {
			actionBarTitle = title;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					defaultBar.setTitle(actionBarTitle);
				}
			});
		}
	}
	
	public void updateActionBarTitle() {
		if(actionBar != null && actionBarTitle != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					defaultBar.setTitle(actionBarTitle);
				}
			});
	}
	
	/**
	 * Unlike the title, the subtitle is not stored, so it is not applied again on resume.
	 */
	public void setActionBarSubtitle(final String title) {
		if(actionBar != null && title != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					defaultBar.setSubtitle(title);
				}
			});
	}
	/**
	 * Does nothing until some fragment has been attached and created the shared engine.
	 */
	protected static void speakText(String string) {
		if(textToSpeech != null) {
			textToSpeech.speakText(string);
		}
	}
	
	
	protected void setTimedSubId(String timedSubId) {
		this.timedSubId = timedSubId;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stops speech from the shared engine, then pops this fragment's surface and reveals the
		// new top. Example: with the stack [A, C], stopping C leaves [A] and makes A visible; A is
		// raised again only by a later onStart.
		if(textToSpeech != null)
			textToSpeech.stop();
		
		if(surfaceView != null) {
			surfaceView.setZOrderOnTop(false);
			
			TimedFragment.surfaceViews.remove(surfaceView);
			
			int size = surfaceViews.size();
			if(size > 0) {
				SurfaceView newSurfaceView = surfaceViews.get(size-1);
				newSurfaceView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Any exception from Theming is printed and reported as "not a panes tablet".
	 */
	protected boolean isPanesTablet(){
		try{
			return Theming.isPanesTablet(activity);
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Posts the pop to the UI thread; popLastFragmentSync instead runs on the caller's thread and
	 * reports through its listener.
	 */
	protected void popLastFragment() {
		activity.runOnUiThread(new Runnable() { 
			@Override
			public void run() {
				((PanesActivity) activity).popLastFragment();
			}
		});
	}
	
	protected void popLastFragmentSync(PanesActivity.PopFragmentListener listener) {
		((PanesActivity) activity).popLastFragmentSync(listener);
	}
	
	protected void popBackTo(int index) {
		((PanesActivity) activity).popBackTo(index);
	}
	
	protected void hideKeyboard() {
		((PanesActivity) activity).hideKeyboard();
	}
	
	protected void showKeyboard(EditText editText) {
		// Focus comes first so the soft keyboard targets this field; SHOW_IMPLICIT marks the
		// request as not explicitly made by the user.
		editText.requestFocus();
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * Only stored and read through the two accessors below.
	 */
	private boolean menuItems = true;
	public void setHasMenuItems(boolean hasMenuItems) {
		this.menuItems  = hasMenuItems;
	}
	public boolean hasMenuItems() {
		return menuItems;
	}
	
	/**
	 * Defaults to false, but onActivityCreated sets it to true.
	 */
	private boolean onlyActiveMenu = false;
	public void setUseActiveFragmentMenuOnly(boolean active) {
		onlyActiveMenu = active;
	}
	public boolean useActiveFragmentMenuOnly() {
		return onlyActiveMenu;
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Dismisses an open overflow popup on any configuration change.
		if(listPopupWindow != null && listPopupWindow.isShowing())
			listPopupWindow.dismiss();
	}
	
	@Override
	public void onActionBarAttach() {
		// Menu views are built once and cached; afterwards the default module is cleared (except
		// for MessageCenterFragment), the back icon is configured, the items are added and the
		// title is pushed again.
		if (actionbarMenuItems == null) {
			actionbarMenuItems = new ArrayList<View>();
			populateActionBarMenuItems(actionbarMenuItems);
		}

		if(defaultBar == null) return;
		
		if(!(this instanceof MessageCenterFragment))
			defaultBar.removeAllViews();
		
		toggleBackButton();
		setMenuItems();

		updateText();
	}

	@Override
	public void onActionBarDetach() {
		// Removes this fragment's items and restores originalMenuItems when they are set.
		if(defaultBar == null) return;
		
		defaultBar.removeViews(actionbarMenuItems);
		if(originalMenuItems != null)
			defaultBar.addViews(originalMenuItems);
	}
	
	/**
	 * Rebuilds the menu in place: it removes the current views, repopulates the list and adds the
	 * new views.
	 */
	public void updateActionBarMenu() {
		removeMenuItems();
		
		actionbarMenuItems = new ArrayList<View>();
		populateActionBarMenuItems(actionbarMenuItems);
		
		setMenuItems();
	}
	
	/**
	 * Hook with an empty default; subclasses add views here, for example ones built by
	 * getActionBarMenuItem.
	 */
	protected void populateActionBarMenuItems(List<View> menuItems) {
		
	}
	
	protected void rebuildActionBarMenuItems() {
		// Clearing the cache between detachAll and reattachAll forces onActionBarAttach to
		// repopulate; actionBar must be non-null.
		actionBar.detachAll();
		actionbarMenuItems = null;
		actionBar.reattachAll();
	}

	protected void toggleBackButton() {
		// Returns early when the fragment is not added, is a MessageCenterFragment, sits in a menu
		// pane, or has no target module.
		if(!isAdded()) return;
		if(this instanceof MessageCenterFragment)
			return;
		if (inMenuPane()) {
			return;
		}
		boolean isDashBoardFragment = isDashboardFragment();
		
		DefaultModule menuBar = defaultBar;
		
		// On a panes tablet the back button lives in the main action bar
		if(!leftPaneFragment && Theming.isPanesTablet(activity))
			menuBar = mainDefaultBar;
		
		if(menuBar == null) {
			return;
		}
		
		// On a tablet right pane the secondary bar's icon is disabled, so the back icon appears
		// only on the main bar.
		if(defaultBar != null && !leftPaneFragment && Theming.isPanesTablet(activity))
			defaultBar.setIconEnabled(false);
		
		
		
		menuBar.setIconEnabled(enableBackButton);
		
		// An active dashboard shows the message-center icon; every other case resets the icon.
		if(isDashBoardFragment && isActiveFragment()){
			((ScreenRendererFragment)this).updateMessageCenterIcon();
		}else
			menuBar.resetIcon();
		
		// On non-dashboard screens a click goes home to the dashboard when the icon is visible and
		// home is enabled, and otherwise goes back if shouldContinueBack allows it; on the
		// dashboard a click toggles the side menu.
		if (!backButtonOverride) {
			if(!isDashboardFragment()){
				final DefaultModule menuBar1 = menuBar;
				menuBar.setIconAction(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(menuBar1.isIconVisible() && menuBar1.isHomeButtonEnabled()) {
							PanesURILauncher.launchDashboard(activity, TimedFragment.this);
						}else if(shouldContinueBack()){
							onBackPressed(false);
						}
					}
				});
			} else {
				menuBar.setIconAction(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PanesActivity act = (PanesActivity)activity;
						if(act.isMenuOpen())
							act.hideMenu();
						else
							act.showMenu();
					}
				});
			}
		}
		// A non-dashboard ScreenRendererFragment whose tag contains its class name and whose
		// screen is "explore" gets a disabled icon with a no-op click, even when
		// backButtonOverride is set.
		if(!isDashboardFragment() && getTag() != null && getTag().contains("ScreenRendererFragment") && this instanceof ScreenRendererFragment){
			String screenName = ((ScreenRendererFragment) this).getScreenName();
			if(screenName == null || screenName != null && screenName.equals("explore")){
				menuBar.setIconEnabled(false);
				menuBar.setIconAction(new View.OnClickListener() {
					@Override
					public void onClick(View v) {}});
			}
			
		}
	}
	
	/**
	 * Hook with an empty default.
	 */
	public void addMenuItems(Menu menu) {}
	/***
	 * use this method to define the rules for whether or not to allow the backButton to be hit
	 * @return true if allow the button to function, false if it shouldn't function
	 */
	protected boolean shouldContinueBack() {
		return true;
	}
	
	protected void setMenuItems() {
		// defaultBar must be non-null when the list has items; onActionBarAttach checks this
		// before calling.
		if(actionbarMenuItems != null && actionbarMenuItems.size()>0) {
			defaultBar.addViews(actionbarMenuItems);
		}
	}
	
	protected void removeMenuItems() {
		if(actionbarMenuItems != null && actionbarMenuItems.size() > 0) {
			defaultBar.removeViews(actionbarMenuItems);
		}
	}
	
	public void clearMenuItems() {
		// Forces the next onActionBarAttach to repopulate the menu.
		actionbarMenuItems = null;
	}
	
	/**
	 * Only changed by subclasses through the setter and reset methods below.
	 */
	private boolean initializationComplete = false; 
	protected boolean isInitializationComplete() {
		return initializationComplete;
	}
	protected void initializationComplete() {
		initializationComplete = true;
	}
	protected void resetInitialization() {
		initializationComplete = false;
	}
	
	/**
	 * This method is a convenience wrapper around view.findViewById. This
	 * allows consumers to use findViewById without having to obtain a parent.
	 * 
	 * @param viewId
	 *            The id of the requested view.
	 * @return The desired view.
	 */
	protected View findViewById(int viewId) {
		// Valid only after onCreateView has set parentView.
		return parentView.findViewById(viewId);
	}
	
	protected Drawable getActionBarDrawable(int drawableId){
		return Theming.getActionBarDrawable(activity, drawableId);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Launches from the activity, so the result is delivered to the activity's
		// onActivityResult rather than to this fragment's.
		disableSplashScreen();
		activity.startActivityForResult(intent, requestCode);
	}
	
	protected int getCurrentIndex() {
		return ((PanesActivity) activity).getCurrentIndex();
	}
	
	protected int getNumPanes() {
		return ((PanesActivity) activity).getNumPanes();
	}
	
	public boolean isActiveFragment(String tag) {
		// tag must be non-null.
		return tag.equals(((PanesActivity) activity).getActiveFragmentTag());
	}
	
	public boolean isActiveFragment() {
		// Also counts as active whenever the placeholder fragment is active; fragmentTag must be
		// set.
		return fragmentTag.equals(getActiveFragmentTag()) || "PlaceHolderFragment".equals(getActiveFragmentTag());
	}
	
	public String getActiveFragmentTag() {
		return ((PanesActivity)activity).getActiveFragmentTag();
	}
	
	protected void addFragment(Fragment activeFragment, Fragment fragment) {
		// Ignored unless the host is a FragmentLauncher; the call itself goes through the
		// PanesActivity cast.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(activeFragment, fragment);
		}
	}
	
	protected void addFragment(Fragment fragment) {
		addFragment(this, fragment);
	}

	protected void openInMenu(Activity activity, Fragment fragment) {
		// Checks the activity passed in, not the field.
		if (activity != null && activity instanceof FragmentLauncher) {
			PanesURILauncher.openInMenu(activity, fragment);
		}
	}
	
	private boolean isDashboardFragment() {
		boolean isDashBoardFragment = false;
		// True only for a ScreenRendererFragment whose screen name is null or "dashboard".
		if(this instanceof ScreenRendererFragment){
			String screenName = ((ScreenRendererFragment)this).getScreenName();
			isDashBoardFragment = screenName == null || screenName.equals("dashboard") ? true : false;
		}
		return isDashBoardFragment;
	}
	
	
	protected ImageView getBaseOverflowMenu(ImageView overflowMenu, String[] list, final AdapterView.OnItemClickListener handleClick) {

		// The 24 by 24 size is in pixels. The popup is stored in listPopupWindow, replacing any
		// earlier one; the anchor click shows it, and an item click dismisses it before forwarding
		// to the caller's listener.
		overflowMenu.setLayoutParams(new LinearLayout.LayoutParams(24, 24));


		listPopupWindow = new ListPopupWindow(activity);
		listPopupWindow.setAdapter(new OverflowAdapter(activity, R.layout.popout_menu_row, list, this));

		overflowMenu.setTag("Overflow");
		overflowMenu.setImageDrawable(listPopoutMenuIcon);
		listPopupWindow.setAnchorView(overflowMenu);

		int w = activity.getResources().getDimensionPixelSize(R.dimen.overflow_width);

		listPopupWindow.setWidth(w);
		listPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		listPopupWindow.setModal(true);
		listPopupWindow.setVerticalOffset(20);

		overflowMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listPopupWindow.show();
			}
		});
		// Final local so the item listener dismisses the popup it belongs to, even after a later
		// call replaces the field.
		final ListPopupWindow copy = listPopupWindow;
		listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
				copy.dismiss();
				handleClick.onItemClick(parent, view, position, id);
			}
		});
		return overflowMenu;
	}
	// takes an adapter instead of a string array
	protected ImageView getOverflowMenu(ImageView overflowMenu, ArrayAdapter adapter, final AdapterView.OnItemClickListener handleClick) {

		overflowMenu.setLayoutParams(new LinearLayout.LayoutParams(24, 24));


		// Same setup as getBaseOverflowMenu, but with the caller's adapter instead of an
		// OverflowAdapter.
		listPopupWindow = new ListPopupWindow(activity);
		listPopupWindow.setAdapter(adapter);

		overflowMenu.setTag("Overflow");
		overflowMenu.setImageDrawable(listPopoutMenuIcon);
		listPopupWindow.setAnchorView(overflowMenu);

		int w = activity.getResources().getDimensionPixelSize(R.dimen.overflow_width);

		listPopupWindow.setWidth(w);
		listPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		listPopupWindow.setModal(true);
		listPopupWindow.setVerticalOffset(20);

		overflowMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listPopupWindow.show();
			}
		});
		final ListPopupWindow copy = listPopupWindow;
		listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
				copy.dismiss();
				handleClick.onItemClick(parent, view, position, id);
			}
		});
		return overflowMenu;
	}
	
	/**
	 * Row adapter for string overflow menus; the row layout must contain tvTitle and the checkbox
	 * id, and FavoritesListFragment customizes each row's image.
	 */
	public static class OverflowAdapter extends ArrayAdapter<String> {

		private Context ctx;
		private int resource;
		private String[] objects;
		private TimedFragment fragment;

		public OverflowAdapter(Context ctx, int resource, String[] objects, TimedFragment fragment) {
			super(ctx, resource, objects);

			this.ctx = ctx;
			this.resource = resource;
			this.objects = objects;
			this.fragment = fragment;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {		
			// Get the data item for this position
			String title = objects[position];

			// Check if an existing view is being reused, otherwise inflate the view
			ListViewHolder h;
			// Inflates a row only when none is recycled and caches its views in a holder on the
			// tag, so reused rows skip findViewById.
			if (convertView == null) {
				convertView = (RelativeLayout) LayoutInflater.from(ctx).inflate(resource, parent, false);


				h = new ListViewHolder();
				h.listTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				h.listImage = (ImageView) convertView.findViewById(androidx.appcompat.R.id.checkbox);

				convertView.setTag(h);
			} else {
				h = (ListViewHolder) convertView.getTag();
			}



			h.listTitle.setText(title);

			// Any fragment other than FavoritesListFragment, or none, gets an INVISIBLE image,
			// which still keeps its space in the row.
			if(fragment != null){
				if(fragment instanceof FavoritesListFragment){
					((FavoritesListFragment)fragment).updateFavoritesOverflowMenuUI(position, h);
				}else{
					h.listImage.setVisibility(View.INVISIBLE);
				}
			}else{
				h.listImage.setVisibility(View.INVISIBLE);
			}

			// Return the completed view to render on screen

			return convertView;
		}

	}
	public static DisplayImageOptions getDisplayImageOptions() {
		// Builds the options on first use and reuses them afterwards.
		if (options == null) {
			createDisplayImageOptions();
		}
		return options;
	}
	public static void createDisplayImageOptions() {
		// No memory cache but a disk cache, exact scaling, and RGB_565 at 2 bytes per pixel
		// instead of 4 for ARGB_8888; new Handler() binds to the calling thread's Looper, so the
		// first call must run on a thread that has one.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheOnDisc(true)
				.considerExifParams(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.handler(new Handler())
				.build();
	}
	
	protected Fragment getCurrentFragment() {
		// In the sidebar this returns the activity's active fragment instead of this one.
		if(inSidebar)
			return ((PanesActivity) activity).getActiveFragment();
		return this;
	}

	public void disableSplashScreen() {
		((PanesActivity) activity).disableSplashScreen();
	}
	
	protected void enableSplashScreen() {
		((PanesActivity) activity).enableSplashScreen();
	}

	/**
	 * Overrides the fragment method to turn off the splash screen and launch from the activity.
	 */
	public void startActivity(Intent intent) {
		disableSplashScreen();
		activity.startActivity(intent);
	}
	
	
	protected void hideActionBar() {
		// The flag is kept so onResume hides the bar again.
		actionBarVisible = false;
		if (actionBar != null) {
			actionBar.hide();
		}
	}
	
	protected void hideQuickAccessBar() {
		// The flag also makes onResume show the home button.
		quickAccessBarVisible = false;
		if(quickAccessBar != null)
			quickAccessBar.setEnabled(false);
	}
	
	protected void showQuickAccessBar() {
		quickAccessBarVisible = true;
		if(quickAccessBar != null)
			quickAccessBar.setEnabled(true);
	}
	public ImageView getActionBarMenuItem(int iconRes, View.OnClickListener listener) {
		// 24 by 24 pixels, with FIT_XY stretching the icon to fill that size.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(24, 24);
		ImageView menuItem = new ImageView(activity);
		menuItem.setClickable(true);
		menuItem.setImageResource(iconRes);
		menuItem.setScaleType(ImageView.ScaleType.FIT_XY);
		menuItem.setOnClickListener(listener);
		menuItem.setLayoutParams(layoutParams);
		return menuItem;
	}
	public void updateIcon() {
		if(this instanceof MessageCenterFragment)
			return;
		// Same icon choice as toggleBackButton, but applied only to defaultBar.
		if(defaultBar != null) {
			if(isDashboardFragment() && isActiveFragment()) {
				if(this instanceof ScreenRendererFragment)
					((ScreenRendererFragment)this).updateMessageCenterIcon();
			}else{
				defaultBar.resetIcon();
			}
		}
	}
	
	public static void displayToast(Context context, String message, int duration){
		// Cancels the shared toast, then makes a new one unless the previous toast's view is still
		// reported as shown.
		if(toast != null)
			toast.cancel();
		if (toast == null || toast.getView() == null || !toast.getView().isShown()){
			toast = Toast.makeText(context, message, duration);
			toast.show();
		}
	}
	public static void displayToast(Context context, String message) {
		displayToast(context, message, Toast.LENGTH_LONG);
	}
	
	public void requestPermissions(String purpose, String requestedPermissions[], PermissionHandler.PermissionCallback callback) {
		// Delegates to the PanesActivity permission handler; with any other host the request is
		// dropped and the callback is never called.
		if(activity instanceof PanesActivity)
			((PanesActivity)activity).getPermissionHandler().requestPermission(purpose, requestedPermissions, callback);
	}

	public void requestPermissions(String purpose, String requestedPermissions[], PermissionHandler.PermissionCallback callback, boolean immediate) {
		if(activity instanceof PanesActivity)
			((PanesActivity)activity).getPermissionHandler().requestPermission(purpose, requestedPermissions, callback, immediate);
	}

	/**
	 * Returns false when the host is not a PanesActivity; otherwise it uses the static
	 * PermissionHandler check, as do the two methods below.
	 */
	public boolean hasPermission(String permission) {
		if(activity instanceof PanesActivity) {
			((PanesActivity)activity).getPermissionHandler();
			return PermissionHandler.hasPermission(activity, permission);
		} else
			return false;
	}
	
	public boolean hasAnyPermission(String[] permissions) {
		if(activity instanceof PanesActivity) {
			((PanesActivity)activity).getPermissionHandler();
			return PermissionHandler.hasAnyPermission(activity, permissions);
		} else
			return false;
	}
	
	public boolean hasAllPermissions(String[] permissions) {
		if(activity instanceof PanesActivity) {
			((PanesActivity)activity).getPermissionHandler();
			return PermissionHandler.hasAllPermissions(activity, permissions);
		} else
			return false;
	}
}
