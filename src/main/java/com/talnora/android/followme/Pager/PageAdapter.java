/*
 * Feeds a list of Page objects to a ViewPager, using each page's cached root view as the item
 * object. instantiateItem adds that view to the container and refreshes the page with update.
 * destroyItem only detaches the view, so the page keeps it and the next instantiation re-adds the
 * same view.
 */
package com.talnora.android.followme.Pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PageAdapter extends PagerAdapter {

    Context mContext;
    List<Page> mPages;

    public PageAdapter(Context context) {
        mContext = context;
        mPages = new ArrayList<Page>();
    }

    public PageAdapter(Context context, List<Page> pages) {
        mContext = context;
        mPages = pages;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setPages(List<Page> pages) {
        mPages = pages;
        notifyDataSetChanged();
    }

    public void addPage(Page page) {
        mPages.add(page);
        notifyDataSetChanged();
    }

    /**
     * An out-of-range index gives null instead of throwing; with 3 pages, index 3 or -1 returns
     * null.
     */
    public Page getPage(int index) {
        if(index < 0 || index > mPages.size() - 1)
            return null;

        return mPages.get(index);
    }

    public int getPosition(Page page) {
        return mPages.indexOf(page);
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position){
        Page page = mPages.get(position);
        View v = page.getView(mContext);
        container.addView(v);
        page.update();
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the view itself as the key.
        return (view==object);
    }

}
