/*
 * Builds and manages the default action bar module: a leading icon, a title with an optional
 * subtitle, a menu of views, and extra views added to the icon's parent row. Each setter stores
 * its value in a field and pushes it to the matching view only when that view exists. createViews
 * runs from onAttach and reads every field back, so calls made before attach still take effect.
 * invalidateMenu rebuilds the menu from menuItems and then reapplies the synced theme, which
 * styleDefaultBar spreads over menu items, right-side items and the icon.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.PDFViewer;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DefaultModule extends ActionBarModule{
	public static final String NAME = "Default";

	/**
	 * Drawable resource ids that resetIcon chooses between: the back chevron when the home button
	 * is off, the home image when it is on. init also loads the back chevron as the starting icon.
	 */
	public static final int BACK_BUTTON_DEFAULT = R.drawable.icon_back_chevron_2x;
	public static final int     HOME_BUTTON_DEFAULT = R.drawable.home_white;
	
	protected static final int LAYOUT = R.layout.default_actionbar_module;
	/**
	 * Sizes are in dp, and init converts them to pixels with the display density. At density 3 the
	 * icon size 28 becomes 84 px and the back button size 20 becomes 60 px.
	 */
	public static final int DEFAULT_ICON_SIZE = 28;
	public static final int DEFAULT_BACK_BUTTON_SIZE = 20;
	protected Drawable iconDrawable;
	protected String titleText;
	protected String subtitleText;
	protected List<View> menuItems;
	protected List<View> rightMenuItems;
	protected int iconSize;
	protected int backButtonIconSize;
	protected int backgroundColor;
	protected int titleColor;
	/**
	 * Static, so one value is shared by every instance. setMaxWidth writes it and getMaxWidth
	 * reads it back, while createViews sets the text widths without touching it.
	 */
	private static int mMaxWidth;
	/**
	 * Row around the icon; setIconAction gives it the click listener, and it holds the views added
	 * with addViewToRight.
	 */
	LinearLayout iconParent;
	protected ImageView icon;
	protected LinearLayout menu;
	protected TextView title;
	protected TextView subtitle;
	protected boolean iconVisible;
	protected boolean iconAsUp;
	protected boolean iconClickEnabled;
	protected View.OnClickListener iconAction;
	/**
	 * Null means no tint. When it is set, styleDefaultBar applies it to the icon view last, after
	 * theming.
	 */
	protected Integer iconTint = null;
    /**
     * Serves as iconAction until another listener is set. Clearing iconClickEnabled first means
     * later setIconAction calls only store their listener and no longer bind it to the icon.
     * Without the home button it navigates up to a plain ACTION_MAIN intent, or to the declared
     * parent activity when iconAsUp is set; with the home button it opens the dashboard for the
     * current fragment.
     */
    protected View.OnClickListener defaultOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            iconClickEnabled = false;
            if(!homeButtonEnabled) {
                Intent upIntent = new Intent(Intent.ACTION_MAIN);
                if(iconAsUp) {
                    upIntent = NavUtils.getParentActivityIntent(activity);
                }
                NavUtils.navigateUpTo(activity, upIntent);
            } else {
                PanesURILauncher.launchDashboard(activity, fragment);
            }
        }
    };

    private boolean homeButtonEnabled = false;
	private Activity activity;
	Fragment fragment;

	public DefaultModule(Activity activity) {
		super(activity, NAME, LAYOUT);
		this.activity = activity;
		init();
	}
	/**
	 * This constructor leaves activity null, so isPdfViewer returns false and calls that take
	 * activity, such as the dp conversions and the default click listener, are passed null.
	 */
	public DefaultModule(Context context, int parentId) {
		super(context, NAME, LAYOUT, parentId);
		init();
	}

	@Override
	public void onAttach(Activity context, ViewGroup container) {
		super.onAttach(context, container);
		createViews();
	}
	
	/**
	 * A null map leaves everything as it is. The title color comes from the nav-bar-text-fg entry
	 * through Color.parseColor, which throws on a string it cannot parse.
	 */
	public void styleDefaultBar(Map<String, ThemeVariable> themeVariables) {	
		if ( themeVariables == null ) {
			return;
		}
		
		if ( themeVariables.containsKey("nav-bar-text-fg")) {
			setTitleColor(Color.parseColor(themeVariables.get("nav-bar-text-fg").value));
		}

		// Gathers left menu items, right-side items and the icon so each gets the nav bar theme.
		// The tint is applied afterwards, as the last step on the icon.
		List<View> myViews = new ArrayList<View>();

		if ( menuItems != null ) {
			myViews.addAll(menuItems);
		}
		
		if ( rightMenuItems != null ) {
			myViews.addAll(rightMenuItems);
		}
				
		if ( icon != null ) {
			myViews.add(icon);
		}
		
		for (View v : myViews) {
			Theming.applyNavBarTheme(themeVariables, v);
		}
		
		if (icon != null && iconTint != null) {
			icon.setColorFilter(iconTint, PorterDuff.Mode.MULTIPLY);
		}
	}
	
	public void setBackgroundColor(int color)
	{
		backgroundColor = color;

		if (moduleView != null)
			moduleView.setBackgroundColor(color);
	}
	
	public void setIconEnabled(boolean visible)
	{
		iconVisible = visible;
		if(icon != null)
			icon.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setIcon(int res)
	{
		setIcon(res, false);
	}
	
	/**
	 * The flag is stored as a tag under theme_override_key, but only when the icon view exists.
	 * iconDrawable is kept so createViews can show the image if the view is built later.
	 */
	public void setIcon(int res, boolean forceColorWhite) {
		iconDrawable = context.getResources().getDrawable(res);
		if(icon != null) {
			icon.setTag(R.id.theme_override_key, forceColorWhite);
			icon.setImageResource(res);
		}
	}
	
	public void setIcon(Drawable d)
	{
		iconDrawable = d;
		if(icon != null)
			icon.setImageDrawable(d);
	}
	
	/**
	 * Tints iconDrawable rather than the icon view, so a later setIcon with a resource loads a
	 * drawable without this filter; styleDefaultBar reapplies iconTint to the view. Null clears
	 * the filter.
	 */
	public void setIconTint(Integer tint)
	{
		iconTint = tint;
		if(iconTint != null)
			iconDrawable.setColorFilter(iconTint, PorterDuff.Mode.MULTIPLY);
		else
			iconDrawable.setColorFilter(null);
	}
	
	/**
	 * Does nothing in a PDFViewer activity, which keeps whatever icon it set.
	 */
	public void resetIcon() {
		if ( !isPdfViewer() ) {
            if(!homeButtonEnabled)
                setIcon(BACK_BUTTON_DEFAULT);
            else
                setIcon(HOME_BUTTON_DEFAULT);
		}
	}
	
	/**
	 * Reads moduleView directly, so it must be called after attach. A missing textIconParent or
	 * textIcon view is skipped.
	 */
	public void setTvIconAction(View.OnClickListener iconAction) {
	    LinearLayout tvIconParent = ((LinearLayout)moduleView.findViewById(R.id.textIconParent));
	    if (tvIconParent != null) {
        	tvIconParent.setOnClickListener(iconAction);
        	// if tv exists, it should work too.
        	TextView tv = (TextView) moduleView.findViewById(R.id.textIcon);
        	if ( tv != null ) {
        		tv.setOnClickListener(iconAction);
        	}
	    }
	}
	
	/**
	 * The listener is always stored, but it is bound to iconParent and icon only when the icon
	 * exists and clicks are still enabled. Otherwise createViews binds the stored listener to the
	 * icon at attach, again only if iconClickEnabled is set.
	 */
	public void setIconAction(View.OnClickListener iconAction)
	{
		this.iconAction = iconAction;
		if(icon != null && iconClickEnabled) {
			if(iconParent != null) {
				iconParent.setOnClickListener(iconAction);
			}
			icon.setOnClickListener(iconAction);
		}
	}

	public void setTitle(String title)
	{
		titleText = title;

		if(this.title != null)
			this.title.setText(title);
	}
	
	public void setTitleColor(int color) {
		titleColor = color;
		if(title != null) {
			title.setTextColor(color);
		}
	}
	
	/**
	 * Null or empty text hides the subtitle with GONE, so it takes no space.
	 */
	public void setSubtitle(String subtitle) {
		subtitleText = subtitle;
		
		if(this.subtitle != null) {
			this.subtitle.setText(subtitleText);
			if(subtitleText != null && subtitleText.length() > 0) {
				this.subtitle.setVisibility(View.VISIBLE);
			} else {
				this.subtitle.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * size is in dp and is converted with the activity. The new pixel size also resizes every
	 * ImageView in the menu through invalidateMenu.
	 */
	public void setIconSize(int size) {
		iconSize = Graphics.dpToPx(activity, size);
		if (icon != null) {
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		            iconSize, iconSize);
		    icon.setLayoutParams(params);
		}
		invalidateMenu();
	}
	
	/**
	 * Appends to the live menu without invalidateMenu. The view keeps its own layout params and is
	 * not themed until the next rebuild.
	 */
	public void addView(View view)
	{
		menuItems.add(view);

		if(menu != null)
			menu.addView(view);
	}
	
	/**
	 * Positional inserts and bulk changes rebuild the whole menu, so order and layout params match
	 * menuItems.
	 */
	public void addView(int position, View view)
	{
		menuItems.add(position, view);
		invalidateMenu();
	}

	public void addViews(Collection<View> views)
	{
		menuItems.addAll(views);
		invalidateMenu();
	}

	public View getView(int position)
	{
		return menuItems.get(position);
	}

	public View getViewById(int viewId)
	{
	    if (menu == null) return null;
	    
	    return menu.findViewById(viewId);
	}

	public List<View> getAllViews()
	{
		// Returns a copy, so changing it does not alter the menu.
		return new ArrayList<View>(menuItems);
	}

	public void removeView(View view)
	{
		menuItems.remove(view);
		invalidateMenu();
	}

	public void removeView(int position)
	{
		// Removes by index; an index outside menuItems throws IndexOutOfBoundsException.
		menuItems.remove(position);
		invalidateMenu();
	}

	public void removeViews(Collection<View> views)
	{
		if(menuItems != null && views != null)
			menuItems.removeAll(views);
		invalidateMenu();
	}

	public void removeAllViews() {
		menuItems.clear();
		invalidateMenu();
	}

	/**
	 * Without a menu view only menuItems changes, and createViews rebuilds the menu later.
	 */
	public void invalidateMenu()
	{
		if(menu == null)
			return;
		
		menu.removeAllViews();

		if(menuItems.size() > 0)
		{
			// The minimum width reserves one icon width per item; for example, three items at an
			// iconSize of 84 px give 252 px.
			menu.setMinimumWidth(menuItems.size() * iconSize);
			for(View v: menuItems)
			{
				// A view can have only one parent, so it is detached from its previous one before
				// menu.addView.
				ViewGroup parent = (ViewGroup) v.getParent();

				if(parent != null)
					parent.removeView(v);
				// Margins come in dp from a MenuItemAttributes tag, or else default to 2 dp on
				// every side.
				MenuItemAttributes itemAtts = null;
				if(v.getTag() != null && v.getTag() instanceof MenuItemAttributes) {
				    itemAtts = (MenuItemAttributes) v.getTag();
				}
				int leftMargin = itemAtts != null ? Graphics.dpToPx(activity, itemAtts.leftMargin) : Graphics.dpToPx(activity, 2);
				int rightMargin = itemAtts != null ? Graphics.dpToPx(activity, itemAtts.rightMargin) : Graphics.dpToPx(activity, 2);
				int topMargin = itemAtts != null ? Graphics.dpToPx(activity, itemAtts.topMargin) : Graphics.dpToPx(activity, 2);
				int bottomMargin = itemAtts != null ? Graphics.dpToPx(activity, itemAtts.bottomMargin) : Graphics.dpToPx(activity, 2);
				LinearLayout.LayoutParams params;
				// Image views are forced square at iconSize. Other views wrap their width and fill
				// the bar height, and text views are centered.
				if (v instanceof ImageView) {
				    params = new LinearLayout.LayoutParams(iconSize, iconSize);
				    params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
				} else {
				    params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				    params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
				    if ( v instanceof TextView ) {
				        ((TextView) v).setGravity(Gravity.CENTER);
				    }
				}
				v.setLayoutParams(params);
				
				menu.addView(v);
			}
		}
		// The theme is reapplied after every rebuild, so it also covers views that were just
		// added.
		styleDefaultBar(SyncEngine.getThemeVariables(activity));

	}

	/**
	 * Duplicates are not added to rightMenuItems. The view is placed on screen only when
	 * iconParent exists, and any current parent is cast to LinearLayout before the view is removed
	 * from it.
	 */
	public void addViewToRight(View view) {
		if (!rightMenuItems.contains(view)) rightMenuItems.add(view);
		if(iconParent != null) {
			iconParent.setVisibility(View.VISIBLE);
			view.setVisibility(View.VISIBLE);
			if (view.getParent() != null) {
				LinearLayout parent = (LinearLayout) view.getParent();
				parent.removeView(view);
			}
			iconParent.addView(view);
			LinearLayout.LayoutParams params;
			if (view instanceof ImageView) {
			    params = new LinearLayout.LayoutParams(iconSize, iconSize);
			} else {
			    params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			    if ( view instanceof TextView ) {
	                ((TextView) view).setGravity(Gravity.CENTER);
	            }
			}
			view.setLayoutParams(params);
			if ( view instanceof TextView ) {
			    ((TextView) view).setGravity(Gravity.CENTER);
			}
		}
	}
	
	public void removeViewFromRight(View view) {
		rightMenuItems.remove(view);
		if(iconParent != null) {
			iconParent.removeView(view);
		}
	}
	
	public void setIconAsUpEnabled(boolean useUp) {
		iconAsUp = useUp;
	}
	
	/**
	 * Sets the defaults that createViews applies at attach: empty texts, transparent background,
	 * white title, and a visible, clickable icon with the default listener. Pixel sizes use the
	 * context's display density.
	 */
	protected void init()
	{
        iconDrawable = context.getResources().getDrawable(BACK_BUTTON_DEFAULT);
		titleText = "";
		subtitleText = "";
		menuItems = new ArrayList<View>();
		rightMenuItems = new ArrayList<View>();
		iconSize = 
		        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_ICON_SIZE, context.getResources().getDisplayMetrics()));
		backButtonIconSize = 
		        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BACK_BUTTON_SIZE, context.getResources().getDisplayMetrics()));
		        
		backgroundColor = Color.TRANSPARENT;
		titleColor = Color.WHITE;
		iconVisible = true;
		iconAsUp = false;
		iconClickEnabled = true;
		iconAction = defaultOnClickListener;

	}

	/**
	 * Requires moduleView to contain the iconParent, icon, title, subtitle and menu views, and
	 * each one is used without a null check. The icon starts at backButtonIconSize, not iconSize.
	 */
	protected void createViews()
	{
		moduleView.setBackgroundColor(backgroundColor);
		iconParent = (LinearLayout) moduleView.findViewById(R.id.iconParent);
		icon = (ImageView) moduleView.findViewById(R.id.icon);
		icon.setImageDrawable(iconDrawable);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		            backButtonIconSize, backButtonIconSize);
		icon.setLayoutParams(params);
		if(iconAction != null && iconClickEnabled)
		{
			icon.setOnClickListener(iconAction);
		}
		icon.setVisibility(iconVisible ? View.VISIBLE : View.GONE);

		title = (TextView) moduleView.findViewById(R.id.title);
		title.setText(titleText);
		title.setTextColor(titleColor);
		
		// Text is limited to 60 percent of the screen width; for example, 1080 px gives 1080 - 432
		// = 648 px.
		int maxTitleLength = (int) Math.round(Graphics.getScreenWidthInPixels(activity) - 
				(Graphics.getScreenWidthInPixels(activity) * .40));
		title.setMaxWidth(maxTitleLength);

		subtitle = (TextView) moduleView.findViewById(R.id.subtitle);
		subtitle.setText(subtitleText);
		subtitle.setMaxWidth(maxTitleLength);
		if(subtitleText != null && subtitleText.length() > 0) {
			subtitle.setVisibility(View.VISIBLE);
		} else {
			subtitle.setVisibility(View.GONE);
		}
		menu = (LinearLayout) moduleView.findViewById(R.id.menu);
		invalidateMenu();
	}

	public int getMaxWidth() {
		return mMaxWidth;
	}
	
	public void setMaxWidth(int maxWidth) {
		mMaxWidth = maxWidth;
		if ( title != null )
			title.setMaxWidth(maxWidth);
		if ( subtitle != null )
			subtitle.setMaxWidth(maxWidth);
	}
	
	/**
	 * Uses the same 60 percent formula as createViews, but stores the result through setMaxWidth.
	 */
	public void updateMaxWidth() {
		int maxWidth = (int) Math.round(Graphics.getScreenWidthInPixels(activity) - 
			(Graphics.getScreenWidthInPixels(activity) * .40));
		setMaxWidth(maxWidth);
	}
	
	public boolean isHomeButtonEnabled() {
	    return homeButtonEnabled;
    }
	
	public boolean isIconVisible() {
		return iconVisible;
	}
	
	public void showHomeButton(boolean enabled) {
        homeButtonEnabled = enabled;
        resetIcon();
    }

    public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * False when the module was built without an activity.
	 */
	private boolean isPdfViewer() {
		if ( activity != null && activity instanceof PDFViewer ) {
			return true;
		}
		return false;
	}
}
