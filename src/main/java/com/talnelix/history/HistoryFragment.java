/*
 * Inflates the history screen layout and binds a HistoryPagerAdapter to its pager. The adapter
 * uses the child fragment manager, so this fragment owns the pages.
 */
package com.talnelix.history;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

/**
 * Looks up its layout and views by resource name at runtime.
 */
public class HistoryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inLayoutInflater, ViewGroup inParent, Bundle inSavedInstanceState) {
        String packageName = getActivity().getPackageName();
        Resources resources = getActivity().getResources();

        // getIdentifier yields 0 for a name it cannot find, so the layout and id names must match
        // the app's resources exactly.
        View inflatedView = inLayoutInflater.inflate(resources.getIdentifier("erhistoryfragment", "layout", packageName), inParent, false);
        ViewPager viewPager = (ViewPager) inflatedView.findViewById(resources.getIdentifier("erHistoryFragmentPager", "id", packageName));
        if (viewPager != null) viewPager.setAdapter(new HistoryPagerAdapter(getChildFragmentManager()));

        return inflatedView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set again on each resume because nested list fragments replace it with
        // their group title.
        getActivity().setTitle("My Zaps");
    }

}
