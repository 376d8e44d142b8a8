/*
 * Shows one friend's schedule as a day-by-day timeline, with an optional agenda list, inside a
 * timed fragment. When the host activity is created, broadcast listeners are registered and an
 * AsyncTask starts. Its background step reads the friend's name and builds the list of days that
 * have entries; its UI step wires the day spinner, list clicks and the scroll restore. The fields
 * allDates, captions, schedulePosition and currentDate are shared between that task, the broadcast
 * receiver and the spinner callback. Selecting an entry opens a read-only detail screen or an
 * editor, depending on the item type.
 */
package com.talnora.android.followme.friend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.ArbitraryMeetingDetailFragment;
import com.talnora.android.followme.DataTypes.ScheduleItem;
import com.talnora.android.followme.EditEventFragment;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.FormattedListArrayAdapter;
import com.talnora.android.followme.MessageCenterNav;
import com.talnora.android.followme.ScheduleEntry;
import com.talnora.android.followme.ScheduleView;
import com.talnora.android.followme.ScheduleViewManager;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.events.EventDetailFragment;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class FriendScheduleFragment extends TimedFragment implements AdapterView.OnItemSelectedListener, ScheduleView.ScrollPositionListener, AdapterView.OnItemClickListener {

	public static final String TAG = "FriendScheduleFragment";

	/**
	 * Set true at the end of the first setup run, so any later run of the task by this same
	 * instance restores schedulePosition instead of recomputing the start day.
	 */
	private boolean initialized = false;
	/**
	 * Parallel to captions: index i of the spinner shows captions[i] and selects allDates[i].
	 */
	private ArrayList<Date> allDates;
	ArrayList<String> captions;
	int schedulePosition;
	Date currentDate = null;
	ScheduleViewManager viewManager;
	ImageView openAgenda;
	ImageView openSchedule;
	
	public FriendScheduleFragment() {
		fragmentTag = TAG;
	}
	
	MessageCenterNav messageCenterNav;
	String friendServerId;
	String friendName;
	private static final String CAPTION_CONTEXT = "Friends";

	/**
	 * onPreExecute builds the views, doInBackground fills fields off the UI thread, and
	 * onPostExecute binds them; AsyncTask makes the background writes visible to onPostExecute.
	 */
	private class InitializeMyScheduleTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// useActionBar is set in onActivityCreated before init() runs, so this branch is
			// already decided here.
			if (!useActionBar) {
				messageCenterNav = new MessageCenterNav(FriendScheduleFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Friend", "Friend", "Friends"), false); // TODO: localize
			} else {
				findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
				String friendString = SyncEngine.localizeString(activity, "Friend", "Friend", "Friends");
				setActionBarTitle(friendString); // TODO: localize
			}

			findViewById(R.id.dateLayout).setVisibility(View.GONE);

			// viewManager must exist before doInBackground, which calls setFriend on it and reads
			// its dataSource.
			viewManager = new ScheduleViewManager(activity, parentView, true);
			viewManager.enableDateSelect(false);

			ScheduleView sv = (ScheduleView)findViewById(R.id.schedule);
			sv.setActivity(activity);
			sv.setFragment(FriendScheduleFragment.this);

			if(!useActionBar) {
				sv.setMessageCenterNav(messageCenterNav);
				addNavbarItems();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Bundle bundle = getArguments();

			friendServerId = bundle.getString("friendserverid");

			viewManager.setFriend(friendServerId);

			// set variables for timed action
			setTimedAction("Friend Schedule");
			setTimedId(friendServerId);

			Cursor friendCursor = null;
			try {
				// If no friend row matches, friendName keeps its previous value, which is null on
				// the first run.
				friendCursor = UserDatabase.getDatabase(activity).rawQuery("SELECT firstName FROM friends WHERE serverId = ?", new String [] {friendServerId});
				if (friendCursor.moveToFirst()) {
					friendName = friendCursor.getString(0);
					
					friendName += SyncEngine.localizeString(activity, "posessify", "'s");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (friendCursor != null) {
					friendCursor.close();
				}
			}
			
			// A null argument means no requested day, so the start day comes from today's date or
			// the show end rule.
			updateAllDates(null);

			return null;
		}

		public void onPostExecute(Void result) {
			if(!useActionBar) { 
				messageCenterNav.setTitle(friendName + " Schedule"); // TODO: localize
			} else {
				setActionBarTitle(friendName + " Schedule");
			}
			
			// On the first run initialized is false, so the day chosen by updateAllDates
			// (currentDate) is used.
			if(initialized && schedulePosition < allDates.size()) {
				// On a repeat run allDates is non-empty only if entries exist; an empty list or an
				// out-of-range position falls back to currentDate below.
				viewManager.setSelection(0, allDates.get(schedulePosition));
			} else {
				if(currentDate != null) {
					viewManager.setSelection(0, currentDate);
				} else {
					// Reached only when no entries exist, since updateAllDates sets currentDate
					// whenever allDates is non-empty.
					viewManager.setSelection(0, FMDatabase.getEffectiveDate(activity));
				}
			}

			viewManager.update();
			
			Spinner dayPicker = (Spinner)findViewById(R.id.daypicker);
			dayPicker.setVisibility(View.VISIBLE);

			findViewById(R.id.leftButton).setVisibility(View.GONE);
			findViewById(R.id.rightButton).setVisibility(View.GONE);

			ArrayAdapter<String> dayAdapter = new FormattedListArrayAdapter<String>(activity,
					android.R.layout.simple_spinner_item, captions);
			dayAdapter.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);
			dayPicker.setAdapter(dayAdapter);
			// The listener is attached after this call.
			dayPicker.setSelection(schedulePosition, false);
			dayPicker.setOnItemSelectedListener(FriendScheduleFragment.this);
			
			((ScheduleView)findViewById(R.id.schedule)).setScrollPositionListener(FriendScheduleFragment.this);

			ListView listView = (ListView)findViewById(R.id.agendaView);
			listView.setOnItemClickListener(FriendScheduleFragment.this);
			
			// Posting with a 10 ms delay runs scrollDown after the current UI work on the queue
			// has finished.
			new Handler().postDelayed(scrollDown, 10L);

			initialized = true;
			
			helpManager.trigger("ch_tmpl_my_schedule_friend_schedule");
			
			parentView.findViewById(R.id.dateLayout).setVisibility(View.GONE);
			parentView.findViewById(R.id.day_button_container).setVisibility(View.GONE);
		}
	}

	private void init() {
		new InitializeMyScheduleTask().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.my_schedule);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A fragment opened without a "menuFragment" argument uses the action bar rather than the
		// in-layout navbar; getArguments() must not be null here.
		useActionBar = !getArguments().containsKey("menuFragment");

		// One receiver serves all four actions, and the single unregister call in onDestroy
		// removes every registration.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("setMyScheduleDate"));		
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("scheduleItemDeleted"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("abstractUpdated"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventUpdated"));

		init();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both of these actions change which days exist, so the day list is rebuilt.
			if (intent.getAction().equals("setMyScheduleDate") || intent.getAction().equals("scheduleItemDeleted")) {
				final long effectiveDate = FMDatabase.getEffectiveDate(activity).getTime();
				// Without a "currentDate" extra, the effective date is used as the requested day.
				final Date eventDate = new Date(intent.getExtras().getLong("currentDate",
						effectiveDate));
				new AsyncTask<Void, Void, ArrayAdapter<String>>() {
					@Override
					public ArrayAdapter<String> doInBackground(Void... params) {
						updateAllDates(eventDate);
						
						// The adapter is built in the background from the captions list that
						// updateAllDates has just replaced.
						return new FormattedListArrayAdapter<String>(activity,
								android.R.layout.simple_spinner_item, captions);
					}

					@Override
					public void onPostExecute(ArrayAdapter<String> dayAdapter) {
						Spinner dayPicker = (Spinner)findViewById(R.id.daypicker);
						dayPicker.setAdapter(dayAdapter);
						dayPicker.setSelection(schedulePosition, false);

						// currentDate is only replaced when a day matching eventDate exists;
						// otherwise the earlier selection stays.
						if(currentDate != null) {
							viewManager.setSelection(0, currentDate);
						} else {
							viewManager.setSelection(0, FMDatabase.getEffectiveDate(activity));
						}

						viewManager.update();
					}
				}.execute();
			} else if (intent.getAction().equals("abstractUpdated")
					|| intent.getAction().equals("eventUpdated")) {
				// Changed event content does not change which days exist, so only a redraw is
				// needed.
				viewManager.update();
			}
		}
	};
	
	@Override
	public void scrollUpdated() {
		// Recording the offset makes scrollDown restore it instead of jumping to the current hour.
		scrollPosition = (int)((ScheduleView)findViewById(R.id.schedule)).getScrollOffset();
		scrollPositionSet = true;
	}

	int scrollPosition;
	boolean scrollPositionSet;

	/**
	 * Example: hourHeight 60 at densityDpi 320 gives density 2.0 and 120 px per hour, so at 14:xx
	 * it scrolls to 1680 px.
	 */
	final Runnable scrollDown = new Runnable() {
		public void run() {
			ScheduleView sv = (ScheduleView)findViewById(R.id.schedule);
			if(scrollPositionSet) {
				sv.scrollTo(scrollPosition);
			} else {
				float hourHeight = ScheduleView.getHourRenderHeight(activity);
				DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
				float density = (float) (metrics.densityDpi / 160.0);
				int viewHeight = (int)(hourHeight * density);
				// Date.getHours uses the device default time zone, not the FMDatabase zone used
				// elsewhere.
				int hours = new Date().getHours();
				sv.scrollTo(viewHeight * hours);
			}
		}
	};

	/**
	 * The parameter shadows the field: the parameter is the requested day to match, while
	 * this.currentDate is the selected day that the method updates.
	 */
	protected void updateAllDates(Date currentDate) {
		// New lists replace the old ones, so a spinner adapter built earlier keeps the previous
		// lists.
		allDates = new ArrayList<Date>();
		captions = new ArrayList<String>();
		Calendar scheduleEnd = new GregorianCalendar(FMDatabase.getTimeZone(activity));
		scheduleEnd.setTime(SyncEngine.getShowEndDate(activity));
		Calendar now = Calendar.getInstance();
		now.setTimeZone(FMDatabase.getTimeZone(activity));

		SimpleDateFormat captionFormatter = Temporal.getDateFormat(activity);
		captionFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

		Calendar current = null;
		if (currentDate != null) {
			current = new GregorianCalendar(FMDatabase.getTimeZone(activity));
			current.setTime(currentDate);
		}

		// Entries are refreshed first so the loop below sees the current data.
		viewManager.dataSource.updateLists();
		
		for(ScheduleEntry entry : viewManager.dataSource.allEntries) {

			Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(activity));
			// entry.time is in seconds; for example, 1700000000 becomes 1700000000000 ms.
			Date d = new Date(entry.time * 1000L);
			c.setTime(d);
			// Only hour and minute are cleared; seconds and milliseconds keep the entry's values.
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			Date dateOnly = c.getTime();
			// contains uses Date.equals, so a date is appended only when no identical millisecond
			// value is already listed.
			if(!allDates.contains(dateOnly)) {
				allDates.add(dateOnly);
				
				// The caption is formatted from the entry's full time with the shared date format
				// in the FMDatabase zone.
				String dateCaption = captionFormatter.format(d);
				captions.add(dateCaption);
				
				// The first day found whose year, month and day are each at least today's becomes
				// the selected day, and later days cannot replace it because this.currentDate is
				// then non-null. Year, month and day are compared together as one date, so with
				// today on 20 March, 5 April counts as upcoming.
				if(this.currentDate == null 
						&& c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH)
							>= now.get(Calendar.YEAR) * 10000 + now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH)) {
					schedulePosition = allDates.size() - 1;
					this.currentDate = c.getTime();
				} else if (current != null 
						&& c.get(Calendar.YEAR) == current.get(Calendar.YEAR) 
						&& c.get(Calendar.MONTH) == current.get(Calendar.MONTH) 
						&& c.get(Calendar.DAY_OF_MONTH) == current.get(Calendar.DAY_OF_MONTH)) {
					this.currentDate = c.getTime();
					schedulePosition = allDates.size() - 1;
				}
			}
		}

		// No entry fell on or after today: if the show has ended, the last day is selected,
		// otherwise the first; with no entries, currentDate stays null.
		if(this.currentDate == null) {
			if(allDates.size() > 0) {

				if(now.getTimeInMillis() > scheduleEnd.getTimeInMillis()) {
					schedulePosition = allDates.size() - 1;
					this.currentDate = allDates.get(schedulePosition);
				} else {
					schedulePosition = 0;
					this.currentDate = allDates.get(schedulePosition);
				}
			}
		}
	}

	@Override
	public void onResume() {
		ScheduleView sv = (ScheduleView)findViewById(R.id.schedule);
		sv.postInvalidate();
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ScheduleEntry entry = (ScheduleEntry)parent.getItemAtPosition(position);
		if (entry.scheduleItem == null || (entry.scheduleItem.rowid == null && entry.scheduleItem.serverId == null)) {
			return;
		}

		// Friend schedule items need a database lookup to decide between read-only and editable,
		// so they take a separate path.
		if (entry.scheduleItem.type == ScheduleItem.FRIEND_SCHEDULE) {
			openFriendEventWithRowId(entry.scheduleItem.rowid);
		} else {
			openEvent(entry.scheduleItem);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Stored so a later setup run restores this day.
		schedulePosition = position;
		viewManager.setSelection(0, allDates.get(position));

		viewManager.update();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Chooses the screen by item type: abstracts and bookmarked sessions by serverId, and
	 * arbitrary meetings and every other type by rowid.
	 */
	protected void openEvent(ScheduleItem item) {
		if(item == null || (item.rowid == null && item.serverId == null)) {
			return;
		}

		if (item.type == ScheduleItem.ABSTRACT_SCHEDULE || item.type == ScheduleItem.BOOKMARKED_SESSION) {
			Fragment fragment =  new EventDetailFragment();
			Bundle args = new Bundle();
			args.putString("id", item.serverId);
			
			// With a navbar present, the detail opens in its menu pane and is flagged inSidebar;
			// otherwise it is added to the activity's panes.
			if(messageCenterNav != null) {
				args.putBoolean("inSidebar", true);
				fragment.setArguments(args);
				messageCenterNav.openInMenu(fragment);
			} else {
				args.putBoolean("inSidebar", false);
				fragment.setArguments(args);
				
				if (activity != null && activity instanceof FragmentLauncher) {
					((PanesActivity)activity).addFragment(fragment);
				}
			}
		} else if (item.type == ScheduleItem.ARBITRARY_MEETING) {
			Fragment fragment =  new ArbitraryMeetingDetailFragment();
			
			Bundle args = new Bundle();
			args.putLong("id", item.rowid);
			
			args.putBoolean("inSidebar", false);
			fragment.setArguments(args);
			
			// Arbitrary meetings always use the inherited openInMenu with inSidebar false, whether
			// or not a navbar exists.
			openInMenu(activity, fragment);
		} else {
			Fragment fragment = new EditEventFragment();
			Bundle args = new Bundle();
			args.putLong("id", item.rowid);
			
			if(messageCenterNav != null) {
				args.putBoolean("inSidebar", true);
				fragment.setArguments(args);
				messageCenterNav.openInMenu(fragment);
			} else {
				fragment.setArguments(args);
				
				if (activity != null && activity instanceof FragmentLauncher) {
					((PanesActivity)activity).addFragment(fragment);
				}
			}
		} 
	}

	protected void openFriendEventWithRowId(long rowid) {
		// Items linked to a show event open read-only; the friend's own items open in the editor
		Bundle args = new Bundle();
		Fragment fragment = null;

		String query = "SELECT scheduleServerId FROM friendScheduleItems WHERE rowid = ?";
		// The rowid is bound as text because rawQuery accepts only String arguments.
		Cursor c = UserDatabase.getDatabase(this.getContext()).rawQuery(query, new String [] {Long.toString(rowid)}); 
		if(c.moveToFirst()) {
			// A missing, blank or literal "null" scheduleServerId means the item has no linked
			// show event.
			if (c.isNull(0) || c.getString(0).trim().length() <= 0 || "null".equals(c.getString(0))) {
				// editable event
				fragment = new EditEventFragment();
				// The friend's id is passed so the editor knows whose schedule row it is opening.
				args.putString("friendServerId", friendServerId);
				args.putLong("id", rowid);
			} else {
				// readonly event
				fragment = new EventDetailFragment();
				// The linked server id keys the read-only detail screen.
				args.putString("id", c.getString(0));
			}
			if(messageCenterNav != null) {
				args.putBoolean("inSidebar", true);
				fragment.setArguments(args);
				messageCenterNav.openInMenu(fragment);
			} else {
				fragment.setArguments(args);
				if (activity != null && activity instanceof FragmentLauncher) {
					((PanesActivity)activity).addFragment(fragment);
				}
			}
		}
	}

	/**
	 * Called only when the in-layout navbar is used, since every button is added through
	 * messageCenterNav.
	 */
	protected void addNavbarItems() {
		// The agenda button is off unless the feature flag is enabled; the schedule button below
		// is on by default.
		if(SyncEngine.isFeatureEnabled(activity, "ShowAgendaViewOnMySchedule", false)) {
			openAgenda = new ImageView(activity);

			openAgenda.setClickable(true);

			openAgenda.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.slist));
			openAgenda.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					stopTiming();
					
					viewManager.openAgenda();

					// The two buttons toggle: only the one leading to the other view stays
					// visible.
					openAgenda.setVisibility(View.GONE);
					if (openSchedule != null) {
						openSchedule.setVisibility(View.VISIBLE);
					}
					setTimedAction("Friend Agenda View");
					
					// TODO: localize
					if(!useActionBar) { 
						messageCenterNav.setTitle(friendName + " Agenda");
					} else {
						setActionBarTitle(friendName + " Agenda");
					}
					
					// The sponsor strip and day picker belong to the timeline view, so they are
					// hidden in agenda mode and shown again by the schedule button.
					parentView.findViewById(R.id.sponsor).setVisibility(View.GONE);
					parentView.findViewById(R.id.daypicker).setVisibility(View.GONE);
				}
			});

			messageCenterNav.addMenuItem(openAgenda);
		}

		if(SyncEngine.isFeatureEnabled(activity, "ShowMyScheduleOnAgendaView", true)) {
			openSchedule = new ImageView(activity);

			openSchedule.setClickable(true);

			openSchedule.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.scalendar));
			openSchedule.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					stopTiming();
					
					viewManager.openSchedule();

					openAgenda.setVisibility(View.VISIBLE);
					openSchedule.setVisibility(View.GONE);
					setTimedAction("Friend Schedule");
					
					if(!useActionBar) { 
						messageCenterNav.setTitle(friendName + " Schedule"); // TODO: localize
					} else {
						setActionBarTitle(friendName + " Schedule");
					}
					
					parentView.findViewById(R.id.sponsor).setVisibility(View.VISIBLE);
					parentView.findViewById(R.id.daypicker).setVisibility(View.VISIBLE);
				}
			});

			messageCenterNav.addMenuItem(openSchedule);
			// Hidden at first because the timeline view is already showing.
			openSchedule.setVisibility(View.GONE);
		}

		// The add button is added whatever the feature flags say.
		ImageView addNewEvent = new ImageView(activity);

		addNewEvent.setClickable(true);
		addNewEvent.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.add_ab));
		addNewEvent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createNewEvent();
			}
		});

		messageCenterNav.addMenuItem(addNewEvent);
	}

	/**
	 * Opens an empty editor preset to the day currently shown, always in the navbar menu pane.
	 */
	public void createNewEvent() {
		Fragment fragment = new EditEventFragment();
		
		Bundle args = new Bundle();
		
		// Any failure while reading the shown day, including a null date, falls back to the
		// effective date.
		try {
			args.putLong("date", viewManager.getCurrentDate().getTime());	
		} catch (Exception e) {
			args.putLong("date", FMDatabase.getEffectiveDate(activity).getTime());
		}
		
		args.putBoolean("editable", true);
		args.putBoolean("inSidebar", true);
		fragment.setArguments(args);
		messageCenterNav.openInMenu(fragment);
	}
}
