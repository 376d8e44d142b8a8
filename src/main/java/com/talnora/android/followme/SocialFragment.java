/*
 * Builds a tabbed social screen from the show record's "social_screen_features" array. Each entry
 * with a recognised service becomes a page, paired with a tab that shares its id. The pages go to
 * a tab controller that drives the ViewPager, and the tabs go to a tab bar. Pause, resume and view
 * teardown are forwarded to that controller. As the pages' parent controller, the fragment routes
 * URLs, activity launches and action bar updates through itself. Photo pick, capture and upload
 * results are handed to the pictures helpers or reported with a crouton message.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.Tab;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Pager.PagerTabBar;
import com.talnora.android.followme.Pager.PagerTabController;
import com.talnora.android.followme.test_show.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialFragment extends TimedFragment implements Page.ParentController {

	ViewPager pager;
	TabWidget tabWidget;
	PagerTabBar tabBar;
	SocialTabController tabController;
	ImageView moreButton;

	public static final String TAG = SocialFragment.class.getSimpleName();

	public static final String SERVICE_TWITTER = "Twitter";
	public static final String SERVICE_RSS = "RSS";
	public static final String SERVICE_URL = "URL";
	public static final String SERVICE_PICTURES = "Pictures";
	
	private static final String STATS_SCREEN_IDENTIFIER = "Social Screen";

	private static final int PHOTO_PREVIEW_SIZE = 300;

	public SocialFragment() {
		super();
		// Stores the class's simple name in the fragmentTag field inherited from TimedFragment.
		this.fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// parentView is read right after this call, so the superclass inflation with the
		// tabbed_pager layout has to come first.
		super.onCreateView(inflater, container, savedInstanceState,
				R.layout.tabbed_pager);

		this.pager = (ViewPager) parentView.findViewById(R.id.pager);
		this.pager.setOffscreenPageLimit(0);
		this.tabWidget = (TabWidget) parentView.findViewById(R.id.tabbar);
		this.moreButton = (ImageView) parentView.findViewById(R.id.more_button);
		return parentView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction(STATS_SCREEN_IDENTIFIER);
		setHasOptionsMenu(true);

		JSONObject showRecord = SyncEngine.getShowRecord(activity);

		JSONArray services = showRecord
				.optJSONArray("social_screen_features");
		// LinkedHashMap keeps insertion order, so pages stay in the same order as the tabs list
		// built alongside it.
		Map<String, Page> tabbedPages = new LinkedHashMap<String, Page>();
		List<Tab> tabs = new ArrayList<Tab>();
		// With no features array, both collections stay empty, but the controller and tab bar are
		// still created and loaded.
		if (services != null) {
			for (int s = 0; s < services.length(); s++) {
				JSONObject social = services.optJSONObject(s);
				String service = social.optString("service");
				String name = social.optString("name");
				String imagePath = social.optString("icon");
				String icon = ImageCaching.resourcePathForImage(activity,
						imagePath);
				// A JSON null comes back from optString as the text "null", so the next check
				// turns it into a real null like a missing key.
				String target = social.optString("target", null);
				if ("null".equals(target))
					target = null;
				// The index makes ids unique when names repeat: two entries named "News" at
				// positions 1 and 3 give "News_1" and "News_3" rather than one overwriting the
				// other in the map.
				String id = name + "_" + Integer.toString(s);
				// Defaults to true when the key is absent and is only passed on to URL pages.
				boolean controlVisibility = social.optBoolean("control_visibility", true);
				
				// Entries with any other service get no page and no tab, but still use up an
				// index, so ids may skip numbers.
				if (SocialFragment.SERVICE_TWITTER.equals(service)) {
					tabbedPages
							.put(id, new SocialTwitterFeed(this, name));
					tabs.add(new Tab(id, name, icon, target));
				} else if (SocialFragment.SERVICE_RSS.equals(service)) {
					tabbedPages.put(id, new SocialRssFeed(this, name, target));
					tabs.add(new Tab(id, name, icon, target));
				} else if (SocialFragment.SERVICE_URL.equals(service)) {
					tabbedPages.put(id, new UrlPage(this, name, target, controlVisibility, false));
					tabs.add(new Tab(id, name, icon, target));
				} else if (SocialFragment.SERVICE_PICTURES.equals(service)) {
					tabbedPages.put(id, new SocialPictures(this, name));
					tabs.add(new Tab(id, name, icon, target));
				}
			}
		}
		
		tabController = new SocialTabController(activity, pager, tabbedPages);
		tabBar = new PagerTabBar(activity, tabController, tabs);
		tabBar.setTabWidget(tabWidget);
		tabBar.setMoreButton(moreButton);

		// Loaded only after the tab widget and more button are attached, so the bar has both views
		// to fill.
		tabBar.load();
	}

	@Override
	public void onPause() {
		super.onPause();
		// tabController is set only in onActivityCreated, so this check covers lifecycle calls
		// that arrive before it exists.
		if (tabController != null)
			tabController.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (tabController != null)
			tabController.resume();
	}

	@Override
	public void onDestroyView() {
		// The pages are built anew in onActivityCreated, so the old ones are let go with the view.
		if (tabController != null)
			tabController.destroy();
		super.onDestroyView();
	}

	/**
	 * Rebuilds the menu in order: drop the old items, start a fresh list, let the current page
	 * fill it through populateActionBarMenuItems, then install it.
	 */
	public void updateActionBar(String actionBarTitle) {
		setActionBarTitle(actionBarTitle);
		removeMenuItems();
		actionbarMenuItems = new ArrayList<View>();
		populateActionBarMenuItems(actionbarMenuItems);
		setMenuItems();
	}

	public void launchFragment(Fragment fragment) {
		addFragment(fragment);
	}

	@Override
	public void handleUrl(String url) {
		PanesURILauncher.launchUri(this.activity, Uri.parse(url), this);
	}

	@Override
	public void launchActivityForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void launchActivity(Intent intent) {
		startActivity(intent);
	}

	@Override
	public void finishActivity() {
		this.getActivity().finish();
	}

	private class SocialTabController extends PagerTabController {

		public SocialTabController(Context context, ViewPager pager) {
			super(context, pager);
		}

		public SocialTabController(Context context, ViewPager pager,
				Map<String, Page> tabbedPages) {
			super(context, pager, tabbedPages);
		}

		/**
		 * Cause this controlled PagerView to open one of the pages as
		 * identified by pageId
		 * 
		 * @param pageId
		 *            identifies the page to view
		 */
		public void openPage(String pageId) {
			// An unknown page id does nothing. Otherwise the old page is captured before
			// switching, because getCurrentPage reports the new one afterwards. Then the old page
			// is hidden and the new one shown.
			if (mPageIndex.containsKey(pageId)) {
				Page oldPage = getCurrentPage();
				int index = mPageIndex.get(pageId);
				// Passing false jumps straight to the page without the scroll animation.
				mPager.setCurrentItem(index, false);
				Page newPage = mPageAdapter.getPage(index);
				
				// Only URL pages are logged, with their target as the action detail.
				if (newPage instanceof UrlPage)
				{
					String target = ((UrlPage)newPage).getTarget();
					UserDatabase.logAction(SocialFragment.this.getContext(), "Social Screen URL Opened", target);
				}

				if (oldPage != null) {
					oldPage.onHide();
				}

				newPage.onShow();
			}
		}

	}

	@Override
	protected void populateActionBarMenuItems(List<View> items) {
		Page currentPage = tabController.getCurrentPage();
		if (currentPage != null) {
			currentPage.updateMenuItems(items);
		}
	}

	@Override
	public Context getContext() {
		// Falls back to the stored activity when the fragment is no longer attached and
		// getActivity returns null.
		if (this.getActivity() != null)
			return this.getActivity();
		else
			return this.activity;
	}

	@Override
	public void runOnUiThread(Runnable runnable) {
		getActivity().runOnUiThread(runnable);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1006: choose picture, 1007: take picture, 1008: upload picture
		if (resultCode == Activity.RESULT_OK && requestCode == FMPanesActivity.RequestCodes.SOCIAL_PHOTOS_SELECT_PICTURE) {
			// A null intent is passed on as a null Uri instead of being read.
			SocialPictures.onChoosePicture(activity, (data != null)?data.getData():null);
		} else if (resultCode == Activity.RESULT_OK && requestCode == FMPanesActivity.RequestCodes.SOCIAL_PHOTOS_TAKE_PICTURE) {
			SocialPictures.onTakePicture(activity, (data != null)?data.getData():null);
		} else if (requestCode == FMPanesActivity.RequestCodes.SOCIAL_PHOTO_UPLOAD) {
			if (resultCode == Activity.RESULT_OK) {
				Crouton.makeText(activity,
						SyncEngine.localizeString(
								activity, "Your picture has been uploaded."),
						de.keyboardsurfer.android.widget.crouton.Style.CONFIRM).show();
				// The success is logged before the connectivity check, so it is recorded even when
				// the refresh is skipped.
				UserDatabase
						.logAction(
								activity,
								"Photo Upload Successful",
								STATS_SCREEN_IDENTIFIER);
				
				// The picture list is refreshed only on a connection that is not captured Wi-Fi.
				ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
					@Override
					public void onConnectionDetermined(boolean connected, boolean capturedWifi) {
						if (connected && !capturedWifi) {
							SocialPictures.updatePictures(activity);
						}
					}
				});
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Crouton.makeText(activity,
						SyncEngine.localizeString(activity,
								"There was an error uploading this picture. Please try again later."),
						de.keyboardsurfer.android.widget.crouton.Style.ALERT)
						.show();
				UserDatabase
						.logAction(activity, "Photo Upload Failed", STATS_SCREEN_IDENTIFIER);
			}
		}
	}
	
	public boolean handleScreen(String screen) {
		// Always returns false, so no screen name is handled here.
		return false;
	}
}
