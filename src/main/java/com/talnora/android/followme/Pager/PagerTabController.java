/*
 * Keeps a map from string keys to page positions next to the PageAdapter it attaches to a
 * ViewPager, and switches pages by key or by position. Opening a page moves the pager without
 * animation, then calls onHide on the page that was current and onShow on the new one. pause and
 * resume forward the matching call to the current page, and destroy calls onDestroy on each page.
 */
package com.talnora.android.followme.Pager;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PagerTabController {
    protected Context mContext;
    protected ViewPager mPager;
    /**
     * Each value is the adapter position of its key's page; insertion order follows the page
     * order.
     */
    protected Map<String, Integer> mPageIndex;
    protected PageAdapter mPageAdapter;

    public PagerTabController(Context context, ViewPager pager) {
        mContext = context;
        mPager = pager;
        mPageIndex = new LinkedHashMap<String, Integer>();
        mPageAdapter = new PageAdapter(context);

        mPager.setAdapter(mPageAdapter);
    }

    public PagerTabController(Context context, ViewPager pager, Map<String, Page> pages) {
        mContext = context;
        mPager = pager;
        mPageIndex = new LinkedHashMap<String, Integer>();

        List<Page> pageList = new ArrayList<Page>();

        // Positions follow the map's iteration order: a LinkedHashMap with home then news puts
        // home at 0 and news at 1.
        for(String key : pages.keySet()) {
            pageList.add(pages.get(key));
            mPageIndex.put(key, pageList.size() - 1);
        }

        mPageAdapter = new PageAdapter(context, pageList);

        mPager.setAdapter(mPageAdapter);
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setPager(ViewPager pager) {
        mPager = pager;
        mPager.setAdapter(mPageAdapter);
    }

    /**
     * Replaces the context, pager, keys and adapter together; the previous pages get no onDestroy
     * here.
     */
    public void updatePages(Context context, ViewPager pager, Map<String, Page> pages) {
        mContext = context;
        mPager = pager;
        mPageIndex = new LinkedHashMap<String, Integer>();

        List<Page> pageList = new ArrayList<Page>();

        for(String key : pages.keySet()) {
            pageList.add(pages.get(key));
            mPageIndex.put(key, pageList.size() - 1);
        }

        mPageAdapter = new PageAdapter(context, pageList);

        mPager.setAdapter(mPageAdapter);
    }

    public Page getCurrentPage() {
        return mPageAdapter.getPage(mPager.getCurrentItem());
    }

    public String getCurrentName() {
        for(String key : mPageIndex.keySet()) {
            // The Integer is unboxed against the int from getCurrentItem, so values are compared,
            // not references.
            if(mPageIndex.get(key) == mPager.getCurrentItem()) {
                return key;
            }
        }

        return null;
    }

    public int getPageIndex(String key) {
        if(mPageIndex.containsKey(key))
            return mPageIndex.get(key);
        else
            return -1;
    }

    public boolean isOpen(String name) {
        return mPageIndex.containsKey(name) && mPager.getCurrentItem() == mPageIndex.get(name);
    }

    public boolean containsPage(String key) {
        return mPageIndex.containsKey(key);
    }

    public void addPage(Page page, String key) {
        mPageAdapter.addPage(page);
        // The position is looked up after appending, so adding a page object that is already in
        // the list maps the key to its earlier index.
        mPageIndex.put(key, mPageAdapter.getPosition(page));
    }

    public void openPage(String key) {
        if(mPageIndex.containsKey(key)) {
            // Captured before the switch so that onHide reaches the page being left; reopening the
            // current page calls onHide and then onShow on that same page.
            Page currentPage = getCurrentPage();

            int i = mPageIndex.get(key);
            mPager.setCurrentItem(i, false);

            if(currentPage != null)
                currentPage.onHide();

            mPageAdapter.getPage(i).onShow();
        } else {
            // An unknown key falls back to the first page.
            openPage(0);
        }
    }

    public void openPage(int i) {
        Page currentPage = getCurrentPage();

        mPager.setCurrentItem(i, false);

        if(currentPage != null)
            currentPage.onHide();

        mPageAdapter.getPage(i).onShow();
    }

    public void pause() {
        Page currentPage = getCurrentPage();

        if(currentPage != null)
            currentPage.onHide();
    }

    public void resume() {
        Page currentPage = getCurrentPage();

        if(currentPage != null)
            currentPage.onShow();
    }

    public void destroy() {
        for(int i = 0; i < mPageAdapter.getCount(); i++)
            mPageAdapter.getPage(i).onDestroy();
    }

    /**
     * Unknown keys are ignored.
     */
    public void updatePage(String key) {
        if(mPageIndex.containsKey(key))
            mPageAdapter.getPage(mPageIndex.get(key)).update();
    }

    public void updatePage() {
        mPageAdapter.getPage(mPager.getCurrentItem()).update();
    }

    public boolean onBackPressed() {
        return mPageAdapter.getPage(mPager.getCurrentItem()).onBackPressed();
    }
    /**
     * Pages are asked in adapter order, and the first one to return true ends the search.
     */
    public boolean handleScreen(String type) {
        for(Page page : mPageAdapter.mPages) {
            if(page.handleScreen(type)) {
                return true;
            };
        }
        return false;
    };
}
