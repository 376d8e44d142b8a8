/*
 * Manages fragments for a two-pane tablet screen with a sliding menu pane. addFragment puts each
 * incoming fragment in the left (activity_content) or right (activity_secondary_content)
 * container, based on TimedFragment.leftPaneFragment. It pauses and stops whatever it displaces,
 * remembers the result in left or right, and pushes a back-stack entry named after the fragment's
 * tag. getActiveFragment looks up the fragment whose tag matches the newest back-stack entry's
 * name. The index field holds the pane index reported through onIndexChanged and drives the action
 * bar's up icon and getVisibleFragments.
 */
package com.mivarix.paneslayout;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.talnora.android.followme.AcceleratedMapWrapperFragment;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.test_show.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TabletDelegate extends ActivityDelegate implements PanesLayout.OnIndexChangedListener {

	public Fragment left;
	public Fragment right;
	/**
	 * Stays -1 until onIndexChanged or a home press sets it; getVisibleFragments adds the left
	 * fragment only when it is above 0.
	 */
	protected int index = -1;

	private ArrayList<Fragment> fragmentStack = new ArrayList<Fragment>();

	public TabletDelegate(PanesActivity activity) {
		super(activity);
	}

	public TabletDelegate(PanesActivity activity, boolean menuPaneEnabled) {
		super(activity, menuPaneEnabled);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	}

	@Override
	public void onIndexChanged(int previous_index, int previous_offset, int index, int offset) {
		this.index = index;
		// The cast requires the action bar's "Default" module to be a DefaultModule, or this
		// throws ClassCastException.
		DefaultModule module = (DefaultModule) getActionBar().getModule("Default");
		// Pane 0 shows no up icon; any other index, e.g. 2, enables it.
		if (index == 0) {
			module.setIconAsUpEnabled(false);
		} else {
			module.setIconAsUpEnabled(true);
		}
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the home item is handled here; it resets index to 0 without opening the pane
		// itself.
		if (item.getItemId() == android.R.id.home) {

			// assume the menu is up
			index = 0;

			supportInvalidateOptionsMenu();

			updateActionBarText();

			return true;
		}

		return false;
	}

	private void updateActionBarText() {
		Fragment active_fragment = getActiveFragment();
		if (active_fragment != null && active_fragment instanceof TimedFragment) {
		}
	}

	@Override
	protected int getCurrentIndex() {
		return index;
	}


	@Override
	public void clearFragments(int start) {
		// Removes entries from start to the end; a start at or past the size leaves the list
		// unchanged.
		while (start < fragmentStack.size()) {
			fragmentStack.remove(start);
		}
	}

	private void addFragment(Fragment child, int target) {
		if (child == null) return;

		FragmentManager fm = getSupportFragmentManager();
		if (child != null) {
			FragmentTransaction transaction = fm.beginTransaction();

			// A non-null fragmentTag serves as both the fragment tag and the back-stack name, so
			// getActiveFragment can find the fragment again by that name.
			if (child instanceof TimedFragment && ((TimedFragment) child).fragmentTag != null) {
				transaction.add(target, child, ((TimedFragment) child).fragmentTag);
				transaction.addToBackStack(((TimedFragment) child).fragmentTag);
			} else {
				transaction.add(target, child);
				transaction.addToBackStack(child.toString());
			}
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	public void addFragment(Fragment outgoing, Fragment incoming) {
		// nothing to add without an incoming fragment
		if (incoming == null) return;

		int target = R.id.activity_content;
		FragmentManager fm = getSupportFragmentManager();

		// Ignore an outgoing fragment that lives in the menu pane
		if ((outgoing instanceof TimedFragment) && ((TimedFragment) outgoing).inMenuPane()) {
			outgoing = null;
		}
		if (outgoing != null) {
			if (outgoing instanceof TimedFragment && incoming instanceof TimedFragment) {
				TimedFragment timedOutgoing = (TimedFragment) outgoing;
				TimedFragment timedIncoming = (TimedFragment) incoming;

				// The same-pane check compares only the leftPaneFragment flags, so two right-pane
				// fragments count as the same pane.
				if (timedOutgoing.leftPaneFragment == timedIncoming.leftPaneFragment) {
					// Both fragments replace the same pane. Hide the old one and mark
					// it as replaced by the new one.
					outgoing.onPause();
					outgoing.onStop();

					timedIncoming.replaced = timedOutgoing;
				} else {
					// Pause any visible fragment in the pane the incoming one targets.
					Fragment leftRight = (timedIncoming.leftPaneFragment) ? left : right;
					if (leftRight != null && leftRight.isAdded()) {
						leftRight.onPause();
						leftRight.onStop();

						// Only a TimedFragment occupying the targeted pane is recorded as replaced.
						if (leftRight instanceof TimedFragment) {
							timedIncoming.replaced = (TimedFragment) leftRight;
						}
					}
				}
			} else {
				// Without both fragments being TimedFragments, the outgoing one is paused and
				// stopped unconditionally.
				outgoing.onPause();
				outgoing.onStop();
			}

			if (outgoing instanceof AcceleratedMapWrapperFragment) {
				((AcceleratedMapWrapperFragment) outgoing).setHidden(true);
			}
		}
		// always hide menu after adding fragment
		hideMenu();

		FragmentTransaction transaction = fm.beginTransaction();

		// Only a TimedFragment with leftPaneFragment false goes right; every other fragment,
		// TimedFragment or not, goes to the left container.
		if (incoming instanceof TimedFragment && !((TimedFragment) incoming).leftPaneFragment) {
			target = R.id.activity_secondary_content;
			right = incoming;
		} else {
			left = incoming;
		}
		if ((incoming instanceof TimedFragment) && ((TimedFragment) incoming).fragmentTag != null) {
			transaction.add(target, incoming, ((TimedFragment) incoming).fragmentTag);
			transaction.addToBackStack(((TimedFragment) incoming).fragmentTag);
		} else {
			transaction.add(target, incoming);
			transaction.addToBackStack(incoming.toString());
		}

		// Allowing state loss lets this commit after the activity has saved its state, at the cost
		// of the change possibly being dropped on restore.
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void clearFragments() {
		// Only the stack and the pane references are cleared; no fragment is removed from the
		// FragmentManager here.
		clearFragments(0);
		left = null;
		right = null;
	}

	@Override
	public void setMenuFragment(Fragment rootMenu) {
		// The first root menu is kept in mRootMenu; later calls still add their fragment but never
		// replace that field.
		if (mRootMenu == null) {
			mRootMenu = rootMenu;
		}

		// Existing arguments are changed in place; a fragment without arguments gets a new Bundle
		// carrying only the menu flag.
		Bundle args = rootMenu.getArguments();
		if (args != null) {
			args.putBoolean("menuFragment", true);
		} else {
			args = new Bundle();
			args.putBoolean("menuFragment", true);
			rootMenu.setArguments(args);
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Every root menu is added under the same fixed tag, so a repeated call leaves several
		// fragments sharing it.
		transaction.add(R.id.menu_frame, rootMenu, "MessageCenterFragment");
		transaction.commitAllowingStateLoss();

		mWeakMenuFragment = new WeakReference<Fragment>(rootMenu);
	}

	@Override
	public void addMenuFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.menu_frame, fragment);
		transaction.commitAllowingStateLoss();

		// remember this fragment as the current menu fragment
		mWeakMenuFragment = new WeakReference<Fragment>(fragment);
	}

	/**
	 * Starts empty so the first getMenuFragment call falls back to the FragmentManager lookup.
	 */
	private WeakReference<Fragment> mWeakMenuFragment = new WeakReference<Fragment>(null);

	private int getIndex(Fragment fragment) {
		for (int i = 0; i < fragmentStack.size(); i++) {
			// Matches by identity, not equals, and returns -1 when the fragment is absent.
			if (fragmentStack.get(i) == fragment) {
				return i;
			}
		}
		return -1;
	}

	public Fragment getFragment(int index) {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		// Any index outside the FragmentManager's current list, negative included, yields null.
		if (index < fragments.size() && index >= 0) {
			return fragments.get(index);
		} else {
			return null;
		}
	}

	@Override
	public Fragment getMenuFragment() {
		WeakReference<Fragment> wMenuFragment = mWeakMenuFragment;
		Fragment fragment = wMenuFragment.get();
		// After the reference is cleared or never set, the menu frame's fragment is looked up and
		// cached, even when that lookup returns null.
		if (fragment == null) {
			fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			wMenuFragment = new WeakReference<Fragment>(fragment);
			mWeakMenuFragment = wMenuFragment;
			return fragment;
		}
		return fragment;
	}


	@Override
	public Fragment getMenuFragmentByTag(String tag) {
		return getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Override
	public Fragment getTopFragment() {
		return getActiveFragment();
	}

	@Override
	public Fragment getActiveFragment() {
		FragmentManager fm = getSupportFragmentManager();

		FragmentManager.BackStackEntry backEntry = null;
		// An empty back stack gives -1, so null is returned.
		int index = fm.getBackStackEntryCount() - 1;
		if (index > -1) {
			backEntry = fm.getBackStackEntryAt(index);
		}
		if (backEntry != null) {
			return fm.findFragmentByTag(backEntry.getName());
		} else {
			return null;
		}
	}

	@Override
	public String getActiveFragmentTag() {
		Fragment active_fragment = getActiveFragment();

		if (active_fragment != null) {
			return active_fragment.getTag();
		} else return null;
	}

	public String getLeftFragmentTag() {
		Fragment left_fragment = getLeftFragment();

		if (left_fragment != null) {
			return left_fragment.getTag();
		} else return null;
	}

	public Fragment getLeftFragment() {
		return left;
	}

	public Fragment getRightFragment() {
		return right;
	}

	@Override
	public List<Fragment> getVisibleFragments() {
		List<Fragment> ret = new ArrayList<Fragment>();
		// The active fragment is added even when it is null, so the list always has at least one
		// entry.
		ret.add(getActiveFragment());

		// Past pane 0 the left fragment is added too; it can be null or the same object as the
		// active one.
		if (getCurrentIndex() > 0) {
			ret.add(getLeftFragment());
		}

		return ret;
	}

	@Override
	public boolean isMenuOpen() {
		// Check if this particular build has a menu
		if ((mActivity.findViewById(R.id.menu_frame) != null) && (mActivity.findViewById(R.id.menu_frame).getVisibility() == View.GONE)) {
			return false;
		} else {
			return ((SlidingPaneLayout) mActivity.findViewById(R.id.sliding_pane_layout)).isOpen();
		}
	}

	@Override
	public void showMenu() {
		((SlidingPaneLayout) mActivity.findViewById(R.id.sliding_pane_layout)).openPane();
	}

	@Override
	public void hideMenu() {
		((SlidingPaneLayout) mActivity.findViewById(R.id.sliding_pane_layout)).closePane();
	}

	public int getNumPanes() {
		// Fixed at two, matching the left and right content containers.
		return 2;
	}
}
