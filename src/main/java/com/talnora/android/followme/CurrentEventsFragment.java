/*
 * Builds the "What's On Now" list of top-level, listed events from the show database. It also
 * offers static helpers that decide whether the dashboard links to this screen and how many events
 * it would show. After the activity is created, init() styles the list and starts a single-thread
 * executor that launches a new SetupAdapterTask about every ten seconds. A broadcast of
 * "eventUpdated" runs the same task through updateUI(). Each task fills three possible sections:
 * events running now, events starting within 30 minutes, and, when nothing else is left today, the
 * first half hour of tomorrow's events. Stored event dates are seconds since the epoch and
 * durations are minutes, so the code keeps converting to milliseconds.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.Utils.FileSys;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.events.EventDetailFragment;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows the list and opens an EventDetailFragment when a row is tapped; its receiver
 * and refresh executor live from onActivityCreated until onDestroy.
 */
public class CurrentEventsFragment extends TimedFragment implements
		AdapterView.OnItemClickListener {
	/**
	 * Also copied into fragmentTag by the constructor.
	 */
	public static final String TAG = "CurrentEventsFragment";
	public static final String CAPTION_CONTEXT = "Events";

	/**
	 * Filled from getArguments() in init().
	 */
	Bundle extras;
	/**
	 * Holds only the task started by the ten-second timer, so cancelListRefreshTimer can cancel
	 * it.
	 */
	SetupAdapterTask setupAdapterTask;
	private ListAdapter listAdapter;

	/**
	 * refreshInProgress is set in onPreExecute and cleared at the end of onPostExecute, so timer
	 * ticks skip while a task is running. initialized turns true after the first adapter is shown,
	 * and from then on onCreateView keeps the metrics it already loaded.
	 */
	boolean refreshInProgress = false,
			initialized = false;
	/**
	 * First visible row index, kept current by the scroll listener and restored after each adapter
	 * swap.
	 */
	int scrollPosition = 0;
	/**
	 * Null when no refresh timer is running; cancelListRefreshTimer sets it back to null after
	 * shutting it down.
	 */
	ScheduledThreadPoolExecutor listRefreshExecutor;
	/**
	 * Built once and reused, so repeated refreshes with no events do not pile up dialogs.
	 */
	AlertDialog alertDialog = null;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;

	String language;

	/**
	 * Styling for the "default" list; table and row are sub-objects of listMetrics.
	 */
	JSONObject tableMetrics, rowMetrics, listMetrics;

	String bookmarkIconPath,
			bookmarkIconActivePath, disclosureIconPath;

	/**
	 * Pixel sizes computed in init() from dp: bookmark button 30 dp, adornment 16 dp, and a
	 * disclosure arrow that defaults to 16 dp.
	 */
	int buttonSize, adornmentSize, disclosureSize;

	/**
	 * Sets fragmentTag so the base class can identify this fragment by TAG.
	 */
	public CurrentEventsFragment() {
		super();
		this.fragmentTag = TAG;
	}

	/**
	 * Returns true only when the "whatsNow" feature is enabled and the dashboard has a buttonGrid
	 * holding a button whose target is "whatsNow". The dashboard JSON comes from the first source
	 * that yields one: the screens table, then the show record, then the bundled raw dashboard
	 * file.
	 */
	public static boolean isDashboardIconPresent(Context c) {
		// The feature flag defaults to enabled when it is not set.
		if (!SyncEngine.isFeatureEnabled(c, "whatsNow", true))
			return false;
		String language = SyncEngine.getLanguage(c);
		JSONArray buttonGrid = null;
		JSONObject dash = null;
		// Takes the dashboard row from the screens table and passes its JSON through Translation
		// for the current language before parsing.
		QueryResults qr = FMDatabase.getDatabase(c).rawQuery(
				"SELECT json FROM screens WHERE name = ?",
				new String[] { "dashboard" });
		if (qr.moveToFirst()) {
			try {
				dash = new JSONObject(
						Translation.getScreenTranslation(c, "dashboard",
								qr.getString(0), language));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Used only when the screens table gave no parseable dashboard.
		JSONObject showRecord = SyncEngine.getShowRecord(c);
		JSONArray screens = showRecord != null ? showRecord.optJSONArray("screens") : null;
		if (screens != null && dash == null) {
			// Fall back to the dashboard from the show record
			for (int i = 0; i < screens.length(); i++) {
				JSONObject current = screens.optJSONObject(i);
				// There is no break here, so if several entries are named "dashboard", the last
				// one wins.
				if (current.optString("name").equals("dashboard")) {
					// Check for custom Translated screen
					String trans = Translation.getScreenTranslation(c,
							"dashboard", null, language);
					if (trans != null) {
						try {
							dash = new JSONObject(trans);
						} catch (Exception e) {
							e.printStackTrace();
							dash = current;
						}
					} else {
						dash = current;
					}
				}
			}
		}
		
		// Last resort: the dashboard bundled as a raw resource. If parsing fails, dash stays null.
		if (dash == null) {
			try {
				dash = new JSONObject(FileSys.readRawTextFile(c, R.raw.dashboard));
			} catch (JSONException e) {
				// Do nothing, dashboard will end up null
			}
		}
		
		// Only the first content entry of type "buttonGrid" is searched. Its own "content" array
		// holds the buttons.
		JSONArray content = dash.optJSONArray("content");
		if (content == null)
			return false;
		for (int i=0; i<content.length(); i++) {
			JSONObject current = content.optJSONObject(i);
			if ("buttonGrid".equals(current.optString("type"))) {
				buttonGrid = current.optJSONArray("content");
				break;
			}
		}
		if (buttonGrid == null) {
			return false;
		}
		
		// A single button with target "whatsNow" is enough to return true.
		for (int i = 0; i < buttonGrid.length(); i++) {
			JSONObject button = buttonGrid.optJSONObject(i);
			if ("whatsNow".equals(button.optString("target"))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Counts the rows the list would show, using the same three windows as SetupAdapterTask.
	 * Events running now that end at least 10 minutes from now are counted, plus events starting
	 * within the next 30 minutes. If that total is zero and nothing else starts today, events in
	 * the first 30 minutes of tomorrow's schedule are counted. A query that throws adds nothing,
	 * and the count goes on from the next step.
	 */
	public static int getEventsCount(Context c) {
		ShowDatabase db = FMDatabase.getDatabase(c);
		Calendar now = new GregorianCalendar(FMDatabase.getTimeZone(c));
		int count = 0;
		Calendar start = null;
		QueryResults qr = null;
		//Check for events started today that are still running
		try {
			// Lower bound for "started today". Only hour, minute and millisecond are reset, so the
			// bound falls within the first minute of today; dividing by 1000 below turns it into
			// seconds to match the date column.
			start = new GregorianCalendar(FMDatabase.getTimeZone(c));
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 0);
			start.set(Calendar.MILLISECOND, 1);

			qr = db.rawQuery("SELECT date, duration" + " FROM events"
					+ " WHERE date <= ?" + " AND date >= ?"
					+ " AND parentId IS NULL AND unlisted = 0", new String[] {
					Long.toString(now.getTimeInMillis() / 1000),
					Long.toString(start.getTimeInMillis() / 1000) });
			// The end test runs in Java because it needs the duration. Example: date 36000 s with
			// a duration of 90 minutes ends at (36000 + 5400) * 1000 = 41,400,000 ms, and it
			// counts only if that is at or after now plus 10 minutes.
			if (qr.getCount() > 0) {
				Calendar nowplus10m = new GregorianCalendar(
						FMDatabase.getTimeZone(c));
				nowplus10m.add(Calendar.MINUTE, 10);
				long nowplus10mMillis = nowplus10m.getTimeInMillis();
				boolean endsAfterNowPlus10m = false;
				// qr starts before the first row, so moveToNext visits every row, including the
				// first.
				while (qr.moveToNext()) {
					endsAfterNowPlus10m = (qr.getLong(0) + (qr.getLong(1)*60)) * 1000 >= nowplus10mMillis ? true
							: false;
					if (endsAfterNowPlus10m) {
						count++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//Check for upcoming events
		try {
			// Window from now to now plus 30 minutes, compared in seconds.
			Calendar futureTime = new GregorianCalendar(FMDatabase.getTimeZone(c));
			futureTime.add(Calendar.MINUTE, 30);

			qr = db.rawQuery("SELECT count(serverId)" + " FROM events"
					+ " WHERE date >= ?" + " AND date <= ?"
					+ " AND parentId IS NULL AND unlisted = 0", new String[] {
					Long.toString(now.getTimeInMillis() / 1000),
					Long.toString(futureTime.getTimeInMillis() / 1000) });
			if (qr.moveToFirst()) {
				count += qr.getInt(0);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		//If nothing is on now and nothing else is left today, show something for tomorrow
		if (count <= 0 && !hasMoreEventsToday(c)) {
			// Tomorrow spans from just after midnight to 23:59 in the show's time zone.
			try {
				Calendar tomorrow = new GregorianCalendar(FMDatabase.getTimeZone(c));
				tomorrow.add(Calendar.DATE, 1);
				tomorrow.set(Calendar.HOUR_OF_DAY, 0);
				tomorrow.set(Calendar.MINUTE, 0);
				tomorrow.set(Calendar.MILLISECOND, 1);
				Calendar tomorrowend = new GregorianCalendar(FMDatabase.getTimeZone(c));
				tomorrowend.setTime(tomorrow.getTime());
				tomorrowend.set(Calendar.HOUR_OF_DAY, 23);
				tomorrowend.set(Calendar.MINUTE, 59);
				tomorrowend.set(Calendar.MILLISECOND, 999);
				// The date is multiplied by 1000 in SQL so the result can go straight into
				// setTimeInMillis. LIMIT 1 with ascending order picks tomorrow's earliest event.
				qr = db.rawQuery("SELECT (date * 1000) FROM events"
						+ " WHERE date >= ?" + " AND date <= ?"
						+ " AND parentId IS NULL AND unlisted = 0" + " ORDER BY date ASC"
						+ " LIMIT 1", new String[] {
						Long.toString(tomorrow.getTimeInMillis() / 1000),
						Long.toString(tomorrowend.getTimeInMillis() / 1000) });
				// With no event tomorrow, the window keeps starting just after midnight.
				if (qr.moveToFirst()) {
					tomorrow.setTimeInMillis(qr.getLong(0));
				}
				 
				// Counts events starting within 30 minutes of tomorrow's first event, with the
				// first event included.
				Calendar tomorrow30 = new GregorianCalendar(
						FMDatabase.getTimeZone(c));
				tomorrow30.setTimeInMillis(tomorrow.getTimeInMillis());
				tomorrow30.add(Calendar.MINUTE, 30);
				qr = db.rawQuery("SELECT count(serverId)" + " FROM events"
						+ " WHERE date >= ?" + " AND date <= ?"
						+ " AND parentId IS NULL AND unlisted = 0", new String[] {
						Long.toString(tomorrow.getTimeInMillis() / 1000),
						Long.toString(tomorrow30.getTimeInMillis() / 1000) });
				if (qr.moveToFirst()) {
					count += qr.getInt(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return count;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the shared simple_list layout through the base class overload.
		parentView = onCreateView(inflater, container, savedInstanceState,
				R.layout.simple_list);
		// Metrics load only before the first adapter has been shown, so a view recreated later
		// reuses the loaded values.
		if (!initialized) {
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
		}
		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Registered here and unregistered in onDestroy; each broadcast triggers updateUI.
		LocalBroadcastManager.getInstance(activity).registerReceiver(
				mMessageReceiver, new IntentFilter("eventUpdated"));

		init();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows come from the SeparatedListAdapter, and this cast assumes the clicked position
		// holds an Event.
		Event e = (Event) parent.getItemAtPosition(position);

		// Create new fragment and pass along serverId of the selected item
		Bundle args = new Bundle();
		args.putString("id", e.serverId);
		Fragment newFragment = new EventDetailFragment();
		newFragment.setArguments(args);
		// The detail fragment opens only when the host activity is a FragmentLauncher; otherwise
		// the click does nothing.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, newFragment);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the timer before the receiver is removed, so no scheduled refresh starts after
		// destruction.
		cancelListRefreshTimer();

		LocalBroadcastManager.getInstance(activity).unregisterReceiver(
				mMessageReceiver);
	}

	/**
	 * Refreshes the list at once, outside the ten-second timer.
	 */
	public void updateUI() {
		// Save scroll position, otherwise we can lose it on refresh
		ListView list = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = list.getFirstVisiblePosition();

		// This task is not stored in setupAdapterTask, so cancelListRefreshTimer does not cancel
		// it.
		new SetupAdapterTask().execute();
	}

	// Refreshes the list when an event is updated
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter only admits "eventUpdated", and this check repeats that guard.
			if (intent.getAction().equals("eventUpdated")) {
				updateUI();
			}
		}
	};

	/**
	 * One-time setup after the activity exists. It shows the progress dialog, which the first
	 * finished SetupAdapterTask dismisses. It resolves theme icon URLs and pixel sizes, styles the
	 * list from the metrics, and starts the refresh timer.
	 */
	private void init() {
		showProgressDialog();

		setTimedAction("What's On Now Screen");

		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();

		bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity,
				"img-list-item-star");
		bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity,
				"img-list-item-selected-star");
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity,
				"img-list-item-disclosure");

		// getView uses these pixel sizes when it creates a row.
		buttonSize = Graphics.dpToPx(activity, 30);
		adornmentSize = Graphics.dpToPx(activity, 16);
		disclosureSize = Graphics.dpToPx(activity,
				tableMetrics != null ? tableMetrics.optInt("disclosure-icon-size", 16) : 16);

		extras = getArguments();
		language = SyncEngine.getLanguage(activity);

		setActionBarTitle(SyncEngine.localizeString(activity, "What's On Now",
				"What's On Now", CAPTION_CONTEXT));

		// The same ListView is looked up again in updateUI, onPostExecute and
		// updateScrollPosition.
		ListView list = (ListView) parentView.findViewById(android.R.id.list);
		list.setOnItemClickListener(this);
		// Records the first visible row on every scroll, so a refresh can restore it.
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				scrollPosition = firstVisibleItem;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

		});

		// The table metrics supply the top and bottom margins and the list background color.
		if (tableMetrics != null) {
			JSONObject padding = tableMetrics.optJSONObject("padding");
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			llp.setMargins(0, padding.optInt("top"), 0,
					padding.optInt("bottom"));
			list.setLayoutParams(llp);

			list.setBackgroundColor(Color.parseColor(tableMetrics
					.optString("background-color")));
		}

		// The divider color and thickness come from the row metrics; thickness is given in dp.
		if (rowMetrics.has("separator")) {
			JSONObject sep = rowMetrics.optJSONObject("separator");
			list.setDivider(new ColorDrawable(Color.parseColor(sep
					.optString("color"))));
			list.setDividerHeight(Graphics.dpToPx(activity,
					sep.optInt("thickness")));
		}

		// Update our adapter every 10 seconds
		final Runnable refreshListRunnable = new Runnable() {

			@Override
			public void run() {
				// An AsyncTask can only run once, so each refresh needs a new one
				if (!refreshInProgress) {
					setupAdapterTask = new SetupAdapterTask();
					setupAdapterTask.execute();
				}
			}

		};
		// Guards against a second executor if init() runs again while a timer exists. The first
		// run fires at once, and each later run starts 10 seconds after the previous one ends.
		if (listRefreshExecutor == null) {
			listRefreshExecutor = new ScheduledThreadPoolExecutor(1);
			listRefreshExecutor.scheduleWithFixedDelay(refreshListRunnable, 0,
					10, TimeUnit.SECONDS);
		}
	}

	/**
	 * Shuts the executor down with interrupts and cancels the last timer-started task. Running it
	 * again is harmless, because both fields are checked first.
	 */
	private void cancelListRefreshTimer() {
		if (listRefreshExecutor != null) {
			listRefreshExecutor.shutdownNow();
			listRefreshExecutor = null;
		}

		if (setupAdapterTask != null && !setupAdapterTask.isCancelled())
			setupAdapterTask.cancel(true);
	}

	/**
	 * Loads events for one refresh. It runs the queries on a background thread, then swaps the
	 * adapter and handles the empty case on the UI thread.
	 */
	private class SetupAdapterTask extends AsyncTask<Void, Void, Boolean> {
		Calendar now;
		CoreAppsDatabase db;
		Map<String, String> titleTrans;
		Map<String, String> locDescTrans;

		/**
		 * Runs on the calling thread before the background work. It fixes "now" for the whole
		 * refresh and loads the title and location translations, which are maps keyed by event
		 * serverId.
		 */
		@Override
		public void onPreExecute() {
			refreshInProgress = true;
			now = new GregorianCalendar(FMDatabase.getTimeZone(activity));

			db = CoreAppsDatabase.getInstance(activity);

			titleTrans = Translation.getAllTranslationsForField(activity,
					"title", "events", language);
			locDescTrans = Translation.getAllTranslationsForField(activity,
					"location_description", "events", language);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			int eventCount = 0;
			// A new adapter is built for each run, and the sections appear in the order they are
			// added: current, up next, tomorrow.
			SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
			eventCount = addCurrent(adapter);
			eventCount += addUpNext(adapter);

			//Only show tomorrow's events if nothing is on now and nothing else is left today
			if (eventCount < 1 && !hasMoreEventsToday(activity)) {
				eventCount += addTomorrow(adapter);
			}

			// Stored in the fragment field, and onPostExecute attaches it to the list.
			listAdapter = adapter;

			// True means no rows at all, which makes onPostExecute show the explanation dialog.
			return eventCount < 1;
		}

		@Override
		protected void onPostExecute(final Boolean noEvents) {
			// Attaches the new adapter, restores the saved scroll position, marks the fragment
			// initialized and dismisses the progress dialog.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ListView list = (ListView) parentView
							.findViewById(android.R.id.list);
					list.setAdapter(listAdapter);
					updateScrollPosition();
					initialized = true;
					dismissProgressDialog();
				}
			});

			// When there are no events, a dialog explains the screen, and its OK button also pops
			// this fragment.
			if (noEvents) {
				if (alertDialog == null) {
					alertDialog = new AlertDialog.Builder(activity)
							.setTitle(
									SyncEngine.localizeString(activity,
											"What's On Now", "What's On Now",
											CAPTION_CONTEXT))
							.setMessage(
									SyncEngine
											.localizeString(
													activity,
													"UpNextExplanation",
													"When viewed during the show, this screen will show you what events are currently happening and what %%events%% are coming up soon. Be sure to check back once the show is on so you can quickly decide what %%events%% to go!",
													CAPTION_CONTEXT))
							.setPositiveButton(
									SyncEngine.localizeString(activity, "OK"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											popLastFragment();
										}
									}).create();
				}

				// The timer keeps refreshing, so the dialog is shown only if it is not already on
				// screen.
				if (!alertDialog.isShowing())
					alertDialog.show();
			}

			// Cleared last, so the next timer tick can start a new task.
			refreshInProgress = false;
		}

		/**
		 * Adds the "Currently Happening" section and returns how many events it holds. That is
		 * zero when the query fails or every event ends within 10 minutes.
		 */
		private int addCurrent(SeparatedListAdapter destAdapter) {
			try {
				Calendar start = new GregorianCalendar(
						FMDatabase.getTimeZone(activity));
				// Same start-of-today bound as in getEventsCount.
				start.set(Calendar.HOUR_OF_DAY, 0);
				start.set(Calendar.MINUTE, 0);
				start.set(Calendar.MILLISECOND, 1);

				List<Event> result = db
						.query(Event.class,
								"date <= ? AND date >= ? AND parentId IS NULL AND unlisted = 0",
								new String[] {
										Long.toString(now.getTimeInMillis() / 1000),
										Long.toString(start.getTimeInMillis() / 1000) },
								null, "date, title");

				// Matches are ordered by date, then title, and keep that order in the section.
				if (result.size() > 0) {
					List<Event> section = new ArrayList<Event>();

					Calendar nowplus10m = new GregorianCalendar(
							FMDatabase.getTimeZone(activity));
					nowplus10m.add(Calendar.MINUTE, 10);
					for (Event e : result) {
						// Event.date is a Date in milliseconds and duration is in minutes.
						// Example: start 10:00 with 30 minutes ends at 10:30, so with now at 10:25
						// the end falls before 10:35 and the event is left out.
						boolean include = (e.date.getTime() + e.duration * 60 * 1000) >= nowplus10m
								.getTimeInMillis();

						if (include) {
							// A translated title or location replaces the stored one only when the
							// map has an entry for this serverId.
							e.title = titleTrans.containsKey(e.serverId) ? titleTrans
									.get(e.serverId) : e.title;
							e.locationDescription = locDescTrans.containsKey(e.serverId) ? locDescTrans
									.get(e.serverId) : e.locationDescription;

							section.add(e);
						}
					}

					// The section header is added only when at least one event passed the end
					// test.
					if (section.size() > 0)
						destAdapter.addSection(SyncEngine.localizeString(
								activity, "Currently Happening",
								"Currently Happening", CAPTION_CONTEXT),
								new CurrentEventsAdapter(
										CurrentEventsAdapter.CURRENT, section));
					return section.size();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		/**
		 * Adds the "Up Next" section: events starting from "now" up to 30 minutes after now,
		 * ordered by date, then title.
		 */
		private int addUpNext(SeparatedListAdapter destAdapter) {
			try {
				Calendar future = new GregorianCalendar(
						FMDatabase.getTimeZone(activity));
				future.add(Calendar.MINUTE, 30);

				// The lower bound is the task's "now" and the upper bound is computed here, with
				// both in seconds.
				List<Event> result = db
						.query(Event.class,
								"date >= ? AND date <= ? AND parentId IS NULL AND unlisted = 0",
								new String[] {
										Long.toString(now.getTimeInMillis() / 1000),
										Long.toString(future.getTimeInMillis() / 1000) },
								null, "date, title");

				if (result.size() > 0) {
					List<Event> section = new ArrayList<Event>();
					for (Event e : result) {
						section.add(e);
					}

					destAdapter.addSection(SyncEngine.localizeString(activity,
							"Up Next", "Up Next", CAPTION_CONTEXT),
							new CurrentEventsAdapter(
									CurrentEventsAdapter.UPNEXT, section));
					return section.size();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		/**
		 * Adds the "Tomorrow" section. It finds tomorrow's earliest event and takes the events
		 * starting within 30 minutes of it.
		 */
		private int addTomorrow(SeparatedListAdapter destAdapter) {
			try {
				Calendar tomorrow = new GregorianCalendar(
						FMDatabase.getTimeZone(activity));
				tomorrow.add(Calendar.DATE, 1);
				tomorrow.set(Calendar.HOUR_OF_DAY, 0);
				tomorrow.set(Calendar.MINUTE, 0);
				tomorrow.set(Calendar.MILLISECOND, 1);
				Calendar tomorrowend = new GregorianCalendar(FMDatabase.getTimeZone(activity));
				tomorrowend.setTime(tomorrow.getTime());
				tomorrowend.set(Calendar.HOUR_OF_DAY, 23);
				tomorrowend.set(Calendar.MINUTE, 59);
				tomorrowend.set(Calendar.MILLISECOND, 999);
				// The extra "1" argument limits the query to one row, so with "date ASC" it
				// returns tomorrow's first event.
				List<Event> starterList = db
						.query(Event.class,
								"date >= ? AND date <= ? AND parentId IS NULL AND unlisted = 0",
								new String[] {
										Long.toString(tomorrow.getTimeInMillis() / 1000),
										Long.toString(tomorrowend.getTimeInMillis() / 1000) },
								null, "date ASC", "1");
				if (starterList.size() > 0) {
					// Moves the window start to that event's time. If there is no event, the query
					// below covers the first 30 minutes after midnight.
					tomorrow.setTimeInMillis(starterList.get(0).date.getTime());
				}
				 
				// Window end is the first event's start plus 30 minutes. Example: a first event at
				// 09:00 includes events starting up to 09:30.
				Calendar tomorrow30 = new GregorianCalendar(
						FMDatabase.getTimeZone(activity));
				tomorrow30.setTimeInMillis(tomorrow.getTimeInMillis());
				tomorrow30.add(Calendar.MINUTE, 30);

				List<Event> result = db
						.query(Event.class,
								"date >= ? AND date <= ? AND parentId IS NULL AND unlisted = 0",
								new String[] {
										Long.toString(tomorrow.getTimeInMillis() / 1000),
										Long.toString(tomorrow30.getTimeInMillis() / 1000) },
								null, "date, title");

				if (result.size() > 0) {
					List<Event> section = new ArrayList<Event>();
					for (Event e : result) {
						section.add(e);
					}

					destAdapter.addSection(SyncEngine.localizeString(activity,
							"Tomorrow", "Tomorrow", CAPTION_CONTEXT),
							new CurrentEventsAdapter(
									CurrentEventsAdapter.TOMORROW, section));
					return section.size();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
	
	/**
	 * True if any top-level, listed event starts between now and the end of today as
	 * FMDatabase.endOfDay reports it. LIMIT 1 stops at the first match.
	 */
	private static boolean hasMoreEventsToday(Context c) {
		Date today = new Date();
		return FMDatabase.queryHasResults(
				c,
				"SELECT events.serverId FROM events WHERE date >= ? AND date <= ? AND events.parentId IS NULL AND events.unlisted = 0 LIMIT 1",
				new String[] { Long.toString(today.getTime() / 1000),
						Long.toString(FMDatabase.endOfDay(c, today).getTime() / 1000) });
	}
	
	/**
	 * Row 0 is already the default position after setAdapter, so only positive positions are
	 * applied, aligned to the top edge.
	 */
	private void updateScrollPosition() {
		if (scrollPosition > 0) {
			ListView list = (ListView) parentView.findViewById(android.R.id.list);
			list.setSelectionFromTop(scrollPosition, 0);
		}
	}

	// Content Adapter //////////////////////////////////////////////////////////

	private class CurrentEventsAdapter extends BaseAdapter {
		/**
		 * Taken from the enclosing fragment when the adapter is created.
		 */
		Context ctx = activity;
		List<Event> events;
		String type;
		SimpleDateFormat timeFormatter;

		/**
		 * Section type, which selects the caption style in getView.
		 */
		public static final String CURRENT = "current", UPNEXT = "upnext",
				TOMORROW = "tomorrow";

		/**
		 * The formatter uses the show's time zone, so "Tomorrow" captions and conflict times match
		 * the event schedule.
		 */
		public CurrentEventsAdapter(String type, List<Event> events) {
			this.type = type;
			this.events = events;
			timeFormatter = Temporal.getTimeFormat(activity);
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		}

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int position) {
			return events.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is the only id, so ids are unique only within this section.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
			final Event event = events.get(position);
			View view;
			String caption = null, location;

			// A new row gets its views looked up once and sized from the fragment's pixel fields,
			// and the disclosure arrow is loaded. A recycled row reuses the holder stored in its
			// tag.
			if (convertView == null) {
				holder = new ListViewHolder();
				view = ListUtils.getListLayout(ctx);

				holder.listTitle = (TextView) view
						.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view
						.findViewById(R.id.list_complex_caption);
				holder.listLocation = (TextView) view
						.findViewById(R.id.list_complex_location);
				holder.listImage = (ImageView) view.findViewById(R.id.button);
				holder.arrow = (ImageView) view.findViewById(R.id.arrow);

				ListUtils.setMaxLinesParams(view, holder.listTitle, 1);

				LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) holder.listImage
						.getLayoutParams();
				llp.width = buttonSize;
				llp.height = buttonSize;
				holder.listImage.setLayoutParams(llp);

				llp = (LinearLayout.LayoutParams) holder.arrow.getLayoutParams();
				llp.width = disclosureSize;
				llp.height = disclosureSize;
				holder.arrow.setLayoutParams(llp);

				int height = ViewGroup.LayoutParams.WRAP_CONTENT;
				AbsListView.LayoutParams rlp = (AbsListView.LayoutParams) view
						.getLayoutParams();
				rlp.height = height;
				view.setLayoutParams(rlp);

				holder.listImage.setVisibility(View.VISIBLE);
				imageLoader.displayImage(disclosureIconPath, holder.arrow,
						imageDisplayOptions);
			} else {
				// A recycled row keeps the sizes and arrow it got when it was created.
				view = convertView;
				holder = (ListViewHolder) view.getTag();
			}

			holder.listTitle.setText(event.title);

			// Read on every bind, so the minute counts stay current with each ten-second refresh.
			Date now = new Date();
			if (CURRENT.equals(type)) {
				// End time minus now, in seconds. Example: an event from 10:00 lasting 60 minutes,
				// viewed at 10:20:30, leaves 2370 s; 2370 / 60 = 39.5, which rounds up to "40
				// minutes remaining".
				long duration = ((event.duration*60) + (event.date.getTime() / 1000)) - (now.getTime() / 1000);
				// seconds remaining, shown rounded up to minutes
				caption = SyncEngine
						.localizeString(ctx, "%i minutes remaining",
								"%i minutes remaining", CAPTION_CONTEXT).replace("%i",
								Long.toString((long) Math.ceil(duration / 60.0f)));
			} else if (UPNEXT.equals(type)) {
				// Example: an event starting 125 s from now gives 125 / 60 ≈ 2.08, which rounds up
				// to "Starts in 3 minutes".
				long duration = (event.date.getTime() / 1000) - (now.getTime() / 1000);
				// seconds until start, shown rounded up to minutes
				caption = SyncEngine
						.localizeString(ctx, "Starts in %i minutes",
								"Starts in %i minutes", CAPTION_CONTEXT).replace("%i",
								Long.toString((long) Math.ceil(duration / 60.0f)));
			} else if (TOMORROW.equals(type)) {
				// The "%@" placeholder takes the start time, formatted in the show's time zone.
				caption = SyncEngine.localizeString(ctx, "Tomorrow %@",
						"Tomorrow %@", CAPTION_CONTEXT).replace("%@",
						timeFormatter.format(event.date));
			}
			
			// If no caption was set, the caption view is hidden, so recycled rows do not show
			// stale text.
			if (caption != null) {
				holder.listCaption.setText(caption);
				holder.listCaption.setVisibility(View.VISIBLE);
			} else {
				holder.listCaption.setVisibility(View.GONE);
			}

			// Empty or null locations hide the view for the same recycling reason.
			if (event.locationDescription != null
					&& event.locationDescription.length() > 0) {
				location = event.locationDescription;
				holder.listLocation.setText(location);
				holder.listLocation.setVisibility(View.VISIBLE);
			} else {
				holder.listLocation.setVisibility(View.GONE);
			}

			// The icon is refreshed and the click listener replaced on every bind, because the
			// recycled button may belong to a different event.
			final ImageView button = holder.listImage;
			setUpButtons(button, event.serverId);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Bookmark toggle
					if (UserDatabase.canUnbookmarkEvent(ctx, event.serverId)) {
						if (BookmarkManager.requireLoginToBookmark(activity,
								"RequireLoginToBookmarkEvents")) {
							BookmarkManager
									.displayLoginRequiredDialog(
											activity,
											CurrentEventsFragment.this,
											"RequireLoginToBookmarkEvents");
						} else {
							// The conflict check runs before the toggle, while the event is still
							// unbookmarked, so warnings appear only when a bookmark is being
							// added. The icon is then redrawn from the new state.
							eventConflictCheck(ctx, event.serverId);
							UserDatabase.toggleEventBookmark(ctx,
									event.serverId);
							FMPanesActivity.onEventBookmarkToggled(ctx,
									event.serverId);
							setUpButtons(button, event.serverId);
						}
					}
				}
			});

			// Sets the holder on every bind, so the next recycling of this view can find it.
			view.setTag(holder);
			return view;
		}

		/**
		 * Shows a Toast for each non-deleted user schedule item with a positive date whose time
		 * overlaps the given event. It returns at once if the event is already bookmarked.
		 */
		public void eventConflictCheck(Context ctx, String eventId) {
			if (UserDatabase.isEventBookmarked(ctx, eventId)) {
				return;
			}

			// Rows have date in seconds, duration in minutes and name. isDeleted counts as live
			// when it is NULL or any value other than 1.
			Cursor cursorItems = UserDatabase.getDatabase(ctx).rawQuery(
					"SELECT date, duration, name FROM userScheduleItems WHERE (isDeleted IS NULL OR isDeleted <> 1) AND date >0",
					null);
			QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery(
					"SELECT date, duration FROM events WHERE serverId = ?",
					new String[] { eventId });

			// Nothing is checked when the event is not found or the schedule is empty.
			if (qr.moveToFirst() && cursorItems.moveToFirst()) {
				long eventStart = qr.getLong(qr.getColumnIndex("date"));
				long eventEnd = eventStart
						+ qr.getLong(qr.getColumnIndex("duration")) * 60;

				// Walks every schedule item from the first row; moveToNext at the end of the loop
				// advances to the next one.
				while (!cursorItems.isAfterLast()) {

					long scheduledEventStart = cursorItems.getLong(cursorItems
							.getColumnIndex("date"));
					long scheduledEventEnd = scheduledEventStart
							+ cursorItems.getLong(cursorItems
									.getColumnIndex("duration")) * 60;

					// Intervals that only touch do not overlap. Example: an event from 10:00 to
					// 11:00 against an item from 11:00 to 12:00 gives 11:00 < 11:00, which is
					// false, so no warning.
					if ((eventStart < scheduledEventEnd)
							&& (scheduledEventStart < eventEnd)) {

						Calendar calendar = new GregorianCalendar(
								FMDatabase.getTimeZone(ctx));

						calendar.setTime(new Date(scheduledEventStart * 1000));
						Date startTime = calendar.getTime();

						calendar.setTime(new Date(scheduledEventEnd * 1000));
						Date endTime = calendar.getTime();

						// An item with an empty name is described as "an event". Start and end
						// times are formatted in the show's time zone.
						Toast.makeText(
								ctx,
								"Your Schedule already contains "
										+ (cursorItems
												.getString(2).length() == 0 ? "an event"
												: cursorItems.getString(2))
										+ " between "
										+ timeFormatter.format(startTime)
										+ " and "
										+ timeFormatter.format(endTime),
								Toast.LENGTH_SHORT).show();
					}
					// Advancing is required for isAfterLast to end the loop.
					cursorItems.moveToNext();
				}
			}
			cursorItems.close();
		}

		/**
		 * Shows the active star for a bookmarked event and the plain star otherwise, loading both
		 * through the shared image loader.
		 */
		public void setUpButtons(ImageView button, String id) {
			if (UserDatabase.isEventBookmarked(ctx, id)) {
				imageLoader.displayImage(bookmarkIconActivePath, button,
						imageDisplayOptions);
			} else {
				imageLoader.displayImage(bookmarkIconPath, button,
						imageDisplayOptions);
			}
		}
	}
}
