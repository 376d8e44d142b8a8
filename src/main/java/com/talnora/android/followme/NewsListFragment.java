/*
 * Shows the news items stored in the local newsItems table, either as one flat list for a single
 * feed or as one section per feed holding its newest items. Once the activity exists, init counts
 * the distinct feed names and starts one of two AsyncTasks, each of which reads the database in
 * the background and binds an adapter in onPostExecute. A pull-to-refresh first checks
 * connectivity, then runs UpdateNewsList, which syncs newsItems and repeats the same
 * single-or-sectioned choice. Both adapters use the image loader, icon path and display options
 * that init stores, so init must run before any row is built.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.NewsItem;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements OnRefreshListener so the swipe gesture on swipeView calls onRefresh.
 */
public class NewsListFragment extends TimedFragment implements SwipeRefreshLayout.OnRefreshListener {

	String title;
	SwipeRefreshLayout swipeView;

	/**
	 * Sized by InitMultipleNewsListTask to the number of feeds and filled in cursor order, one
	 * slot per feed.
	 */
	String[] allFeedNames;
	
	public NewsListFragment(){
		fragmentTag = TAG;
	}

	public static final String TAG = "NewsListFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.news_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("News");

		// Runs here rather than in onCreateView because it needs both activity and parentView, and
		// the list tasks it starts bind views inside parentView.
		init();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	//ImageLoader stuff:
	ImageLoader imageLoader;
	String disclosureIconPath;
	DisplayImageOptions defaultOptions;

	private void init() {
		imageLoader = ImageLoader.getInstance();
		// Resolved once and reused for every row's arrow image in both adapters.
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

		defaultOptions = ListUtils.getListDisplayImageOptions();

		swipeView = (SwipeRefreshLayout) parentView.findViewById(R.id.swipeRefreshView);
		swipeView.setOnRefreshListener(this);
		swipeView.setEnabled(true);

		Bundle args = getArguments();

		// Only the row count of this cursor is used, to choose between the two layouts.
		QueryResults feedNamesCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName",null);

		// Because && binds tighter than ||, a feedName argument forces the single list, and
		// otherwise zero or one feed also gives it; for example, no arguments and three feeds
		// gives the sectioned list.
		int numFeeds = feedNamesCursor.getCount();

		// Only if there's one feedName in the table, or if a specific feedName is in the arguments, display a single newsList
		if (args != null && args.containsKey("feedName") || numFeeds <= 1) {
			setupSingleNewsList();
		} else {
			setupMultipleNewsList();
		}
	}

	@Override
	public void onRefresh() {
		syncNewsItems();
	}

