/*
 * Tab strip for the pager that shows as many tabs as its width estimate allows and puts the rest
 * in a popup list opened from a separate more button. Choosing a tab, in the strip or in the
 * popup, calls PagerTabController.openPage with the tab's name, so tab names must match the page
 * keys registered there. setMoreButton has to be called before the tabs are built, because
 * initTabs and getVisibleTabs use that button. Colors and height come from the sync engine's theme
 * variables.
 */
package com.talnora.android.followme.Pager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.BaseTabBar;
import com.talnora.android.followme.FlexibleActionBar.Tab;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.test_show.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PagerTabBar extends BaseTabBar {

    protected PagerTabController controller;

    /**
     * Having more tabs than this always turns on the overflow button, whatever the widths allow.
     */
    protected static final int TAB_OVERFLOW = 12;

    ImageView moreButton;
    TabOverflowAdapter adapter;
    ListPopupWindow listPopupWindow;
    List<Tab> overflowTabs;

    Drawable listPopoutMenuIcon;

    public PagerTabBar(Context context, PagerTabController tabController, List<Tab> tabs) {
        super(context);
        this.controller = tabController;
        this.tabs = tabs;
        this.listPopoutMenuIcon = context.getResources().getDrawable(R.drawable.android_menu_icon_white_square);
    }

    public void setMoreButton(ImageView moreBtn) {
        this.moreButton = moreBtn;
    }

    /**
     * The index is set as current even when it lies beyond the list; the page is opened only when
     * that index exists.
     */
    public void load(int openTab) {
        super.load();
        super.setCurrentTab(openTab);

        if(tabs.size() > openTab)
            openTab(tabs.get(openTab).name);
    }

    @Override
    public void load() {
        super.load();
        if(tabs.size() > 0)
            openTab(tabs.get(0).name);
    }

    @Override
    protected void openTab(String name) {
        // A name that is not registered with the controller makes it open page 0.
        controller.openPage(name);
    }

    @Override
    protected void updateThemeValues() {
        // Each value comes from its theme variable when present and from a fixed default
        // otherwise; with no theme map nothing changes. Height is read in dp and converted to
        // pixels, with a default of 60 dp.
        Map<String, ThemeVariable> themeVars = SyncEngine.getThemeVariables(mContext);
        if(themeVars != null) {
            if(themeVars.containsKey("general-light-tab-bar-bg"))
                bgColor = Color.parseColor(themeVars.get("general-light-tab-bar-bg").value);
            else
                bgColor = Color.parseColor("#fffa9f07");

            if(themeVars.containsKey("general-light-tab-bar-fg"))
                fgColor = Color.parseColor(themeVars.get("general-light-tab-bar-fg").value);
            else
                fgColor = Color.parseColor("#ff80f8c6");

            if(themeVars.containsKey("general-tab-bar-highlight"))
                highlight = Color.parseColor(themeVars.get("general-tab-bar-highlight").value);
            else
                highlight = Color.parseColor("#ffff0095");

            if(themeVars.containsKey("general-tab-bar-height"))
                height = Graphics.dpToPx(mContext, Integer.valueOf(themeVars.get("general-tab-bar-height").value));
            else
                height = Graphics.dpToPx(mContext, 60);

        }
    }

    @Override
    protected void initTabs() {
        // Rebuilds the strip from scratch: a tab with an image URL or a drawable gets an image
        // tab, any other tab gets a text tab, and an empty visible list hides the strip.
        if(mTabWidget.getChildCount() > 0)
            mTabWidget.removeAllViews();

        List<Tab> visibleTabs = getVisibleTabs();

        if(visibleTabs.size() > 0) {
            mTabWidget.setVisibility(View.VISIBLE);
            for(Tab tab : visibleTabs) {
                if(tab.imgUrl != null || tab.imgDrawable != null)
                    createImageTab(tab);
                else
                    createTextTab(tab);
            }
        } else {
            mTabWidget.setVisibility(View.GONE);
        }
        // This also covers a null or empty tab list, for which useOverflow returns true.
        if (useOverflow()) {
            moreButton.setVisibility(View.VISIBLE);
            initTabOverflowMenu();
        } else {
            moreButton.setVisibility(View.GONE);
        }
    }

    protected void initTabOverflowMenu() {
        ((View)moreButton.getParent()).setBackgroundColor(bgColor);

        moreButton.setColorFilter(fgColor);

        listPopupWindow = new ListPopupWindow(mContext);

        // subList is a view of tabs; with 8 tabs and 5 visible it holds tabs 5 to 7, so popup row
        // 0 is tab 5.
        overflowTabs = tabs.subList(getVisibleTabs().size(), tabs.size());
        adapter = new TabOverflowAdapter(mContext, overflowTabs.toArray(new Tab[overflowTabs.size()]));
        listPopupWindow.setAdapter(adapter);
            moreButton.setTag("Overflow");
        moreButton.setImageDrawable(listPopoutMenuIcon);
        listPopupWindow.setAnchorView(moreButton);
        int width = mContext.getResources().getDimensionPixelSize(R.dimen.overflow_width);
        listPopupWindow.setWidth(width);
        listPopupWindow.setModal(true);
        listPopupWindow.setVerticalOffset(20);

        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                listPopupWindow.show();
            }
        });

        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                listPopupWindow.dismiss();
                // Popup rows come after the visible tabs, so with 5 visible tabs, choosing row 2
                // sets currentTab to 7.
                currentTab = getVisibleTabs().size() + position;
                Tab tab = overflowTabs.get(position);
                if (tabCallback != null) {
                    tabCallback.onClick(tab);
                }
                openTab(tab.name);
                // Redraws the strip and the popup rows so the highlight moves to the chosen tab.
                updateTabDisplay();
                adapter.notifyDataSetChanged();
            }

        });

    }

    /**
     * True when there is no tab list, no tabs, more than TAB_OVERFLOW tabs, or fewer visible tabs
     * than tabs.
     */
    protected boolean useOverflow() {
        if (tabs == null) {
            return true;
        }
        else if (tabs.size() < 1) {
            return true;
        }
        else if (tabs.size() > TAB_OVERFLOW) {
            return true;
        }
        else if (tabs.size() > getVisibleTabs().size()){
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Walks the tabs in order, measuring each title at 10 dp and keeping the widest so far. Tab i
     * stays while an equal share of the screen, deviceWidth / i, still holds that widest title: on
     * a 1080 px screen with a widest title of 200 px, the shares 1080, 540, 360, 270 and 216 keep
     * five tabs, and 180 stops at the sixth.
     */
    protected List<Tab> getVisibleTabs() {
        List<Tab> visibleTabs = new ArrayList<Tab>();
        if (tabs == null) {
            return visibleTabs;
        }
        moreButton.measure(0, 0);
        int overflowBtnWidth = moreButton.getWidth();
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        int deviceWidth = metrics.widthPixels;
        Paint textpaint;
        Rect bounds;
        int currTabWidth = 0;
        int currMaxWidth = Integer.MIN_VALUE;
        int i = 0;
        textpaint = new Paint();
        textpaint.setTextSize(Graphics.dpToPx(mContext, 10));
        bounds = new Rect();
        for (Tab t : tabs) {
            i++;
            String currTitle = t.title;
            textpaint.getTextBounds(currTitle, 0, currTitle.length(), bounds);

            if (currMaxWidth < bounds.width()) {
                currMaxWidth = bounds.width();
            }
            if ((deviceWidth / i) >= currMaxWidth) {
                visibleTabs.add(t);
            }
            else {
                // If the share of the last kept tab is narrower than the more button and tabs
                // remain, that tab is dropped too: in the example with 8 tabs, a share of 216
                // below a button width of 250 leaves four tabs visible.
                if (((deviceWidth / (i-1)) < overflowBtnWidth) && i < tabs.size()) {
                    visibleTabs.remove(visibleTabs.size()-1);
                }
                break;
            }
        }
        return visibleTabs;
    }

    /**
     * Renames only the first tab with that name, then rebuilds the whole strip even when no name
     * matched.
     */
    public void updateTabTitle(String tabName, String tabTitle) {
        if(tabs != null && tabs.size() > 0) {
            for(Tab tab : tabs) {
                if(tab.name.equals(tabName)) {
                    tab.title = tabTitle;
                    break;
                }
            }

            initTabs();
        }

    }

    /**
     * Keeps a row's title and icon views in its tag, so recycled rows skip the lookups.
     */
    public class TabOverflowHolder
    {
        public TextView title;
        public ImageView icon;
    }

    /**
     * Popup list of overflow tabs. Each row shows the title, with the badge count in parentheses
     * when it is nonzero (Inbox with badge 3 reads Inbox (3)), plus an icon, and the current tab
     * is drawn in the highlight color.
     */
    public class TabOverflowAdapter extends ArrayAdapter<Tab> {

        private Context ctx;
        private Tab[] objects;

        public TabOverflowAdapter(Context ctx, Tab[] objects) {
            super(ctx, R.layout.tab_overflow_row, objects);
            this.ctx = ctx;
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            TabOverflowHolder holder = null;

            // A new row is inflated only when none is recycled; its background color is set here,
            // so a recycled row keeps the color it got when it was inflated.
            if(row == null)
            {
                LayoutInflater inflater = LayoutInflater.from(ctx);
                row = inflater.inflate(R.layout.tab_overflow_row, null, false);

                holder = new TabOverflowHolder();
                holder.title = (TextView)row.findViewById(androidx.work.R.id.title);
                holder.icon = (ImageView)row.findViewById(androidx.work.R.id.icon);
                row.setBackgroundColor(bgColor);
                row.setTag(holder);
            }
            else
            {
                holder = (TabOverflowHolder)row.getTag();
            }

            Tab tab = objects[position];
            holder.title.setText(tab.title +  (tab.badge != 0 ? " (" + tab.badge + ")" : ""));

            // Row position plus the visible count gives the tab's index in tabs, the same mapping
            // onItemClick uses; getVisibleTabs is recomputed for every row.
            if (position + getVisibleTabs().size() == currentTab) {
                holder.title.setTextColor(highlight);
            }
            else {
                holder.title.setTextColor(fgColor);
            }

            if(tab.imgDrawable != null)
                holder.icon.setImageResource(tab.imgDrawable);
            else if(tab.imgUrl != null && (tab.imgUrl.contains("file:///") || tab.imgUrl.startsWith("http")) && !(tab.imgUrl.contains("android_asset") || tab.imgUrl.startsWith("screens"))) {
                imageLoader.displayImage(tab.imgUrl, holder.icon);
            } else if(tab.imgUrl != null) {
                try {
                    InputStream stream = ctx.getAssets().open(tab.imgUrl.replaceFirst("^file:///android_asset/", ""));
                    Drawable d = Drawable.createFromStream(stream, null);
                    holder.icon.setImageDrawable(d);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else
                imageLoader.displayImage("", holder.icon);
            // Tab has no equals of its own, so indexOf finds this exact tab object in tabs.
            if(tabs.indexOf(tab) == PagerTabBar.this.currentTab) {
                holder.icon.setColorFilter(highlight);
            } else {
                holder.icon.setColorFilter(fgColor);
            }

            return row;
        }
    }

}
