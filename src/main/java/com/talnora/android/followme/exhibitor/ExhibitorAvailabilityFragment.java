/*
 * Lets a linked exhibitor staff member view and edit their own meeting-availability slots and post
 * them to the server. At start, getEmployeeAvailability resolves the exhibitor and attendee ids,
 * and GetMeetingJson loads that attendee's slots sorted by start time. addNewRow turns each slot
 * into a row. Date and time pickers check edits through constrainTimes and keep listOfDates and
 * the row's button captions in step. Saving reads the visible captions, not listOfDates, into
 * timesToUpload, which UploadTimesTask then posts. Adding or deleting a slot uploads silently,
 * while Done and the back prompt upload with a progress dialog.
 */
package com.talnora.android.followme.exhibitor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExhibitorAvailabilityFragment extends TimedFragment {

	/**
	 * Row container llButtons; reassigned on each addNewRow and read by the delete listeners to
	 * remove their own row.
	 */
	private LinearLayout ll;
	/**
	 * Id from SyncEngine.getFmid; it selects which attendee entry of the meeting JSON is loaded
	 * and is the last segment of the upload URL.
	 */
	private String attendeeId;
	/**
	 * Taken from the linkedStaffExhibitorId preference, or looked up in exhibitorStaff when that
	 * is empty; it names the meeting JSON to load and is a segment of the upload URL.
	 */
	private String exhibitorId;
	/**
	 * Rebuilt by each saveTimesToJSON call and read by UploadTimesTask from this field when it
	 * runs in the background, not passed to it, so it must be complete before the task starts.
	 */
	private JSONArray timesToUpload;
	/**
	 * One map per row with start_time and end_time keys; addNewRow appends at size(), so when a
	 * row is created its position here equals its view's Integer tag and the index its listeners
	 * captured.
	 */
	private List<HashMap<String, Date>> listOfDates;
	public static final String TAG = "ExhibitorAvailabilityFragment";
	
	/**
	 * Set by adding, deleting and every confirmed picker, even one that constrainTimes rejects;
	 * nothing in this class resets it, so once set, back always shows the save prompt.
	 */
	boolean changesMade = false;
	
	public ExhibitorAvailabilityFragment () {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
        // Delegates to the TimedFragment overload with this screen's layout.
        return onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_availability);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Exhibitor Availability");
		setHasOptionsMenu(true);
		// Runs after onCreateView, which init needs because it looks up buttons with findViewById.
		init();

	}

	/**
	 * Wires the Add Slot and Done buttons, sets the title, then starts loading. Both buttons check
	 * connectivity first because each ends in an upload. Add Slot appends a one-hour row and
	 * uploads silently. Done uploads with a dialog and asks UploadTimesTask to call
	 * popLastFragment on success.
	 */
	private void init() {
		Button addViewBtn = (Button) findViewById(R.id.addViewBtn);
		addViewBtn.setText(SyncEngine.localizeString(activity, "Add Slot"));
		addViewBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					if (isConnectedToInternet()) {
						addNewRow();
						saveTimesToJSON(false, true);
					} else {
						popNoInternetDialog();
					}
				} catch (Exception e) {
					// A failure building the default row, such as an unparseable date, is logged
					// and popLastFragment is called.
					e.printStackTrace();
					popLastFragment();
				}
			}
		});

		Button doneBtn = (Button) findViewById(R.id.doneBtn);
		doneBtn.setText(SyncEngine.localizeString(activity, "Done"));
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isConnectedToInternet()){
					saveTimesToJSON(true, false);
				} else {
					popNoInternetDialog();
				}
			}
		});
		setActionBarTitle(SyncEngine.localizeString(activity, "Set Availability"));
		// Creates listOfDates, which every addNewRow call needs, and starts the download.
		getEmployeeAvailability();
	}
	
	/**
	 * True only when an active network exists and reports both connected and available; a null
	 * active network counts as offline.
	 */
	private boolean isConnectedToInternet() {
		ConnectivityManager connMgr = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected()
				&& networkInfo.isAvailable());
	}
	
	/**
	 * The only button, OK, calls popLastFragment, so being offline at load, add, delete or Done
	 * ends in popLastFragment.
	 */
	private void popNoInternetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "Internet Required"));
		builder.setMessage(SyncEngine.localizeString(activity, "editAvailabilityNoInternet", "Editing your availability requires access to the Internet. Please connect to wi-fi or cellular data and try again."));
		
		builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				popLastFragment();				
			}
		});
		builder.show();	
	}

	/**
	 * Builds a default slot and feeds it through the same path as downloaded slots. Start is the
	 * effective date with its minutes zeroed and its seconds kept, and end is one hour later. Both
	 * use the server's yyyy/MM/dd HH:mm:ss Z form, so addNewRow(JSONArray, int) can parse them
	 * back. For example, an effective time of 14:37:25 UTC gives a slot from 14:00:25 to 15:00:25
	 * UTC.
	 */
	public void addNewRow() throws Exception {
		changesMade = true;
		JSONArray newTimes = new JSONArray();
		JSONObject values = new JSONObject();

		// No zone is set on this formatter, so it writes in the device zone, but the Z offset it
		// appends lets the later parse recover the same instant.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTime(FMDatabase.getEffectiveDate(activity));
		cal.set(Calendar.MINUTE, 0);
		String startDate = sdf.format(cal.getTime());
		// add carries into the day, so a slot starting at 23:00 UTC ends at 00:00 of the next day.
		cal.add(Calendar.HOUR_OF_DAY, 1);
		String endDate = sdf.format(cal.getTime());
		values.put("start_time", startDate);
		values.put("end_time", endDate);
		newTimes.put(values);
		addNewRow(newTimes, 0);

	}

	/**
	 * Turns the slot at position in times into a row. It parses both server-format strings,
	 * appends their Dates to listOfDates, and inflates a row whose buttons show date and time. It
	 * throws if either key is missing or unparseable, and the caller decides what happens then.
	 */
	public void addNewRow(JSONArray times, int position) throws Exception {
		JSONObject item = times.getJSONObject(position);
		SimpleDateFormat serverFormat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss Z");
		SimpleDateFormat dateFormatter = Temporal.getDateFormat(activity);
		SimpleDateFormat timeFormatter = Temporal.getTimeFormat(activity);
		// Both caption formatters use the show's zone from FMDatabase, so captions show show-local
		// time whatever the device zone is.
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		Date startTime = serverFormat.parse(item.getString("start_time"));
		Date endTime = serverFormat.parse(item.getString("end_time"));
		dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		Calendar calendar = Calendar.getInstance(FMDatabase
				.getTimeZone(activity));
		calendar.setTime(startTime);
		startTime = calendar.getTime();
		calendar.setTime(endTime);
		endTime = calendar.getTime();
		HashMap<String, Date> map = new HashMap<String, Date>();
		map.put("start_time", startTime);
		map.put("end_time", endTime);
		// Captured by every listener below and set as the view tag, so later edits find their map
		// with listOfDates.get(index), and updateButtonCaptions(Date, int) finds this row by the
		// tag.
		final int index = listOfDates.size();
		listOfDates.add(index, map);
		
		// Kept in the field so the delete listener can remove its row from the same container.
		ll = (LinearLayout) findViewById(R.id.llButtons);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.exhibitor_availability_row,
				null);

		// get buttons

		TextView tv1 = (TextView) layout.findViewById(R.id.from);
		TextView tv2 = (TextView) layout.findViewById(R.id.to);
		Button startDateBtn = (Button) layout.findViewById(R.id.start_date_btn);
		Button startTimeBtn = (Button) layout.findViewById(R.id.start_time_btn);
		Button endDateBtn = (Button) layout.findViewById(R.id.end_date_btn);
		Button endTimeBtn = (Button) layout.findViewById(R.id.end_time_btn);
		Button deleteBtn = (Button) layout.findViewById(R.id.delete_btn);

		startDateBtn.setText(dateFormatter.format(startTime));
		startDateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the current value at click time, not startTime from creation, so the
				// picker opens on the latest accepted edit.
				Date curDate = listOfDates.get(index).get("start_time");
				popDateDialog(v, curDate, index, true);
			}
		});
		startTimeBtn.setText(timeFormatter.format(startTime));
		startTimeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Date curDate = listOfDates.get(index).get("start_time");
				popTimeDialog(v, curDate, index, true);
			}
		});

		endDateBtn.setText(dateFormatter.format(endTime));
		endDateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Date curDate = listOfDates.get(index).get("end_time");
				popDateDialog(v, curDate, index, false);

			}
		});
		endTimeBtn.setText(timeFormatter.format(endTime));
		endTimeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Date curDate = listOfDates.get(index).get("end_time");
				popTimeDialog(v, curDate, index, false);
			}
		});
		deleteBtn.setText(SyncEngine.localizeString(activity, "Delete"));
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Deleting uploads silently at once, so it needs a connection; when offline the
				// row stays and popNoInternetDialog runs.
				if (isConnectedToInternet()) {
					View parent = (View) view.getParent();
					ll.removeView(parent);
					changesMade = true;
					listOfDates.remove(parent.getTag());
					saveTimesToJSON(false, true);
				} else {
					popNoInternetDialog();
				}

			}
		});

		tv1.setText(SyncEngine.localizeString(activity, "From"));
		tv2.setText(SyncEngine.localizeString(activity, "To"));
		// Boxed so findViewWithTag(position), which autoboxes its int, matches this tag by equals.
		layout.setTag(Integer.valueOf(index));
		ll.addView(layout);
		ll.invalidate();
	}

	/**
	 * Changes only the calendar day of one slot boundary and keeps its time of day. keepTimeEqual
	 * true edits the start and false edits the end. The picker opens on oldDate's day in the
	 * show's zone.
	 */
	public void popDateDialog(View view, Date oldDate, int position,
			boolean keepTimeEqual) {
		GregorianCalendar calendar = new GregorianCalendar(
				FMDatabase.getTimeZone(activity));
		calendar.setTime(oldDate);
		final int index = position;
		DatePickerDialog picker = new DatePickerDialog(activity,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year,
				 			int monthOfYear, int dayOfMonth) {

						// Rebuilt from oldDate so the hour, minute and seconds of the original
						// boundary survive; only year, month and day come from the picker.
						GregorianCalendar calendar = new GregorianCalendar(
								FMDatabase.getTimeZone(activity));
						calendar.setTime(oldDate);
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						Date newDate = calendar.getTime();
						HashMap<String, Date> map = listOfDates.get(position);
						// Start edit: constrainTimes is told to skip the end-before-start check,
						// because a start moved past the end is handled below by pushing the end
						// forward.
						if (keepTimeEqual) {
							boolean errorFound = constrainTimes(newDate,
									map.get("end_time"), true);
							if (!errorFound) {
								updateButtonCaptions(view, newDate, true);
								map.put("start_time", newDate);
								// When the new start lies after the end, the end becomes start
								// plus one hour (3,600,000 ms) and its two buttons are
								// re-captioned through the row tag. For example, moving the start
								// of a 10:00 to 11:00 slot one day later gives an end of 11:00 on
								// that new day.
								if (newDate.compareTo(map.get("end_time")) > 0) {
									newDate = new Date(newDate.getTime()
											+ (1000 * 60 * 60));
									updateButtonCaptions(newDate, index);
									map.put("end_time", newDate);
								}
								listOfDates.set(index, map);
							}
						} else {
							// End edit: here the end-before-start check applies, so an end equal
							// to the start passes but an earlier one is rejected with a toast.
							boolean errorFound = constrainTimes(map
									.get("start_time"), newDate, false);
							if (!errorFound) {
								updateButtonCaptions(view, newDate, true);
								map.put("end_time", newDate);
								listOfDates.set(index, map);
							}

						}
						// Set even when validation rejected the pick, so back still prompts to
						// save.
						changesMade = true;
					}
				}, calendar.get(Calendar.YEAR), calendar
						.get(Calendar.MONTH), calendar
						.get(Calendar.DAY_OF_MONTH));

		picker.show();
	}

	/**
	 * Changes the hour and minute of one slot boundary and keeps its day. The picker opens on
	 * oldDate's time in the show's zone and uses 24-hour mode when the device setting asks for it.
	 */
	public void popTimeDialog(View view, Date oldDate, int position,
			boolean keepTimeEqual) {
		GregorianCalendar calendar = new GregorianCalendar(
				FMDatabase.getTimeZone(activity));
		calendar.setTime(oldDate);

		final int index = position;
		TimePickerDialog picker = new TimePickerDialog(activity,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker, int hourOfDay,
		 				int minute) {
						GregorianCalendar calendar = new GregorianCalendar(
								FMDatabase.getTimeZone(activity));
						calendar.setTime(oldDate);
						// Seconds and milliseconds of oldDate are kept; only hour and minute are
						// replaced.
						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minute);
						Date newDate = calendar.getTime();
						HashMap<String, Date> map = listOfDates.get(position);
						if (keepTimeEqual) {
							boolean errorFound = constrainTimes(newDate,
									map.get("end_time"), true);
							if (!errorFound) {
								updateButtonCaptions(view, newDate, false);
								// Moving the start shifts the end by the same amount so the slot
								// keeps its length; difference is the old end minus the old start.
								// For example, a 10:00 to 11:30 slot with its start set to 13:00
								// gives a difference of 90 minutes and a new end of 14:30.
								long difference = map.get("end_time").getTime()
										- oldDate.getTime();
								Date newEndDate = new Date(newDate.getTime()
										+ difference);
								updateButtonCaptions(newEndDate, index);
								map.put("start_time", newDate);
								map.put("end_time", newEndDate);
								listOfDates.set(index, map);
							}
						} else {
							boolean errorFound = constrainTimes(map
									.get("start_time"), newDate, false);
							if (!errorFound) {
								updateButtonCaptions(view, newDate, false);
								map.put("end_time", newDate);
								listOfDates.set(index, map);
							}

						}
						changesMade = true;
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar
						.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity));

		picker.show();
	}

	/**
	 * Writes newDate into one button, as a date or a time per isDate, in the show's zone, matching
	 * the captions from addNewRow that saveTimesToJSON later parses back.
	 */
	public void updateButtonCaptions(View view, Date newDate, boolean isDate) {
		SimpleDateFormat sdf = Temporal.getDateFormat(activity);
		sdf.setTimeZone(FMDatabase.getTimeZone(activity));
		SimpleDateFormat timeAdf = Temporal.getTimeFormat(activity);
		timeAdf.setTimeZone(FMDatabase.getTimeZone(activity));
		Button clickedBtn = (Button) view;
		if (isDate) {
			clickedBtn.setText(sdf.format(newDate));
		} else {
			clickedBtn.setText(timeAdf.format(newDate));
		}
	}

	/**
	 * Re-captions the end date and end time buttons of the row tagged position; start edits call
	 * it when they move the end.
	 */
	private void updateButtonCaptions(Date newDate, int position) {
		LinearLayout ll = (LinearLayout) findViewById(R.id.llButtons);
		View view = ll.findViewWithTag(position);
		Button endTime = (Button) view.findViewById(R.id.end_time_btn);
		updateButtonCaptions(endTime, newDate, false);
		Button endDate = (Button) view.findViewById(R.id.end_date_btn);
		updateButtonCaptions(endDate, newDate, true);

	}

	/**
	 * Returns true when an error was found, after showing its toast, and false when the pair is
	 * acceptable. Both boundaries must lie between getEarliestScheduleDate and getShowEndDate,
	 * inclusive. End before start is rejected only when keepDifferentiated is false. Checks run in
	 * order and only the first failure is reported.
	 */
	private boolean constrainTimes(Date startTime, Date endTime,
			boolean keepDifferentiated) {

		// Check if both times are within earliest possible and latest possible
		// dates for showcase
		
		// check if start or end date pre-dates the start of the show dates
		
		if (startTime.compareTo(FMDatabase.getEarliestScheduleDate(activity)) < 0) {
			showErrorToast(SyncEngine.localizeString(activity, "outsideShowDateError", "Please keep your availability within the dates of the show."));
			return true;
		} else if (endTime.compareTo(FMDatabase.getEarliestScheduleDate(activity)) < 0) {
			showErrorToast(SyncEngine.localizeString(activity, "outsideShowDateError", "Please keep your availability within the dates of the show."));
			return true;
		} else if (startTime.compareTo(FMDatabase.getShowEndDate(activity)) > 0) {
			showErrorToast(SyncEngine.localizeString(activity, "outsideShowDateError", "Please keep your availability within the dates of the show."));
			return true;
		} else if (endTime.compareTo(FMDatabase.getShowEndDate(activity)) > 0) {
			showErrorToast(SyncEngine.localizeString(activity, "outsideShowDateError", "Please keep your availability within the dates of the show."));
			return true;
		} else if (!keepDifferentiated && endTime.compareTo(startTime) < 0) {
			showErrorToast(SyncEngine.localizeString(activity, "endBeforeBeginError", "Make sure your availability doesn't end before it begins!"));
			return true;
		}
		return false;
	}

	private void showErrorToast(String errorString) {
		Toast.makeText(activity, errorString, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Rebuilds timesToUpload from the rows on screen, not from listOfDates. Each row's date and
	 * time captions are joined with a space and parsed with Temporal.getDateTimeFormat in the
	 * show's zone, so that format must accept exactly that text. The result is written as
	 * ten-digit UTC yyMMddHHmm strings under start and end, with no seconds. For example, a start
	 * shown as 14:30 in a UTC+2 show zone is sent ending in 1230.
	 */
	public void saveTimesToJSON(boolean quitWhenFinished, boolean silent) {
		int childCount = ((LinearLayout) findViewById(R.id.llButtons))
				.getChildCount();
		LinearLayout ll = (LinearLayout) findViewById(R.id.llButtons);
		timesToUpload = new JSONArray();
		for (int i = 0; i < childCount; i++) {
			View item = ll.getChildAt(i);
			Button startDate = (Button) item.findViewById(R.id.start_date_btn);
			Button startTime = (Button) item.findViewById(R.id.start_time_btn);
			Button endDate = (Button) item.findViewById(R.id.end_date_btn);
			Button endTime = (Button) item.findViewById(R.id.end_time_btn);

			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat formatter = Temporal.getDateTimeFormat(activity);
			formatter.setTimeZone(FMDatabase.getTimeZone(activity));
			String oStartDateString = startDate.getText().toString() + " "
					+ startTime.getText().toString();
			String oEndDateString = endDate.getText().toString() + " "
					+ endTime.getText().toString();
			Date startDateDate = null;
			Date endDateDate = null;
			try {
				startDateDate = formatter.parse(oStartDateString);
				endDateDate = formatter.parse(oEndDateString);
				System.out.println(formatter.parse(oStartDateString));
				System.out.println(formatter.parse(oEndDateString));
				JSONObject obj = new JSONObject();
				obj.put("start", sdf.format(startDateDate));
				obj.put("end", sdf.format(endDateDate));
				timesToUpload.put(obj);
			} catch (Exception e) {
				// One row that fails to parse aborts the whole save: nothing is uploaded and
				// quitWhenFinished is never acted on.
				e.printStackTrace();
				return;
			}
		}
		System.out.println(timesToUpload.toString());
		// Started only after the loop, since the task reads the finished timesToUpload field.
		new UploadTimesTask(quitWhenFinished, silent).execute();
	}

	private void getEmployeeAvailability() {
		listOfDates = new ArrayList<HashMap<String, Date>>();
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		String linkedStaffId = prefs.getString("linkedStaffId", "");
		if (linkedStaffId.length() < 1) {
			popLastFragment();
		}
		exhibitorId = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getString("linkedStaffExhibitorId", "");
		attendeeId = SyncEngine.getFmid(activity);		
		// Falls back to the database when the preference is empty, taking the first exhibitorStaff
		// row whose serverId is the linkedStaffId; with no match exhibitorId stays empty.
		if (exhibitorId == null || exhibitorId.length() == 0) {
			String query = "SELECT exhibitorId FROM exhibitorStaff WHERE serverId = ?";
			QueryResults results = FMDatabase.getDatabase(activity).rawQuery(query, new String[]{ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getString("linkedStaffId", "")} );
			if (results.moveToFirst()) {
				exhibitorId = results.getString(0);
			}
		}
		// Without both ids no download starts and no rows are added.
		if (exhibitorId == null || attendeeId == null) {
			return;
		}
		
		if (isConnectedToInternet()) {
			new GetMeetingJson().execute(exhibitorId);
		} else {
			popNoInternetDialog();
		}
		

	}

	/**
	 * Downloads and reads the meeting JSON for the exhibitor id passed to execute. It picks the
	 * entry whose attendee_id equals attendeeId and returns its meeting_slots sorted by
	 * start_time. It returns null, leaving the screen without rows, when there is no data, no
	 * matching entry, or a JSON error.
	 */
	private class GetMeetingJson extends AsyncTask<String, Void, JSONArray> {
		ProgressDialog pd;

		@Override
		public void onPreExecute() {
			// Shown on the UI thread before the download starts; onPostExecute dismisses it
			// whether or not a result came back.
			pd = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."),
					SyncEngine.localizeString(activity, "Please wait..."), false);

		}

		@Override
		public JSONArray doInBackground(String... urls) {
			// Both SyncEngine calls run here, off the UI thread.
			SyncEngine.downloadMeetingJSON(activity, urls[0]);
			JSONArray array = SyncEngine.getMeetingJSON(activity, urls[0]);
			if (array == null) {
				return null;
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = null;
				try {
					obj = array.getJSONObject(i);
					// Only the first entry for this attendee is used; the loop returns as soon as
					// one matches.
					if (obj.getString("attendee_id").equals(attendeeId)) {
						JSONArray meetingSlots = obj
								.getJSONArray("meeting_slots");
						ArrayList<JSONObject> jsonValues = new ArrayList<JSONObject>();
						for (int j = 0; j < meetingSlots.length(); j++) {
							JSONObject meetingSlot = meetingSlots
									.getJSONObject(j);
							jsonValues.add(meetingSlot);
						}
						// Sorts ascending by parsed start_time so rows appear in time order; if
						// either start_time fails to parse, the pair compares as equal.
						Collections.sort(jsonValues,
								new Comparator<JSONObject>() {
									@Override
									public int compare(JSONObject a,
											JSONObject b) {
										SimpleDateFormat sdf = new SimpleDateFormat(
												"yyyy/MM/dd HH:mm:ss Z");
										try {
											Date aDate = sdf
													.parse(a
															.getString("start_time"));
											Date bDate = sdf
													.parse(b
															.getString("start_time"));
											return aDate
													.compareTo(bDate);
										} catch (Exception e) {
											e.printStackTrace();
											return 0;
										}
									}

								});
						JSONArray semiSortedArray = new JSONArray();
						for (JSONObject jsonObj : jsonValues) {
							semiSortedArray.put(jsonObj);
						}
						return semiSortedArray;
					}
				} catch (Exception e) {
					// Any JSON error, including an entry without attendee_id, ends the search with
					// null.
					e.printStackTrace();
					return null;
				}

			}
			return null;
		}

		@Override
		public void onPostExecute(JSONArray result) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			if (result == null) {
				return;
			}
			setupAvailabilityRows(result);

		}

		/**
		 * Adds one row per slot in sorted order. A slot that fails calls popLastFragment, but the
		 * loop still tries the remaining slots.
		 */
		private void setupAvailabilityRows(JSONArray result) {
			if (result != null) {
				for (int i = 0; i < result.length(); i++) {
					try {
						addNewRow(result, i);
					} catch (Exception e) {
						e.printStackTrace();
						popLastFragment();
					}
				}
			}

		}
	}

	/**
	 * Posts timesToUpload to the exhibitor staff availability endpoint and reports whether the
	 * server answered with result OK. exitWhenFinished requests popLastFragment after a successful
	 * upload that is not silent. silent skips the progress dialog and all feedback.
	 */
	private class UploadTimesTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog pd;
		boolean exitWhenFinished;
		boolean silent;

		public UploadTimesTask (boolean exit, boolean silentUpload) {
			exitWhenFinished = exit;
			silent = silentUpload;
		}

		public void onPreExecute() {
			if (silent) {
				// should be silent, don't show a dialog
			} else {
				pd = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Submitting"),
						SyncEngine.localizeString(activity, "Please wait"));
			}

		}

		public Boolean doInBackground(Void... v) {
			// Built from the server URL, the SyncEngine abbreviation, then exhibitor_staff,
			// exhibitorId, availability and attendeeId.
			String uploadUrl = SyncEngine.getServerUrl(activity) + "/"
					+ SyncEngine.abbreviation(activity) + "/exhibitor_staff/"
					+ exhibitorId + "/availability/" + attendeeId;
			try {
				JSONObject all = new JSONObject();
				all.put("meeting_slots", timesToUpload);
				URL url = new URL(uploadUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();

				conn.setConnectTimeout(10 * 1000); // 10 second timeout
				conn.setReadTimeout(240 * 1000); // 240 second timeout
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);

				// The body is a single form field, meeting_slots, holding the JSON array text;
				// Links.getNameValueQuery builds it and it is written as UTF-8.
				Map<String, String> params = new HashMap<String, String>();
				params.put("meeting_slots", timesToUpload.toString());

				OutputStream outStream = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(outStream, "UTF-8"));
				writer.write(Links.getNameValueQuery(params));
				writer.flush();
				writer.close();
				outStream.close();
				// Called after the body is written; getInputStream below throws on an HTTP error
				// status, which lands in the catch and yields false.
				conn.connect();
				BufferedReader reader = null;
				String line;
				JSONObject returnJson;

				StringBuilder sb = new StringBuilder();
				InputStream inStr = conn.getInputStream();
				reader = new BufferedReader(new InputStreamReader(inStr));
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				// The whole response must be one JSON object with a result string: OK gives true,
				// FAIL gives false, and any other value falls through to false.
				returnJson = new JSONObject(sb.toString());
				inStr.close();
				String result = returnJson.getString("result");
				if (result.equals("FAIL")) {
					return false;
				} else if (result.equals("OK")) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Silent uploads, the ones made after adding or deleting a slot, report nothing, so their
		 * failures go unseen. Done and Yes leave the screen only when the upload succeeds.
		 */
		public void onPostExecute(Boolean result) {
			if (silent) {
				// silent save, do not show dialogs
			} else {
			// pd exists only for uploads that are not silent, since onPreExecute creates it only
			// then.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			if (result) {
				Toast.makeText(activity,
						SyncEngine.localizeString(activity, "availabilityUpdateSuccess", "Your availability was successfully updated."),
						Toast.LENGTH_SHORT).show();
				if (exitWhenFinished) {
					popLastFragment();
				}
			} else {
				Toast.makeText(
						activity,
						SyncEngine.localizeString(activity, "availabilityUpdateFail", "An error has occurred. Please try again later."),
						Toast.LENGTH_SHORT).show();
			}
			}
		}
	}

	/**
	 * Cancel keeps the user on the screen, No leaves without saving, and Yes uploads and then
	 * leaves once the upload succeeds.
	 */
	public void onBackPressed(boolean backPressed) {
		// With no changes recorded, back calls popLastFragment directly without asking.
		if (changesMade) {
			//show a dialog asking if you'd like to save those changes 
			AlertDialog.Builder changesMadeDialog = new AlertDialog.Builder(activity);
			changesMadeDialog.setTitle(SyncEngine.localizeString(activity, "Changes Made"));
			changesMadeDialog.setMessage(SyncEngine.localizeString(activity, "changesMadeMessage", "You have made changes to your availability without saving them. Would you like to save them?"));
			changesMadeDialog.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();	
				}
			});
			changesMadeDialog.setNeutralButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					popLastFragment();				
				}
			});
			changesMadeDialog.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//pass in true to quit when finished
					saveTimesToJSON(true, false);
				}
			});
			changesMadeDialog.show();	
		} else {
			popLastFragment();
		}
	}
}
