/*
 * Shows an exhibitor's open meeting times one day at a time, built from meeting JSON, and lets the
 * user pick a slot to request a meeting. onActivityCreated reads the arguments and starts a
 * background task. The task converts slot JSON into MeetingBlock lists, cuts out busy intervals,
 * collects the distinct days, picks the day to show, then fills the day spinner and scrolls the
 * ScheduleView. Choosing a day in the spinner updates the shared data source and redraws the view.
 * A block reported through eventScheduled opens MeetingRequestDetailFragment. The fragment
 * registers as a static ScheduleView listener and removes itself in onDestroyView.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.FragmentManager;

import com.talnora.android.followme.Conveniences.Scheduling;
import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingScheduleFragment extends TimedFragment implements Scheduling.ScheduleListener, AdapterView.OnItemSelectedListener {
	private String exhibitorServerId;
	ScheduleDataSource dataSource;
	public static final String TAG = "MeetingScheduleFragment";
	String meetingId;
	Bundle args;
	MessageCenterNav messageCenterNav;
	List<Date> dateList;
	/**
	 * Counts spinner callbacks so the first one can be skipped. The first callback follows the
	 * adapter and selection set in onPostExecute, and the data source already holds that date.
	 */
	int onItemSelectedCount = 0;
	/**
	 * Index into the sorted date list and the spinner position, chosen by setSelectedDay before
	 * the spinner is filled.
	 */
	int selectedDay = 0;
	
	public MeetingScheduleFragment() {
		this.fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.schedule_meeting);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		args = getArguments();
		// The "menuFragment" key switches navigation from the action bar to a MessageCenterNav,
		// which the task builds in onPreExecute.
		if (args != null && args.containsKey("menuFragment")) {
			useActionBar = false;
		}
		
		if (args != null && args.containsKey("meetingid")) {
			meetingId = args.getString("meetingid");
		}
		
		exhibitorServerId = args.getString("exhibitorserverid");
		
		setTimedAction("Meeting Schedule");
		setTimedId(exhibitorServerId);
		setHasOptionsMenu(true);
		// Called last because the task reads args, exhibitorServerId and useActionBar.
		init();
	}
	
	@Override
	public void onDestroyView() {
		// The listener is added statically by the task, so it is removed here to stop callbacks
		// once the view is gone.
		ScheduleView.removeListener(this);
		super.onDestroyView();
	}
	
	/**
	 * onPreExecute runs on the UI thread to find views and create the data source, doInBackground
	 * builds slots and days, and onPostExecute wires the spinner and scroll position.
	 */
	private class InitializeMeetingScheduleTask extends AsyncTask<Void, Void, ArrayList<Date>> {

		ScheduleView scheduleView;
		Spinner spinner;
		ArrayList<String> formattedDates;
		
		@Override public void onPreExecute() {
			scheduleView = (ScheduleView) findViewById(R.id.schscheduleview);
			scheduleView.setBackgroundColor(0xFFFFFFFF);
			ScheduleView.addListener(MeetingScheduleFragment.this);
			spinner = (Spinner) findViewById(R.id.schdaypicker);
			if (useActionBar) {
				setActionBarTitle(SyncEngine.localizeString(activity, "Schedule Meeting"));
			} else {
				messageCenterNav = new MessageCenterNav(MeetingScheduleFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Schedule Meeting"), false);
			}
			dataSource = new ScheduleDataSource(activity);
			scheduleView.setDataSource(dataSource);
		}
		
		
		@Override
		protected ArrayList<Date> doInBackground(Void... params) {
			// Gives one label per calendar day: weekday name, a comma, abbreviated month and day
			// number, in the database time zone. Equal labels mark slots on the same day.
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE',' MMM d");
			
			sdf.setTimeZone(FMDatabase.getTimeZone(activity));
			
			ArrayList<Date> dates = new ArrayList<Date>();
			
			formattedDates = new ArrayList<String>();
			
			// With an "attendeeid" argument only that attendee's slots are shown; otherwise every
			// attendee's slots are combined and merged.
			if (args.containsKey("attendeeid")) {
				String attendeeId = args.getString("attendeeid");
				JSONObject attendeInfo = getAttendeeInfo(attendeeId);
				if (attendeInfo == null) {
					attendeInfo = new JSONObject();
				}
		        // A missing array yields an empty list, because convertToMeetingBlock returns
		        // early on null.
		        ArrayList<MeetingBlock> meetingSlots = MeetingScheduleFragment.convertToMeetingBlock(attendeInfo.optJSONArray("meeting_slots"), attendeeId);
		        ArrayList<MeetingBlock> busySlots = MeetingScheduleFragment.convertToMeetingBlock(attendeInfo.optJSONArray("busy_slots"), attendeeId);
		        // The data source gets the busy-trimmed slots, while the day list below is built
		        // from the untrimmed meetingSlots.
		        dataSource.setMeetingSlots(MeetingScheduleFragment.handleConflicts(meetingSlots, busySlots, attendeeId));
		        
		        Date[] begins = new Date[meetingSlots.size()];
				Date[] ends = new Date[meetingSlots.size()];
				for (int i = 0; i < meetingSlots.size(); i++) {
					Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(activity));
					Date startDate = meetingSlots.get(i).start;
					Date endDate = meetingSlots.get(i).end;
					// The calendar is moved to the slot's start with hour and minute cleared,
					// giving that day's entry in dates.
					c.setTime(startDate);
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					if (startDate != null && endDate != null) {
						begins[i] = startDate;
						ends[i] = endDate;

						String formattedDate = sdf.format(startDate);

						// Deduplicating by label keeps dates and formattedDates growing together,
						// one entry each per day.
						if (!formattedDates.contains(formattedDate)) {
							dates.add(c.getTime());
							formattedDates.add(formattedDate);
						}
					}
				}
		        
		        scheduleView.setAttendeeInfo(exhibitorServerId, attendeeId);
		        
		        // order oldest to newest
				Collections.sort(formattedDates, new Comparator<String>() {
					@Override
					public int compare(String s1, String s2) {
						try {
							Date d1 = sdf.parse(s1);
							Date d2 = sdf.parse(s2);
							return d1.compareTo(d2);
						} catch (ParseException e) {
							return 0;
						}
					}
				});
				Collections.sort(dates, new Comparator<Date>() {
					@Override
					public int compare(Date d1, Date d2) {
						return d1.compareTo(d2);
					}
				});
				// Runs after both sorts, so the chosen index refers to the sorted list; the two
				// lists are sorted separately and stay matched only if their orders agree.
				setSelectedDay(dates);
		        return dates;
			}
			
			// Each entry in the meeting JSON array is one attendee, carrying its own meeting and
			// busy slots.
			JSONArray info = getAttendeeInfo();
			ArrayList<MeetingBlock> newMeetingBlocks = new ArrayList<MeetingBlock>();
			for (int i = 0; i < info.length(); i++) {
				try {
					JSONObject curObject = info.getJSONObject(i);
			        ArrayList<MeetingBlock> meetingSlots = MeetingScheduleFragment.convertToMeetingBlock(curObject.optJSONArray("meeting_slots"), curObject.optString("attendee_id"));
			        ArrayList<MeetingBlock> busySlots = MeetingScheduleFragment.convertToMeetingBlock(curObject.optJSONArray("busy_slots"), curObject.optString("attendee_id"));

			        ArrayList<MeetingBlock> cleanedMeetingBlocks = MeetingScheduleFragment.handleConflicts(meetingSlots, busySlots, curObject.optString("attendee_id"));
			        newMeetingBlocks.addAll(cleanedMeetingBlocks);

			        Date[] begins = new Date[meetingSlots.size()];
					Date[] ends = new Date[meetingSlots.size()];
					for (int k = 0; k < meetingSlots.size(); k++) {
						Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(activity));
						Date startDate = meetingSlots.get(k).start;
						Date endDate = meetingSlots.get(k).end;
						c.setTime(startDate);
						c.set(Calendar.HOUR_OF_DAY, 0);
						
						if (startDate != null && endDate != null) {
							begins[k] = startDate;
							ends[k] = endDate;

							String formattedDate = sdf.format(startDate);

							if (!formattedDates.contains(formattedDate)) {
								dates.add(c.getTime());
								formattedDates.add(formattedDate);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	        
	        // Joins overlapping or touching blocks from different attendees into shared free
	        // blocks.
	        newMeetingBlocks = mergeBlocks(newMeetingBlocks);
	        dataSource.setMeetingSlots(newMeetingBlocks);

			// An empty attendee id is passed for the combined view.
			scheduleView.setAttendeeInfo(exhibitorServerId, "");
			
			ScheduleView.addListener(MeetingScheduleFragment.this);
			
			// order oldest to newest
			Collections.sort(formattedDates, new Comparator<String>() {
				@Override
				public int compare(String s1, String s2) {
					try {
						Date d1 = sdf.parse(s1);
						Date d2 = sdf.parse(s2);
						return d1.compareTo(d2);
					} catch (ParseException e) {
						return 0;
					}
				}
			});

			Collections.sort(dates, new Comparator<Date>() {
				@Override
				public int compare(Date d1, Date d2) {
					return d1.compareTo(d2);
				}
			});
			
			setSelectedDay(dates);
			return dates;
		}

		@Override
		public void onPostExecute(ArrayList<Date> dates) {

			// set member list
			dateList = dates;
			// With no days the task stops here, so no context menu, spinner or scrolling is set
			// up.
			if (dates.isEmpty()) {
				return;
			}
			
			// also setup context menu
			registerForContextMenu(scheduleView);
			
			// A negative selected index is treated as the first day here; the stored value is
			// the spinner position.
			if (selectedDay < 0) {
				selectedDay = 0;
			}
			
			// The list holds at least one date here.
			dataSource.setCurrentDate(0, dates.get(selectedDay));
			
			// setup date spinner
			ArrayAdapter<String> adapter = new FormattedListArrayAdapter<String>(
					activity, android.R.layout.simple_spinner_item,
					formattedDates);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(MeetingScheduleFragment.this);
			// Triggers onItemSelected, whose first call is skipped by onItemSelectedCount.
			spinner.setSelection(selectedDay);
			
			
			dataSource.update(scheduleView);

			helpManager.trigger("ch_tmpl_meeting_request");
			
			//scroll down
			View scrollView = findViewById(R.id.schscrollview);
			
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			// Scale is densityDpi over 160, so a 320 dpi screen gives 2.0, and the hour height is
			// multiplied by it.
			double scale = (double) metrics.densityDpi / (double) DisplayMetrics.DENSITY_DEFAULT;
			float heightOfHour = ScheduleView.getHourRenderHeight(activity) * (float) scale;
			
			Calendar c = Calendar.getInstance();
			c.setTimeZone(FMDatabase.getTimeZone(activity));
			c.setTime(dataSource.meetingSlots.get(0).start);
			
			// The hour height is truncated to int before multiplying. A first slot starting at
			// 9:30 in the database zone gives hour 9, so the view scrolls to 9 times that height.
			scrollView.scrollTo(0, (int) heightOfHour * c.get(Calendar.HOUR_OF_DAY));
		}
	}
	
	private void init() {
		new InitializeMeetingScheduleTask().execute();
	}
	
	/**
	 * Linear search by "attendee_id". An entry that fails to read is logged and skipped, and null
	 * is returned when nothing matches.
	 */
	private JSONObject getAttendeeInfo(String attendeeId) {
		JSONArray spotlightAttendees = getAttendeeInfo();
		for (int i = 0; i < spotlightAttendees.length(); i++) {
			JSONObject curObj;
			try {
				curObj = spotlightAttendees.getJSONObject(i);
				if (curObj.optString("attendee_id").equals(attendeeId)) {
					return curObj;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Any failure becomes an empty array, so callers simply loop zero times.
	 */
	private JSONArray getAttendeeInfo() {
		try {
			return SyncEngine.getMeetingJSON(activity, exhibitorServerId);
		} catch (Exception e) {
			e.printStackTrace();
			return new JSONArray();
		}
	}

	/**
	 * Returns an empty list for null input. Each entry is read from "start_time"/"end_time" when
	 * "start_time" exists, else from "start"/"end". Each value is parsed first with slashes, then
	 * with dashes, both with a numeric zone offset. An entry failing both patterns is logged and
	 * left out.
	 */
	public static ArrayList<MeetingBlock> convertToMeetingBlock(JSONArray meetingJSON, String attendeeId) {
		ArrayList<MeetingBlock> blocks = new ArrayList<MeetingBlock>();
		Date start;
		Date end;
		SimpleDateFormat sdf1, sdf2;
		Date now = new Date();
		if (meetingJSON == null) {
			return blocks;
		}
		for (int i = 0; i < meetingJSON.length(); i++) {
			try {
				JSONObject cur = meetingJSON.getJSONObject(i);
				sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
				sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
				sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
				sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
				
				if (cur.has("start_time")) {
					try {
						start = sdf1.parse(cur.optString("start_time"));
					} catch (ParseException e) {
						start = sdf2.parse(cur.optString("start_time"));
					}
					
					try {
						end = sdf1.parse(cur.optString("end_time"));
					} catch (ParseException e) {
						end = sdf2.parse(cur.optString("end_time"));
					}
				} else {
					try {
						start = sdf1.parse(cur.optString("start"));
					} catch (ParseException e) {
						start = sdf2.parse(cur.optString("start"));
					}
					try {
						end = sdf1.parse(cur.optString("end"));
					} catch (ParseException e) {
						end = sdf2.parse(cur.optString("end"));
					}
				}
				
				MeetingBlock curBlock = new MeetingBlock(start, end);
				curBlock.attendeeId = attendeeId;
				blocks.add(curBlock);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return blocks;
	}
	
	/**
	 * Cuts each attendee's busy intervals out of that attendee's meeting blocks. A busy interval
	 * strictly inside a block splits it, giving the part before as a new block and continuing
	 * after it. An overlap at the start moves the block start to the busy end, and one at the end
	 * trims the block end to the busy start. A block is dropped only when the first branch finds
	 * it covered.
	 */
	public static ArrayList<MeetingBlock> handleConflicts(ArrayList<MeetingBlock> meetingBlocks, ArrayList<MeetingBlock> busyBlocks, String attendeeId) {
		ArrayList<MeetingBlock> rtn = new ArrayList<MeetingBlock>();
		for (MeetingBlock mb : meetingBlocks) {
			// Blocks of other attendees are not copied to the result.
			if (mb.attendeeId.equals(attendeeId)) {
				Date curStart = mb.start;
				Date curEnd = mb.end;
				boolean success = true;
				// Busy blocks are applied in list order against the narrowing curStart..curEnd
				// range. For example, block 9:00–12:00 with busy 10:00–10:30 emits 9:00–10:00 and
				// continues at 10:30. A later busy 11:30–13:00 then trims the end, giving
				// 10:30–11:30.
				for (MeetingBlock b : busyBlocks) {
					if (b.attendeeId.equals(attendeeId)) {
						Date s = b.start;
						Date e = b.end;
						// The comparisons are strict, so a busy interval that only touches an
						// edge, such as one ending exactly at curStart, changes nothing.
						if (e.compareTo(curStart) > 0 && s.compareTo(curEnd) < 0) {
							if (s.compareTo(curStart) <= 0) {
								if (e.compareTo(curEnd) >= 0) {
									success = false;
									break;
								}
								curStart = e;
							} else if (s.compareTo(curStart) > 0 && e.compareTo(curEnd) < 0){
								MeetingBlock temp = new MeetingBlock(curStart, s);
								temp.attendeeId = attendeeId;
								rtn.add(temp);
								curStart = e;
							} else {
								curEnd = s;
							}
						}
					}
				}
				if (success) {
					MeetingBlock temp = new MeetingBlock(curStart, curEnd);
					temp.attendeeId = attendeeId;
					rtn.add(temp);
				}
			}
		}
		return rtn;
	}
	
	/**
	 * The list is new but holds the same MeetingBlock objects, so their start, end and attendeeId
	 * are changed in place.
	 */
	private ArrayList<MeetingBlock> mergeBlocks(ArrayList<MeetingBlock> availableBlocks) {
		ArrayList<MeetingBlock> rtn = new ArrayList<MeetingBlock>();
		rtn.addAll(availableBlocks);
		for (int i = 0; i < rtn.size() - 1; i++) {
			MeetingBlock cur = rtn.get(i);
			cur.attendeeId = null;
			boolean change = false;
			for (int j = i + 1; j < rtn.size(); ) {
				MeetingBlock next = rtn.get(j);
				next.attendeeId = null;
				// True when the two ranges overlap or share an endpoint, since every comparison
				// includes equality.
				if (cur.end.compareTo(next.start) >= 0 && cur.end.compareTo(next.end) <= 0
						|| cur.start.compareTo(next.start) >= 0 && cur.start.compareTo(next.end) <= 0
						|| next.end.compareTo(cur.start) >= 0 && next.end.compareTo(cur.end) <= 0
						|| next.start.compareTo(cur.start) >= 0 && next.start.compareTo(cur.end) <= 0) {
					Date newStart = new Date(Math.min(cur.start.getTime(), next.start.getTime()));
					Date newEnd = new Date(Math.max(cur.end.getTime(), next.end.getTime()));
					cur.start = newStart;
					cur.end = newEnd;
					// j is not advanced because removal shifts the next candidate into position j.
					rtn.remove(next);
					change = true;
				} else {
					j++;
				}
			}
			if (change) {
				// Repeats the pass for the same i, because a widened block may now reach blocks
				// skipped earlier. For example, with 9–10, 11–12 and 10–11, the first pass gives
				// 9–11, and the repeat joins 11–12 into 9–12.
				i--;
			}
		}
		return rtn;
	}

	@Override
	public void eventScheduled(MeetingBlock block, String exhibitorId, String attendeeId) {
		MeetingRequestDetailFragment mrdf = new MeetingRequestDetailFragment();
		Bundle args = new Bundle();
		JSONObject meetingJSON = new JSONObject();
		try {
			Date begin = block.start;
			Date end = block.end;
			// Start and end are stored as epoch milliseconds, not as formatted strings.
			meetingJSON.put("start_time", begin.getTime());
			meetingJSON.put("end_time", end.getTime());
			
			args.putString("meetingjson", meetingJSON.toString());
			args.putString("exhibitorserverid", exhibitorId);
			args.putString("attendeeid", block.attendeeId);
			
			if (meetingId != null) {
				args.putString("meetingid", meetingId);
			}
			
			Bundle oldArgs = getArguments();
			// An existing back stack index is passed on unchanged. Otherwise the top entry's index
			// is used, for example 2 when there are 3 entries, or 0 when the stack is empty.
			if (oldArgs.containsKey("initialBackstackFragment")) {
				args.putInt("initialBackstackFragment", oldArgs.getInt("initialBackstackFragment"));
			} else {
				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				args.putInt("initialBackstackFragment", fragmentManager.getBackStackEntryCount() > 0 ? 
						fragmentManager.getBackStackEntryCount() - 1 : 
							fragmentManager.getBackStackEntryCount());
			}
			
			mrdf.setArguments(args);
			
			// In action bar mode the detail is added through the activity; otherwise it opens in
			// the MessageCenterNav built by the task.
			if (useActionBar) {
				if (activity != null && activity instanceof FragmentLauncher) {
					((PanesActivity) activity).addFragment(MeetingScheduleFragment.this, mrdf);
				}
			} else {
				messageCenterNav.openInMenu(mrdf);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (onItemSelectedCount > 0) {
			// The spinner position indexes dateList, which the task stored in onPostExecute.
			dataSource.setCurrentDate(0, dateList.get(position));

			ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schscheduleview);

			dataSource.update(scheduleView);
		}
		onItemSelectedCount++;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	/**
	 * Scans from the last date back. If the last date's day-of-year and year are each at or before
	 * today's, the last index is chosen. Otherwise a date equal to today is chosen, and failing
	 * both, the last index. For example, with today as day 100, days 98, 100, 102 select index 1,
	 * and days 102, 105 select index 1 as the fallback. An empty list gives -1.
	 */
	private void setSelectedDay(ArrayList<Date> dates) {
		GregorianCalendar currentTime = new GregorianCalendar(FMDatabase.getTimeZone(activity));

		int currentDayOfYear = currentTime.get(Calendar.DAY_OF_YEAR);
		int currentYear = currentTime.get(Calendar.YEAR);

		Calendar day = Calendar.getInstance(FMDatabase.getTimeZone(activity));
		boolean foundDate = false;
		for (int i = dates.size() - 1; i >= 0; i--) {
			day.setTime(dates.get(i));
			int dayOfYear = day.get(Calendar.DAY_OF_YEAR);
			int year = day.get(Calendar.YEAR);
			
			if (i == dates.size() - 1 && dayOfYear <= currentDayOfYear && year <= currentYear) {
				foundDate = true;
				selectedDay = dates.size() - 1;
			} else if (dayOfYear == currentDayOfYear && year == currentYear && !foundDate) {
				foundDate = true;
				selectedDay = i;
			}
		}
		
		if (!foundDate) {
			selectedDay = dates.size() - 1;
		}		
	}
}
