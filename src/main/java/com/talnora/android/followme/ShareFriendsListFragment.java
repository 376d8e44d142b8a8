/*
 * Lets the user pick friends, read from the local user database, to receive a link to an
 * exhibitor, product, event or global activity feed item. The first list row instead hands the
 * link to the system share chooser. handleShareAction turns a key map into the fragment's type and
 * id arguments and adds it through the pane activity. InitializeShareTask loads localized strings,
 * theme variables and the link in the background, then binds a ShareFriendsAdapter. Tapping a
 * friend toggles selectedMap and rebuilds the adapter, and Next runs Share, which passes the
 * selected server ids and the link to SendMessageFragment. selectedMap is created inside
 * InitializeShareTask, so item clicks and Next depend on that task having run.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.Utils.Crypt;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareFriendsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {

	public static final String TAG = "ShareFriendsListFragment";

	/**
	 * Static, so the instance and the display options are created once, on the first
	 * initialization, and then shared by every instance of this fragment.
	 */
	private static ImageLoader imageLoader;
	private static DisplayImageOptions options;

	Map<String, ThemeVariable> themeVariables;
	/**
	 * Keys are friend server ids. A friend counts as selected only while its key maps to true, and
	 * deselecting removes the key.
	 */
	Map<String, Boolean> selectedMap;
	TextView next;
	String shareString;
	String shareUsing;
	String emptyString;
	String language;
	
	/**
	 * Built lazily by getShareUrl and cached, so the database lookups and timed-action calls
	 * happen once per fragment instance.
	 */
	private String shareUrl;

	public ShareFriendsListFragment() {
		super();
		fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState, 
				R.layout.generic_list_with_search);
		// The search bar is hidden because filterList does nothing for this list.
		v.findViewById(androidx.appcompat.R.id.search_bar).setVisibility(View.GONE);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	private void init() {
		new InitializeShareTask().execute();
	}

	@Override
	public void filterList() {
		// unneeded
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
		// Position 0 is the options row. Later positions are friends, and the adapter's getItem
		// subtracts one to find them.
		if (pos == 0) {
			moreSharingOptions();
		} else {
			toggleSelected((Friend) ((ListView) parentView.findViewById(android.R.id.list)).getAdapter().getItem(pos));
			// The whole adapter is rebuilt so the checkmarks redraw, which re-queries and
			// re-decrypts every friend row on each tap.
			updateFriendsList();
		}
	}

	private void updateFriendsList() {
		new UpdateFriendsListTask().execute();
	}

	private void initMap() {
		selectedMap = new HashMap<>();
	}

	private List<Friend> getFriends() {
		List<Friend> friends = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT firstName, lastName, serverId, encryptedAsJson FROM friends ORDER BY lastName", null);
			while (cursor.moveToNext()) {
				Friend friend = new Friend();
				friend.firstName = cursor.getString(0);
				friend.lastName = cursor.getString(1);
				friend.serverId = cursor.getString(2);
				// Each row's fourth column is decrypted with the friend's server id, and only its
				// profile_image_url field is kept.
				friend.profileThumbUrl = Crypt.decryptAsJson(activity, friend.serverId, "",
						cursor.getString(3)).optString("profile_image_url");
				friends.add(friend);
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return friends;
	}

	private boolean isFriendSelected(Friend friend) {
		// Friends with no entry in the map are treated as unselected.
		if (selectedMap.containsKey(friend.serverId)) {
			return selectedMap.get(friend.serverId);
		}
		return false;
	}

	private void toggleSelected(Friend f) {
		if (isFriendSelected(f)) {
			// The key is removed rather than set to false, so selectedMap.isEmpty() is true
			// exactly when nobody is selected, which the Next check relies on.
			selectedMap.remove(f.serverId);
		} else {
			selectedMap.put(f.serverId, true);
		}
	}

	@Override
	protected void populateActionBarMenuItems(List<View> list) {
		// updateNoFriendsMessage later shows or hides this button, so it must exist before either
		// initialization task finishes.
		next = new TextView(activity);
		next.setText(SyncEngine.localizeString(activity, "Next"));
		next.setTextColor(Color.WHITE);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (selectedMap.isEmpty()) {
					new AlertDialog.Builder(activity).setTitle(
							SyncEngine.localizeString(activity, "No friends selected")).setMessage(
									SyncEngine.localizeString(activity, "shareNoFriendsSelected",
											"You must select at least one friend")).setNegativeButton(
													SyncEngine.localizeString(activity, "OK"), null)
													.create().show();
				} else {
					share();
				}
			}
		});
		list.add(next);
	}

	private void moreSharingOptions() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		// shareString is the optional translated title followed by the deep link, as built in
		// getShareUrl.
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareString);
		UserDatabase.logAction(activity, "Sharing Externally", getSharedItemId());
		startActivity(Intent.createChooser(sharingIntent, shareUsing));
	}

	private void share() {
		new Share().execute();
	}

	/**
	 * The first key found, in the order exhibitor, product, session, globalActivityFeed, picks the
	 * type. For example, a session maps to type event, and the global feed takes its id from ga_id
	 * instead. A null or empty map does nothing. A map with none of these keys still opens the
	 * fragment, but with no type or id.
	 */
	public static void handleShareAction(Activity activity, HashMap<String, String> map, Fragment fragment) {
		if (map != null && !map.isEmpty()) {
			Bundle bundle = new Bundle();
			if (map.containsKey("exhibitor")) {
				bundle.putString("type", "exhibitor");
				bundle.putString("id", map.get("exhibitor"));
			} else if (map.containsKey("product")) {
				bundle.putString("type", "product");
				bundle.putString("id", map.get("product"));
			} else if (map.containsKey("session")) {
				bundle.putString("type", "event");
				bundle.putString("id", map.get("session"));
			} else if (map.containsKey("globalActivityFeed")) {
				bundle.putString("type", "globalActivityFeed");
				bundle.putString("id", map.get("ga_id"));
			}

			if (activity instanceof FlexibleActionBarActivity) {
				// The current back stack depth is stored so that Share can pass it on to
				// SendMessageFragment.
				bundle.putInt("initialFragmentIndex", ((FlexibleActionBarActivity) activity)
						.getSupportFragmentManager().getBackStackEntryCount());
			}

			ShareFriendsListFragment shareFriends = new ShareFriendsListFragment();
			shareFriends.setArguments(bundle);
			// The fragment is added only when the activity is a FragmentLauncher; otherwise the
			// bundle and fragment are built and then dropped.
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity) activity).addFragment(fragment, shareFriends);
			}
		}
	}

	private void updateNoFriendsMessage() {
		ListView friendsLv = parentView.findViewById(android.R.id.list);
		TextView noFriendsTv = (TextView) findViewById(R.id.noFriendsTv);
		// One is subtracted for the options row. For example, an adapter count of 1 means no
		// friends, so the message shows and Next hides.
		if (friendsLv.getAdapter().getCount() - 1 > 0) {
			noFriendsTv.setVisibility(View.GONE);
			next.setVisibility(View.VISIBLE);
		} else {
			noFriendsTv.setVisibility(View.VISIBLE);
			next.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces only the adapter. The item click listener set by InitializeShareTask stays attached
	 * to the same ListView.
	 */
	private class UpdateFriendsListTask extends AsyncTask<Void, Void, ListAdapter> {
		@Override
		protected ListAdapter doInBackground(Void... arg0) {
			return new ShareFriendsAdapter(getFriends());
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
			ListView lv = parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);

			updateNoFriendsMessage();
		}

	}

	private void styleNoFriendsMessage() {
		TextView noFriendsTv = (TextView) findViewById(R.id.noFriendsTv);
		noFriendsTv.setText(emptyString);
		// Without theme variables the message keeps its layout's default colours; with them, the
		// text falls back to white when nav-bar-text-fg is absent.
		if (themeVariables != null) {
			if (themeVariables.containsKey("nav-bar-text-fg")) {
				noFriendsTv.setTextColor(Color.parseColor(themeVariables.get("nav-bar-text-fg").value));
			} else {
				noFriendsTv.setTextColor(Color.WHITE);
			}
			if (themeVariables.containsKey("secondary-theme-color")) {
				noFriendsTv.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
			}
		}
	}

	private String getSharedItemId() {
		return getArguments().getString("id");
	}

	/**
	 * The type picks the table and column for the title, which is translated into the loaded
	 * language and gets a trailing space. For example, product id 42 named Widget gives "Widget "
	 * plus the product?product=42 link. The globalActivityFeed type and unmatched types get no
	 * title, and an unmatched type adds no timed action.
	 */
	private String getShareUrl() {
		if (shareUrl == null) {
			String type = getArguments().getString("type", "");
			String id = getSharedItemId();
			String title = "";
			if (type.equals("product")) {
				QueryResults results = FMDatabase.getDatabase(activity).rawQuery(
						"SELECT name FROM products WHERE serverId = ?", new String[] {id});
				if (results.moveToFirst()) {
					title = Translation.getTranslation(activity, "name", results.getString(0), language, id) + " ";
				}
				setTimedAction("Sharing Product");
			} else if (type.equals("exhibitor")) {
				QueryResults results = FMDatabase.getDatabase(activity).rawQuery(
						"SELECT name FROM exhibitors WHERE serverId = ?", new String[] {id});
				if (results.moveToFirst()) {
					title = Translation.getTranslation(activity, "name", results.getString(0), language, id) + " ";
				}
				setTimedAction("Sharing Exhibitor");
			} else if (type.equals("event")) {
				QueryResults results = FMDatabase.getDatabase(activity).rawQuery(
						"SELECT title FROM events WHERE serverId = ?", new String[] {id});
				if (results.moveToFirst()) {
					title = Translation.getTranslation(activity, "title", results.getString(0), language, results.getString(0)) + " ";
				}
				setTimedAction("Sharing Event");
			} else if (type.equals("globalActivityFeed")) {
				setTimedAction("Sharing Global Activity");
			}
			setTimedId(id);

			// The path is the show abbreviation and then the type, and the query repeats the type
			// as its key with the id as its value.
			Uri linkUri = Uri.parse("http://l.applinks.example/" + SyncEngine.abbreviation(activity) + "/" + type + "?" + type + "=" + id);
			shareUrl = title + linkUri;
		}
		return shareUrl;
	}

	private class InitializeShareTask extends AsyncTask<Void, Void, ListAdapter> {
		@Override
		public void onPreExecute() {
			((TextView) findViewById(android.R.id.empty)).setText(
					SyncEngine.localizeString(activity, "No friends to share with"));

			// Both statics are filled on the UI thread before the background work and the adapter
			// need them.
			if (imageLoader == null) {
				imageLoader = ImageLoader.getInstance();
			}

			if (options == null) {
				options = ListUtils.getListDisplayImageOptions();
			}
		}

		@Override
		protected ListAdapter doInBackground(Void... args) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Select Friends"));
			emptyString = SyncEngine.localizeString(activity, "shareNoFriends",
					"You don't currently have any friends at %@ to share with. If you would like to share via other services, select 'More Sharing Options'.").replace(
							"%@", SyncEngine.getShowName(activity));
			shareUsing = SyncEngine.localizeString(activity, "Share using") + ":";
			// language must be loaded before getShareUrl runs, because the title translation uses
			// it.
			language = SyncEngine.getLanguage(activity);
			themeVariables = SyncEngine.getThemeVariables(activity);
			// A new map is made on each initialization, so any earlier selection is discarded.
			initMap();
			shareString = getShareUrl();
			// The first adapter is built from the same getFriends query that later taps rerun.
			return new ShareFriendsAdapter(getFriends());
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
			ListView lv = parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(ShareFriendsListFragment.this);

			styleNoFriendsMessage();
			updateNoFriendsMessage();
			
			helpManager.trigger("ch_tmpl_sharing trigger");
		}
	}

	/**
	 * Friends sit one position lower than in friendList, because row 0 is the options row.
	 */
	private class ShareFriendsAdapter extends BaseAdapter {

		private List<Friend> friendList;

		public ShareFriendsAdapter(List<Friend> list) {
			this.friendList = list;
		}

		// Row 0 is the "More Sharing Options" row; friends follow from row 1.
		@Override
		public int getCount() {
			return friendList.size() + 1;
		}

		@Override
		public Object getItem(int i) {
			// Valid only for positions from 1; onItemClick handles position 0 before calling this.
			return friendList.get(i-1);
		}

		@Override
		public long getItemId(int i) {
			// The options row gets id -1, and friend ids match their index in friendList.
			return i-1;
		}

		// The options row and friend rows use separate view types so their views are not swapped.
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int i) {
			return i == 0 ? 0 : 1;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup container) {
			View convertLayout = convertView;
			ListViewHolder listViewHolder;
			// Views are created only when there is nothing to recycle. The view holder saves the
			// findViewById lookups for later reuse.
			if (convertLayout == null) {
				listViewHolder = new ListViewHolder();
				convertLayout = ListUtils.getListLayout(activity);

				listViewHolder.listTitle = convertLayout.findViewById(R.id.list_complex_title);
				listViewHolder.listCaption = convertLayout.findViewById(R.id.list_complex_caption);
				listViewHolder.listImage = convertLayout.findViewById(R.id.button);
				listViewHolder.listImage2 = convertLayout.findViewById(R.id.arrow);
				convertLayout.setTag(listViewHolder);
			} else {
				listViewHolder = (ListViewHolder) convertLayout.getTag();
			}

			// Friend rows set their own layout parameters to wrap content below.
			if (i > 0) {
				Friend friend = friendList.get(i - 1);
				// The arrow view shows the checkmark. INVISIBLE rather than GONE keeps the row
				// layout the same whether or not a friend is selected.
				if (isFriendSelected(friend)) {
					listViewHolder.listImage2.setImageDrawable(getResources().getDrawable(R.drawable.checked));
					listViewHolder.listImage2.setVisibility(View.VISIBLE);
				} else {
					listViewHolder.listImage2.setVisibility(View.INVISIBLE);
				}
				listViewHolder.listTitle.setText(friend.firstName + " " + friend.lastName);
				// A URL that is null, empty or the literal text "null" falls back to
				// defaultProfilePhoto.
				if (friend.profileThumbUrl != null && friend.profileThumbUrl.length() > 0 && !friend.profileThumbUrl.equals("null")) {
					imageLoader.displayImage(friend.profileThumbUrl, listViewHolder.listImage, options);
					listViewHolder.listImage.setVisibility(View.VISIBLE);
					listViewHolder.listImage.invalidate();
					listViewHolder.listImage.setTag(friend.profileThumbUrl);
				} else {
					imageLoader.displayImage(defaultProfilePhoto, listViewHolder.listImage, options);
					listViewHolder.listImage.setVisibility(View.VISIBLE);
					listViewHolder.listImage.invalidate();
				}
				convertLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			} else {
				TextView title = convertLayout.findViewById(R.id.list_complex_title);
				TextView caption = convertLayout.findViewById(R.id.list_complex_caption);

				title.setText(SyncEngine.localizeString(activity, "More Sharing Options"));
				// These settings undo the single-line, ellipsized title the shared layout may use,
				// so the full label can wrap and sit centered.
				title.setSingleLine(false);
				title.setTypeface(Typeface.DEFAULT_BOLD);
				title.setMaxLines(Integer.MAX_VALUE);
				title.setEllipsize(null);
				title.setGravity(Gravity.CENTER);
				// With no theme variables, or none named btn-bg-color, the row is light gray. The
				// text turns white only when theme variables exist without nav-bar-text-fg.
				if (themeVariables != null) {
					if (themeVariables.containsKey("nav-bar-text-fg")) {
						title.setTextColor(Color.parseColor(themeVariables.get("nav-bar-text-fg").value));
					} else {
						title.setTextColor(Color.WHITE);
					}
					if (themeVariables.containsKey("btn-bg-color")) {
						convertLayout.setBackgroundColor(Color.parseColor(themeVariables.get("btn-bg-color").value));
					} else {
						convertLayout.setBackgroundColor(Color.LTGRAY);
					}
				} else {
					convertLayout.setBackgroundColor(Color.LTGRAY);
				}
				title.setTextSize(16);
				caption.setVisibility(View.GONE);
				listViewHolder.listImage2.setVisibility(View.GONE);
				listViewHolder.listImage.setVisibility(View.GONE);

				AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertLayout.getLayoutParams();
				// The options row is fixed at 50 dp, converted to pixels for the device density.
				layoutParams.height = Graphics.dpToPx(activity, 50);
				convertLayout.setLayoutParams(layoutParams);
			}
			return convertLayout;
		}
	}

	/**
	 * getFriends fills only firstName, lastName, serverId and profileThumbUrl.
	 */
	private class Friend {
		public String profileThumbUrl;
		public String serverId;
		public String company;
		public String firstName;
		public String lastName;
		public String phone;
		public String title;
	}

	private class Share extends AsyncTask<Void, Void, Bundle> {

		ProgressDialog pd;
		private ArrayList<String> selectedServerIds;

		@Override
		public void onPreExecute() {
			// If the fragment is detached, the task cancels itself before showing a dialog, so pd
			// stays null.
			if (isAdded()) {
				selectedServerIds = new ArrayList<>();
				pd = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Share"),
						SyncEngine.localizeString(activity, "Please wait..."), false);
				pd.setCancelable(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						// Cancelling the task means AsyncTask skips onPostExecute, so
						// SendMessageFragment is never opened.
						Share.this.cancel(true);
					}
				});
			} else {
				cancel(true);
			}
		}

		@Override
		protected Bundle doInBackground(Void... arg0) {
			Bundle bundle = new Bundle();

			for (Map.Entry<String, Boolean> entry : selectedMap.entrySet()) {
				String serverId = entry.getKey();
				// toggleSelected only ever stores true, so this keeps every key in the map.
				if (entry.getValue()) {
					selectedServerIds.add(serverId);
				}
			}
			// Several recipients go under "ids" as a list, and exactly one goes under "id". Next
			// blocks the empty case before this runs.
			if (selectedServerIds.size() > 1) {
				bundle.putSerializable("ids", selectedServerIds);
			} else {
				bundle.putString("id", selectedServerIds.get(0));
			}

			// Returns the link cached during initialization instead of querying again.
			bundle.putString("message", getShareUrl());
			bundle.putBoolean("inSidebar", false);
			if (getArguments().containsKey("initialFragmentIndex")) {
				bundle.putInt("initialFragmentIndex", getArguments().getInt("initialFragmentIndex"));
			}
			return bundle;
		}

		@Override
		public void onPostExecute(Bundle result) {
			// The dialog is dismissed even when the fragment is no longer added, so it is not left
			// on screen.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			if (isAdded() && !isCancelled()) {
				// The recipient count is logged as a string, for example "3" for three selected
				// friends.
				UserDatabase.logAction(activity, "Composing Share Message For Friends", Integer.toString(selectedServerIds.size()));

				SendMessageFragment sendFragment = new SendMessageFragment();
				sendFragment.setArguments(result);
				addFragment(sendFragment);
			}
		}

	}
}
