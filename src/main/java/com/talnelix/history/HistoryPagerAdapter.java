/*
 * Supplies two pager tabs: page 0 shows the history list and page 1 the favorites list, each built
 * by HistoryListFragment.construct with two empty strings after the type.
 */
package com.talnelix.history;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class HistoryPagerAdapter extends FragmentPagerAdapter
{
    public HistoryPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
        // Any position but 0 yields favorites; getCount limits positions to 0 and 1.
        if(position == 0)
        {
            return HistoryListFragment.construct(HistoryManager.HistoryType.HISTORY, "","");
        }
        else
        {
            return HistoryListFragment.construct(HistoryManager.HistoryType.FAVORITES, "", "");
        }
    }

    @Override
    public int getCount()
    {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        if(position == 0)
        {
            return "Recents";
        }
        else
        {
            return "Favorites";
        }
    }
}
