/*
 * Connects a ScheduleDataSource to a schedule view and an agenda list found in a given view, shows
 * one of the two at a time, and shows a scroll or button date picker only with the schedule.
 * scheduleVisible records which of the two is shown; the switching methods set it, then call
 * togglePicker to set the pickers and updateVisible to redraw. update reloads the data source's
 * lists on a background task and redraws on the main thread when that task ends.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talnora.android.followme.test_show.R;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ScheduleViewManager {
	public ScheduleDataSource dataSource;
	ScheduleView scheduleView;
	RelativeLayout scrollPicker;
	LinearLayout buttonPicker;
	ListView agendaView;
	boolean scheduleVisible = true;
	boolean useScrollPicker = true;
	boolean useDateSelect = true;
	boolean allowScrollToNow = true;
	
	/**
	 * Shows the schedule but leaves both pickers as the layout inflated them, since togglePicker
	 * is not called here.
	 */
	public ScheduleViewManager(Context c, View view) {
		dataSource = new ScheduleDataSource(c);
		scheduleView = (ScheduleView)view.findViewById(R.id.schedule);
		scrollPicker = (RelativeLayout)view.findViewById(R.id.dateLayout);
		buttonPicker = (LinearLayout)view.findViewById(R.id.day_button_container);
		agendaView = (ListView)view.findViewById(R.id.agendaView);
		scheduleView.setDataSource(dataSource);
		scheduleView.setVisibility(View.VISIBLE);
		agendaView.setVisibility(View.GONE);
	}
	
	public ScheduleViewManager(Context c, View view, boolean showSchedule) {
		dataSource = new ScheduleDataSource(c);
		scheduleView = (ScheduleView)view.findViewById(R.id.schedule);
		scrollPicker = (RelativeLayout)view.findViewById(R.id.dateLayout);
		buttonPicker = (LinearLayout)view.findViewById(R.id.day_button_container);
		agendaView = (ListView)view.findViewById(R.id.agendaView);
		scheduleView.setDataSource(dataSource);
		if (showSchedule) {
			scheduleView.setVisibility(View.VISIBLE);
			agendaView.setVisibility(View.GONE);
			scheduleVisible = true;
		} else {
			scheduleView.setVisibility(View.GONE);
			agendaView.setVisibility(View.VISIBLE);
			scheduleVisible = false;
		}
		togglePicker();
	}
	
	public boolean hasOnDemand() {
		return dataSource.hasOnDemand();
	}
	
	/**
	 * True when the data source has scheduled items or scheduled bookmarks.
	 */
	public boolean hasScheduled() {
		if (dataSource.hasScheduled()) {
			return true;
		}
		return dataSource.hasScheduledBookmarks();

	}
	

	public void setSelection(int type, Date date) {
		dataSource.setCurrentDate(type, date);
	}
	
	public Date getCurrentDate() {
		return dataSource.getCurrentDate();
	}
	
	public void setFriend(String friendServerId) {
		dataSource.setFriendServerId(friendServerId);
	}
	
	/**
	 * Stored always, but applied now only while the schedule is shown; otherwise togglePicker
	 * applies it when the schedule is next opened.
	 */
	public void enableScrollPicker(boolean val) {
		useScrollPicker = val;
		if (!scheduleVisible) return;
		togglePicker();
	}
	
	/**
	 * Takes effect at the next togglePicker call.
	 */
	public void enableDateSelect(boolean val) {
		useDateSelect = val;
	}
	
	public void update() {
		update(true);
	}
	
	/**
	 * updateLists runs off the main thread, while onPostExecute runs on it, where the views can be
	 * changed. Passing false reloads data without redrawing.
	 */
	public void update(final boolean updateView) {
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			public Void doInBackground(Void... params) {
				dataSource.updateLists();
				return null;
			}
			
			@Override
			public void onPostExecute(Void result) {
				if (updateView) updateVisible();
			}
			
		}.execute();
	}
	
	public void openSchedule() {
		scheduleView.setVisibility(View.VISIBLE);
		agendaView.setVisibility(View.GONE);
		scheduleVisible = true;
		togglePicker();
		updateVisible();
	}
	
	public void openAgenda() {
		scheduleView.setVisibility(View.GONE);
		agendaView.setVisibility(View.VISIBLE);
		scheduleVisible = false;
		togglePicker();
		updateVisible();
	}
	
	public void toggle() {
		if (scheduleVisible) {
			scheduleView.setVisibility(View.GONE);
			agendaView.setVisibility(View.VISIBLE);
			scheduleVisible = false;
		} else {
			scheduleView.setVisibility(View.VISIBLE);
			agendaView.setVisibility(View.GONE);
			scheduleVisible = true;
		}
		togglePicker();
		updateVisible();
	}
	
	public void updateVisible() {
		if (scheduleVisible) {
			scheduleView.invalidate();
		} else {
			updateAgendaView();
		}
	}
	
	/**
	 * Sets a fresh adapter each time, but jumps to the current entry only the first time, so later
	 * refreshes do not jump.
	 */
	protected void updateAgendaView() {
		agendaView.setAdapter(dataSource.getAdapter());
		agendaView.invalidate();
		if (allowScrollToNow) {
			scrollToNow();
			allowScrollToNow = false;
		}
	}

	/**
	 * Selects the first row whose entry is running now, from its time up to its time plus duration
	 * minutes times 60; failing that, the first entry starting today in the FMDatabase time zone.
	 * At 10:30 with entries at 9:00 and 10:00, both 60 minutes, 9:00 is kept as today's first
	 * until 10:00 matches as running. Rows that are not entries are skipped.
	 */
	protected void scrollToNow() {
		ListAdapter adapter = agendaView.getAdapter();
		int count =adapter.getCount();
		if (count <= 0) {
			return;
		}
		int selectIndex = -1;
		Calendar cal = Calendar.getInstance();
		TimeZone tz = FMDatabase.getTimeZone(agendaView.getContext());
		cal.setTimeZone(tz);
		// Entry times are in seconds, so now is too.
		long now = cal.getTimeInMillis() / 1000;
		int date = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		for (int position = 0; position < count; position++) {
			if (adapter.getItem(position) instanceof ScheduleEntry) {
				ScheduleEntry scheduleEntry = (ScheduleEntry)adapter.getItem(position);
				if (scheduleEntry.time <= now && now < scheduleEntry.time + (scheduleEntry.duration * 60L)) {
					selectIndex = position;
					break;
				}
				if (selectIndex < 0) {
					cal = Calendar.getInstance();
					cal.setTimeZone(tz);
					cal.setTimeInMillis(scheduleEntry.time * 1000L);
					if (cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month && cal.get(Calendar.DAY_OF_MONTH) == date)
					selectIndex = position;
				}
			}
		}
		if (selectIndex > -1) {
			agendaView.setSelection(selectIndex);
		}
	}
	
	/**
	 * Pickers show only with the schedule visible and date select on; useScrollPicker picks which
	 * one.
	 */
	public void togglePicker() {
		if (scheduleVisible && useDateSelect) {
			if (useScrollPicker) {
				buttonPicker.setVisibility(View.GONE);
				scrollPicker.setVisibility(View.VISIBLE);
			} else {
				buttonPicker.setVisibility(View.VISIBLE);
				scrollPicker.setVisibility(View.GONE);
			}
		} else {
			buttonPicker.setVisibility(View.GONE);
			scrollPicker.setVisibility(View.GONE);
		}
	}
}
