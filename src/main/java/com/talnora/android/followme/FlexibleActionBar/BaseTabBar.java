/*
 * Builds one tab view per entry of the tabs list inside a TabWidget, colouring and sizing each one
 * from theme fields that subclasses fill in through updateThemeValues. load runs updateTheme and
 * then initTabs, and initTabs reads mTabWidget, so setTabWidget must be called before load. Each
 * tab view carries its Tab as a tag. A click goes to the optional TabCallback, then to the
 * subclass's openTab, and then moves the highlight. Text tabs are plain TextViews and image tabs
 * are inflated RelativeLayouts, and updateTabDisplay recolours them by checking which of the two
 * types each child is.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseTabBar implements OnClickListener{

	/**
	 * ARGB colour strings parsed with Color.parseColor in the constructor; height and icon size
	 * are in dp and converted to pixels there, while the font size stays in points until a label
	 * is built.
	 */
	protected final static String FG_DEFAULT = "#ff80f8c6";
	protected final static String BG_DEFAULT = "#fffa9f07";
	protected final static String HIGHLIGHT_DEFAULT = "#ffff0095";
	protected final static int HEIGHT_DEFAULT = 60;
	protected final static int ICON_SIZE_DEFAULT = 40;
	protected final static int FONT_SIZE_DEFAULT = 10;
	
	protected TabWidget mTabWidget;
	protected Context mContext;
	protected TabCallback tabCallback;
	
	protected int height;
	protected int iconSize;
	protected int fontSize;
	protected int fgColor;
	protected int bgColor;
	protected int highlight;
	/**
	 * Index into tabs and also into the TabWidget's children, which line up because initTabs adds
	 * one child per tab in list order.
	 */
	protected int currentTab = 0;
	
	protected List<Tab> tabs;
	
	protected ImageLoader imageLoader;
	protected DisplayImageOptions options;
	
	public BaseTabBar(Context context) {
		this.mContext = context;
		
		this.height = Graphics.dpToPx(mContext, HEIGHT_DEFAULT);
		this.iconSize = Graphics.dpToPx(mContext, ICON_SIZE_DEFAULT);
		this.fontSize = FONT_SIZE_DEFAULT;
		
		this.bgColor = Color.parseColor(BG_DEFAULT);
		this.fgColor = Color.parseColor(FG_DEFAULT);
		this.highlight = Color.parseColor(HIGHLIGHT_DEFAULT);
		
		tabs = new ArrayList<Tab>();
		
		// ImageLoader is a shared singleton, so it is configured only if no one has done so yet.
		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(SyncEngine.getImageLoaderConfig(mContext));
		}
		options = ListUtils.getListDisplayImageOptions();
	}
	
	public void setContext(Context context) {
		this.mContext = context;
	}
	
	public void setTabWidget(TabWidget widget) {
		this.mTabWidget = widget;
	}
	
	public void setTabCallback(TabCallback callback) {
		this.tabCallback = callback;
	}
	
	/**
	 * The theme is updated first so the colours and widget height are in place before initTabs
	 * reads them to build the tab views.
	 */
	public void load() {
		updateTheme();
		initTabs();
	}

	@Override
	public void onClick(View v) {
		// The tag was set when the tab view was created; the index found with indexOf becomes the
		// highlighted position.
		Tab tab = (Tab) v.getTag();
		
		if (tabCallback != null) {
			tabCallback.onClick(tab);
		}
		
		openTab(tab.name);
		setCurrentTab(tabs.indexOf(tab));

	}
	
	public void setHeight(int h) {
		this.height = h;
	}
	
	public void setBgColor(int c) {
		this.bgColor = c;
	}
	
	public void setFgColor(int c) {
		this.fgColor = c;
	}
	
	public void setHighlight(int c) {
		this.highlight = c;
	}
	
	/**
	 * Clearing the children first stops a repeated load from duplicating tabs; a tab with either
	 * an image URL or a drawable id gets the image layout, and any other tab gets a text view.
	 */
	protected void initTabs() {
		if (mTabWidget.getChildCount() > 0) {
			mTabWidget.removeAllViews();
		}
		
		if (tabs.size() > 0) {
			for (Tab tab : tabs) {
				if (tab.imgUrl != null || tab.imgDrawable != null) {
					createImageTab(tab);
				} else {
					createTextTab(tab);
				}
			}
		}
	}
	
	protected void createTextTab(Tab tab) {
		TextView tabView = new TextView(mContext);
		tabView.setText(tab.title);
		tabView.setGravity(Gravity.CENTER);
		tabView.setTag(tab);
		
		mTabWidget.addView(tabView);
		tabView.setBackgroundColor(bgColor);
		// The tab whose position equals currentTab is drawn in the highlight colour.
		if (tabs.indexOf(tab) == currentTab) { // do highlighted
			tabView.setTextColor(highlight);
		} else {
			tabView.setTextColor(fgColor);
		}
		
		tabView.setContentDescription(tab.title);
		tabView.setOnClickListener(this);
	}
	
	protected void createImageTab(Tab tab) {
		// Inflated with no parent and then added to the widget, which becomes its parent.
		RelativeLayout tabView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.imagetab_layout, null);
		
		if (!imageLoader.isInited()) {
			imageLoader.init(SyncEngine.getImageLoaderConfig(mContext));
		}
		
		mTabWidget.addView(tabView);
		tabView.setTag(tab);
		
		
		
		ImageView imageView = (ImageView) tabView.findViewById(R.id.tab_icon);
		
		// badging
		int CORNERPRADIUS = 2;
		int MARGIN = 4;
		// The badge margin and padding are given in dp and converted to pixels for this screen.
		final int mMarginInPixels = Graphics.dpToPx(mContext, MARGIN);
		final int mCornerRadiusInPixels = Graphics.dpToPx(mContext, CORNERPRADIUS);
		
		tab.badgeTextView = (TextView) tabView.findViewById(R.id.tab_badge);
		tab.badgeTextView.setTextColor(Color.WHITE);
		tab.badgeTextView.setText(String.valueOf(tab.badge));
		tab.badgeTextView.setTextSize(10);
		tab.badgeTextView.setPadding(
				mCornerRadiusInPixels, 
				mCornerRadiusInPixels,
				mCornerRadiusInPixels, 
				mCornerRadiusInPixels);
		
		tab.badgeTextView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shell_alert_background));
		
		LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
        params.setMargins(mMarginInPixels, mMarginInPixels, mMarginInPixels, mMarginInPixels);
        tab.badgeTextView.setLayoutParams(params);
        
        // A badge count of zero hides the badge entirely; any other value shows the number.
        if (tab.badge == 0) {
        	tab.badgeTextView.setVisibility(View.GONE);
        } else {
        	tab.badgeTextView.setVisibility(View.VISIBLE);
        }
		
		
		
		
		
		// label
		TextView textView = (TextView) tabView.findViewById(R.id.tab_label);
		textView.setText(tab.title);
		// fontSize is treated as points and converted to sp for the label.
		textView.setTextSize(Graphics.ptToSp(mContext, fontSize));
		
		imageView.setClickable(false);
		imageView.setFocusable(false);

		tabView.setBackgroundColor(bgColor);
		imageView.setBackgroundColor(bgColor);
		textView.setBackgroundColor(bgColor);
		imageView.setColorFilter(highlight);
		
		
		// A drawable resource id takes precedence over imgUrl; URLs starting with "http" are
		// loaded remotely through the image loader.
		if (tab.imgDrawable != null) {
			imageView.setImageResource(tab.imgDrawable);
		} else if (tab.imgUrl != null) {
			if (tab.imgUrl.startsWith("http")) {
				imageLoader.displayImage(tab.imgUrl, imageView);	
			} else {
				try {
					// IOException and OutOfMemoryError are both caught, so an asset that cannot be
					// read or decoded leaves the tab without an icon.
					System.gc();
					
					// bundled assets are read directly, other local files go through the image loader
					if (!tab.imgUrl.contains("file:///") || tab.imgUrl.contains("android_asset") || tab.imgUrl.startsWith("screens")) {
						InputStream inputStream = mContext.getAssets().open(tab.imgUrl.replaceFirst("^file:///android_asset/", ""));
						imageView.setImageDrawable(Drawable.createFromStream(inputStream, null));
					} else {
						imageLoader.displayImage(tab.imgUrl, imageView);
					}

				} catch (IOException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
		}
		
		// Replaces the highlight filter set earlier with the colour for this tab's selection
		// state.
		if (tabs.indexOf(tab) == currentTab) { // do highlighted
			imageView.setColorFilter(highlight);
			textView.setTextColor(highlight);
		} else {
			imageView.setColorFilter(fgColor);
			textView.setTextColor(fgColor);
		}
		imageView.setScaleType(ScaleType.FIT_CENTER);
		
		tabView.setContentDescription(tab.title);
		tabView.setOnClickListener(this);
	}
	
	/**
	 * Theme values are refreshed even without a widget; the height and colours reach the view only
	 * once one has been set, and existing params are cast to RelativeLayout.LayoutParams.
	 */
	protected void updateTheme() {
		updateThemeValues();
		if (mTabWidget == null) {
			return;
		}
		
		LayoutParams params;
		if (mTabWidget.getLayoutParams() == null) {
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		} else {
			params = (LayoutParams) mTabWidget.getLayoutParams();
		}
		params.height = height;
		mTabWidget.setLayoutParams(params);
		
		// The divider and background both use the foreground colour, while each tab paints its own
		// background with bgColor.
		mTabWidget.setDividerDrawable(new ColorDrawable(fgColor));
		mTabWidget.setBackgroundColor(fgColor);
		
		// Recolours the existing tab views, since this can run after tabs have been built.
		setCurrentTab(currentTab);
	}

	abstract protected void updateThemeValues();
	
	abstract protected void openTab(String tabName);
	
	protected void setCurrentTab(int index) {
		currentTab = index;
		updateTabDisplay();
	}
	
	/**
	 * First resets every unselected tab to the foreground colour and then highlights the selected
	 * one; the instanceof checks match the two view types that initTabs creates.
	 */
	protected void updateTabDisplay() {
		if (mTabWidget == null || mTabWidget.getChildCount() < 1) {
			return;
		}
		
		// reset non selected views
		for (int i = 0; i < mTabWidget.getChildCount(); i++) {
			if (i == currentTab) { // selected
				continue;
			}

			View child = mTabWidget.getChildTabViewAt(i);
			if (child instanceof TextView) {
				((TextView) child).setTextColor(fgColor);
			} else if (child instanceof RelativeLayout) {
				ImageView iv = (ImageView) child.findViewById(R.id.tab_icon);
				iv.setColorFilter(fgColor);
				((TextView) child.findViewById(R.id.tab_label)).setTextColor(fgColor);
			}
		}
		
		// highlight the one you're on
		View child = mTabWidget.getChildTabViewAt(currentTab);
		if (child instanceof TextView) {
			((TextView) child).setTextColor(highlight);
		} else if (child instanceof RelativeLayout) {
			ImageView iv = (ImageView) child.findViewById(R.id.tab_icon);
			iv.setColorFilter(highlight);
			((TextView) child.findViewById(R.id.tab_label)).setTextColor(highlight);
		}
	}
	
	/**
	 * Called on a tab click before openTab runs and before the highlight moves.
	 */
	public interface TabCallback {
		public void onClick(Tab tab);
	}
}