	public void syncNewsItems(){
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2(){
			@Override
			public void onConnectionDetermined(boolean connSuccess, boolean capturedWifi) {
				// Sync only on a live connection that is not captured Wi-Fi; otherwise nothing
				// runs and the spinner is stopped.
				if(connSuccess && !capturedWifi){
					// On this path the spinner keeps turning until UpdateNewsList.onPostExecute
					// stops it.
					new UpdateNewsList().execute();
				} else if(swipeView != null){
					swipeView.setRefreshing(false);
				}
			}
			
		});
	}

	private void setupSingleNewsList() {
		new InitSingleNewsListTask().execute();
	}

	private void setupMultipleNewsList() {
		new InitMultipleNewsListTask().execute();
	}

	/**
	 * extras must not be null; with a feedName key the new fragment opens straight into that
	 * feed's single list, and without it init decides by the feed count.
	 */
	public static TimedFragment handleNewsAction(Context activity, HashMap<String, String> extras) {
		NewsListFragment nlf = new NewsListFragment();
		
		if(extras.containsKey("feedName")){
			Bundle arg = new Bundle();
			arg.putString("feedName", extras.get("feedName"));
			nlf.setArguments(arg);
		}
		return nlf;
	}

	private class UpdateNewsList extends AsyncTask<Void, Void, QueryResults> {
		@Override
		protected QueryResults doInBackground(Void... params) {
			// Takes the highest recorded version for newsItems as the base for the sync.
			QueryResults currentVersionCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT currentVersion FROM manifests WHERE tableName = 'newsItems' ORDER BY currentVersion DESC LIMIT 1",null);
			int currentVersion;

			if(currentVersionCursor.moveToFirst()){
				currentVersion = currentVersionCursor.getInt(0);
			} else { // No manifest entry for newsItems; fall back to the current show version
				currentVersion = SyncEngine.getCurrentShowVersion(activity);
			}

			// Runs on the background thread, and the feed names are queried again only after it
			// returns, so the count below reflects the synced data.
			SyncEngine.entitySync(activity, "newsItems", currentVersion);

			return FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName",null);
		}

		@Override
		public void onPostExecute(QueryResults results) {
			// Repeats init's choice, so a refresh can move between the single and sectioned
			// layouts when the number of feeds changes.
			Bundle args = getArguments();

			int numFeeds = results.getCount();

			// Only if there's one feedName in the table, or if a specific feedName is in the arguments, display a single newsList
			if (args != null && args.containsKey("feedName") || numFeeds <= 1) {
				setupSingleNewsList();
			} else {
				setupMultipleNewsList();
			}

			if(swipeView != null)
				swipeView.setRefreshing(false);
		}
	}

	/**
	 * Adapter for one feed's section in the sectioned list; it also has to render the "Read
	 * more..." placeholder rows, which carry no date.
	 */
	private class NewsAdapter extends BaseAdapter {
		Context ctx;
		List<NewsItem> items;
		SimpleDateFormat captionFormat;

		public NewsAdapter(Context context, List<NewsItem> items) {
			this.ctx = context;
			this.items = items;
			// The quoted literal prefixes every caption with "Posted at ", followed by the
			// localized pattern or, if none is given, the fallback: weekday, month name, day and
			// 24-hour time.
			captionFormat = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(ctx,"dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
			// Times are shown in the zone the database supplies rather than the device's zone.
			captionFormat.setTimeZone(FMDatabase.getTimeZone(activity));
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row;
			// For recycling
			ListViewHolder vh;
			// A holder is built only for a fresh row; recycled rows reuse theirs, so each row view
			// starts its icon load only once.
			if (convertView == null) {
				vh = new ListViewHolder();
				row = ListUtils.getListLayout(ctx);

				vh.listTitle = (TextView) row.findViewById(R.id.list_complex_title);
				vh.listCaption = (TextView) row.findViewById(R.id.list_complex_caption);
				vh.arrow = (ImageView) row.findViewById(R.id.arrow);

				imageLoader.displayImage(disclosureIconPath, vh.arrow, defaultOptions);

				row.setTag(vh);
			} else {
				row = convertView;
				vh = (ListViewHolder) row.getTag();
			}

			NewsItem newsItem = items.get(position);

			vh.listTitle.setText(newsItem.title);
			// Placeholders are recognized by their localized title alone, so a real item with
			// exactly that title would also lose its caption.
			if(!newsItem.title.equals(SyncEngine.localizeString(ctx,"Read more..."))){
				vh.listCaption.setText(captionFormat.format(newsItem.date));
				vh.listCaption.setVisibility(View.VISIBLE);
			} else {
				vh.listCaption.setVisibility(View.GONE);
			}

			return row;
		}



	}

	/**
	 * Flat-list adapter for the single-feed or all-feeds view; every row shows a caption, because
	 * each item comes from the table with a date.
	 */
	private class SingleNewsListAdapter extends BaseAdapter {
		Context ctx;
		List<NewsItem> results;
		SimpleDateFormat captionFormat;

		public SingleNewsListAdapter(Context context, int layout, List<NewsItem> results, String[] from, int[] to) {
			this.ctx = context;
			this.results = results;
			captionFormat = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(ctx,"dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
			captionFormat.setTimeZone(FMDatabase.getTimeZone(activity));
		}

		@Override
		public Object getItem(int position) {
			return results.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row;
			// For recycling
			ListViewHolder vh;
			if (convertView == null) {
				vh = new ListViewHolder();
				row = ListUtils.getListLayout(ctx);

				vh.listTitle = (TextView) row.findViewById(R.id.list_complex_title);
				vh.listCaption = (TextView) row.findViewById(R.id.list_complex_caption);
				vh.arrow = (ImageView) row.findViewById(R.id.arrow);

				imageLoader.displayImage(disclosureIconPath, vh.arrow, defaultOptions);

				row.setTag(vh);
			} else {
				row = convertView;
				vh = (ListViewHolder) row.getTag();
			}

			NewsItem newsItem = results.get(position);

			vh.listTitle.setText(newsItem.title);
			vh.listCaption.setText(captionFormat.format(newsItem.date));
			vh.listCaption.setVisibility(View.VISIBLE);


			return row;
		}

	}

	/**
	 * Builds the sectioned list: the background step reads the feed names and prepares the caption
	 * format, and onPostExecute adds a section for each feed.
	 */
	private class InitMultipleNewsListTask extends AsyncTask<Void, Void, Void> {

		QueryResults feedNames;
		SimpleDateFormat captionFormat;

		@Override
		protected Void doInBackground(Void... params) {
			title = SyncEngine.localizeString(activity,"News");
			setActionBarTitle(title);


			captionFormat = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(activity,"dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
			captionFormat.setTimeZone(FMDatabase.getTimeZone(activity));

			// upper() makes the section order ignore case, so feeds named "beta" and "Alpha"
			// appear as Alpha, then beta.
			feedNames = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName ORDER BY upper(feedName)",null);
			allFeedNames = new String[feedNames.getCount()];

			return null;

		}

		@Override
		public void onPostExecute(Void v) {
			SeparatedListAdapter adapter = new SeparatedListAdapter(activity);

			List<NewsItem> news;
			// The cursor starts before its first row, so moveToNext visits every feed once.
			while(this.feedNames.moveToNext()){
				news = new LinkedList<NewsItem>();

				allFeedNames[this.feedNames.getPosition()] = this.feedNames.getString(0);

				List<NewsItem> newsItems = null;

				try {
					// The limit of four fetches one more than a section shows; the fourth item
					// only tells the code that more exist.
					newsItems = CoreAppsDatabase.getInstance(activity).query(NewsItem.class, "feedName = ?", new String[] { this.feedNames.getString(0) }, "date DESC, upper(title)", "4");

				}catch (Exception e){
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}

				// A feed whose query failed or returned no items gets no section at all.
				if(newsItems != null && newsItems.size() > 0) {

					// Sections show the first item, then the items at indexes 1 and 2, so at most
					// three real rows appear.
					news.add(newsItems.get(0));

					for(int i = 1; i < 3 && i < newsItems.size(); i++){
						news.add(newsItems.get(i));
					}

					// True only when all four rows came back; for example, five stored items give
					// three rows plus "Read more...", while three stored items give three rows and
					// no placeholder.
					if(newsItems.size() > 3){
						// The placeholder carries only a title and feedName, which is all the
						// click handler below reads from it.
						NewsItem rm = new NewsItem();
						rm.title = SyncEngine.localizeString(activity,"Read more...");
						rm.feedName = this.feedNames.getString(0);
						news.add(rm);
					}

					adapter.addSection(this.feedNames.getString(0), new NewsAdapter(activity,news));
				}

				final ListView lv = (ListView) parentView.findViewById(android.R.id.list);
				lv.setAdapter(adapter);
				// Rows react only after a connectivity check reports an established connection.
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					
					@Override
					public void onItemClick(AdapterView<?> list, View view, final int position, long id) {
						ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener(){
							
							@Override
							public void onConnectionEstablished() {
								NewsItem item = (NewsItem) lv.getItemAtPosition(position);

								// A placeholder opens a new fragment for its feed, which then
								// shows that feed's full single list.
								if(item.title.equals(SyncEngine.localizeString(activity,"Read more..."))){
									Fragment nf = new NewsListFragment();
									Bundle args = new Bundle();
									args.putString("feedName", item.feedName);
									nf.setArguments(args);
									if (activity != null && activity instanceof FragmentLauncher) {
										((PanesActivity) activity).addFragment(NewsListFragment.this, nf);
									}

								} else {
									// Items without a permalink do nothing when tapped; the others
									// open their link through an ACTION_VIEW intent.
									if(item.permalink != null){
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse(item.permalink));
										startActivity(intent);
									}
								}

							}
						});
					}
				});
			}

		}
	}

	/**
	 * Builds the flat list; the background step picks which items to load and sets the title, and
	 * onPostExecute binds them.
	 */
	private class InitSingleNewsListTask extends AsyncTask<Void, Void, Void> {
		List<NewsItem> news;

		@Override
		protected Void doInBackground(Void... params) {
			Bundle args = getArguments();

			// With a feedName argument only that feed is loaded, with the feed name as title and
			// timed id; otherwise items from every feed are loaded under the "News" title.
			if(args != null && args.containsKey("feedName")) {
				try {
					// No limit is given here, so every item in the feed is listed, newest first,
					// with ties ordered by title regardless of case.
					news = CoreAppsDatabase.getInstance(activity).query(NewsItem.class, "feedName = ?", new String[] { args.getString("feedName") }, null, "date DESC, upper(title)");

				}catch (Exception e){
					e.printStackTrace();
					FMApplication.handleSilentException(e);
					// A failed query leaves an empty list instead of a null one, so the adapter
					// can still be built.
					news = new ArrayList<NewsItem>();
				}


				setActionBarTitle(args.getString("feedName"));

				setTimedId(args.getString("feedName"));
			} else {

				try {
					news = CoreAppsDatabase.getInstance(activity).query(NewsItem.class, null, null, null, "date DESC, upper(title)");

				}catch (Exception e){
					e.printStackTrace();
					FMApplication.handleSilentException(e);
					news = new ArrayList<NewsItem>();
				}

				setActionBarTitle(SyncEngine.localizeString(activity,"News"));
			}

			return null;

		}

		@Override
		public void onPostExecute(Void v) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setFastScrollEnabled(false);

			SingleNewsListAdapter adapter =  new SingleNewsListAdapter(activity, 
					R.layout.generic_list_row, 
					news,
					new String[] {"title"}, 
					new int[] { R.id.list_complex_title });

			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> list, View view, int position, long id) {
					// The item is read from the list's own adapter, which is the
					// SingleNewsListAdapter set just above.
					NewsItem newsItem = (NewsItem) list.getAdapter().getItem(position);

					if(newsItem.permalink != null){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(newsItem.permalink));
						startActivity(intent);
					}

				}
			});

		}		
	}

}
