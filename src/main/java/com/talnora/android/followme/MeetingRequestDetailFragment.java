/*
 * Lets the user pick a time, location and topic for a meeting with an exhibitor's staff, then
 * stores either a new meeting request or a proposed change to an existing meeting in the local
 * user database. Arguments supply the allowed window as JSON, the exhibitor id, an optional
 * attendee id and an optional meeting id, and the meeting id switches the screen into
 * propose-changes mode. A background init task parses the window and sets a default slot, then
 * wires the views, after which the time pickers keep meetingStartTime, meetingEndTime and
 * durationInMins in step. Scheduling runs the field checks, then the time checks (which may pick a
 * staff member), then a background write followed by SyncEngine.userInfoUpdated and navigation
 * back.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingRequestDetailFragment extends TimedFragment implements View.OnClickListener, TextWatcher{

	public static final String TAG = "MeetingRequestDetailFragment";

	/**
	 * The window fields bound the slot the user may choose, and the meeting fields hold the
	 * current choice. The time pickers replace these Date objects rather than changing them in
	 * place.
	 */
	private Date windowStartTime, windowEndTime, meetingStartTime, meetingEndTime;
	private EditText etLocation, etTopic;
	private Button btnStart, btnEnd, btnCancel, btnSchedule;
	private String name;
	/**
	 * Whole minutes between meetingStartTime and meetingEndTime, recomputed whenever either one
	 * changes, so that moving the start keeps the same length.
	 */
	private long durationInMins;
	private Context ctx;
	/**
	 * A null attendeeId means no staff member was chosen, and matchStaffMember fills it in during
	 * validation.
	 */
	private String attendeeId, exhibitorServerId;
	private SimpleDateFormat timeFormatter;
	/**
	 * White "Required" text used as the error message on empty fields, built in the init task.
	 */
	private SpannableStringBuilder ssbuilder;
	/**
	 * Only created when useActionBar is false, and every back navigation chooses between
	 * popLastFragment and this by that flag.
	 */
	MessageCenterNav messageCenterNav;
	
	
	public MeetingRequestDetailFragment(){
		fragmentTag = TAG;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.meeting_request_detail);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle args = getArguments();
		
		// Used by the attendee lookups in the init task and in matchStaffMember.
		exhibitorServerId = args.getString("exhibitorserverid");
		attendeeId = args.getString("attendeeid");
		
		setTimedAction("Meeting Request Detail");
		setTimedId(attendeeId);
		
		setHasOptionsMenu(true);
		ctx = activity;

		// The key's presence alone, whatever its value, switches navigation from the action bar to
		// the embedded MessageCenterNav bar.
		if (args.containsKey("menuFragment")) {
			useActionBar = false;
		}

		
		parentView.setBackgroundColor(0xffffffff);
		
		init();
	}
	
	/**
	 * All view setup happens in the task's onPostExecute, so etTopic, etLocation and the buttons
	 * stay null until it finishes.
	 */
	private void init(){
		
		new InitializeMeetingRequestDetailTask().execute();
		
	}
	
	/**
	 * Views are looked up again on each call, and times are shown in the event time zone from
	 * FMDatabase rather than the device zone.
	 */
	private void updateButtons(){
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		btnStart = (Button) this.findViewById(R.id.start_time_btn);
		btnStart.setOnClickListener(this);
		btnStart.setText(timeFormatter.format(meetingStartTime));
		
		btnEnd = (Button) this.findViewById(R.id.end_time_btn);
		btnEnd.setOnClickListener(this);
		btnEnd.setText(timeFormatter.format(meetingEndTime));
		
	}
	
	/**
	 * Topic is required only while its field is visible, which is not the case in propose-changes
	 * mode, while location is always required. Both fields are checked every time so that both
	 * errors can show at once.
	 */
	private boolean checkRequiredFields() {
		boolean validated = true;

		if (etTopic.getVisibility() == View.VISIBLE && etTopic.getText().length() < 1) {
			etTopic.setError(ssbuilder);
			validated = false;
		} else {
			etTopic.setError(null);
		}
		if (etLocation.getText().length() < 1) {
			etLocation.setError(ssbuilder);
			validated = false;
		} else {
			etLocation.setError(null);
		}

		return validated;
	}
	
	/**
	 * Linear search by the attendee_id string that returns the first match, or null when nothing
	 * matches. An entry that fails to parse is logged and skipped.
	 */
	private JSONObject getAttendeeInfo(String attendeeId) {
		JSONArray attendees = getAttendeeInfo();
		for (int i = 0; i < attendees.length(); i++) {
			try {
				JSONObject currentAtt = attendees.getJSONObject(i);
				if (currentAtt.optString("attendee_id").equals(attendeeId)) {
					return currentAtt;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return null;
	}
	
	/**
	 * Returns null if reading the meeting JSON throws.
	 */
	private JSONArray getAttendeeInfo() {
		try {
			return SyncEngine.getMeetingJSON(activity, exhibitorServerId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.start_time_btn){
			final Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(activity));
			c.setTime(meetingStartTime);
			TimePickerDialog d = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener(){

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay,
						int minute) {
					GregorianCalendar c = new GregorianCalendar(FMDatabase.getTimeZone(activity));
					// The old length is captured before the start moves, so the end shifts with
					// it: 10:00–10:30 with the start moved to 11:15 becomes 11:15–11:45.
					durationInMins = (meetingEndTime.getTime() - meetingStartTime.getTime()) / (1000 * 60);
					c.setTime(meetingStartTime);
					// Only hour and minute change, so the calendar day of meetingStartTime is
					// kept.
					c.set(Calendar.HOUR_OF_DAY, hourOfDay);
					c.set(Calendar.MINUTE, minute);
					meetingStartTime = c.getTime();
					meetingEndTime = new Date(meetingStartTime.getTime() + durationInMins * 60 * 1000);
					updateButtons();
				}
				
			}
			,c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(activity));
			d.show();
		} else if(v.getId() == R.id.end_time_btn){
			final Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(activity));
			c.setTime(meetingEndTime);
			TimePickerDialog d = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener(){

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay,
						int minute) {
					GregorianCalendar c = new GregorianCalendar(FMDatabase.getTimeZone(activity));
					// Changes only the end's hour and minute on its existing day, then derives the
					// new length. An end before the start gives a negative duration, which
					// validateTimes later rejects through its 15-minute rule.
					c.setTime(meetingEndTime);
					c.set(Calendar.HOUR_OF_DAY, hourOfDay);
					c.set(Calendar.MINUTE, minute);
					meetingEndTime = c.getTime();
					durationInMins = (meetingEndTime.getTime() - meetingStartTime.getTime()) / (1000 * 60);
					updateButtons();
				}
				
			}
			,c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(activity));
			d.show();
		} else if(v.getId() == R.id.btnCancel){
			if (useActionBar) {
				popLastFragment();
			} else {
				messageCenterNav.back();
			}
		} else if(v.getId() == R.id.btnSchedule){
			// Fields are checked first, then times, because validateTimes may set attendeeId and
			// name, which requestMeeting then writes.
			if (checkRequiredFields()) {
				if (validateTimes()) {
					// A meeting id means an existing meeting is being edited, so a change proposal
					// is stored instead of a new request.
					if (getArguments().containsKey("meetingid")) {
						proposeMeetingChanges();
					} else {
						requestMeeting();
					}
				}
			} else {
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(activity);
				String text = SyncEngine.localizeString(activity, "Please complete all required fields.");

				builder.setMessage(text).setCancelable(false)
						.setPositiveButton(SyncEngine.localizeString(ctx, "Ok"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				builder.show();
			}

		}
	}
	
	/**
	 * Returns false with a toast at the first failing rule, checked in this order: at least 15
	 * minutes long, inside the window, not in the past. For example, 10:00 to 10:10 fails the
	 * first rule because 10:00 plus 15 minutes is after 10:10. Only when every rule passes and no
	 * staff member is set does it go on to matchStaffMember.
	 */
	public boolean validateTimes() {
		long startTimeInMs = meetingStartTime.getTime();
		long endTimeInMs = meetingEndTime.getTime();

		// Built up front because several of the range failures below show this same message.
		String message = SyncEngine.localizeString(ctx, "No staff is available from ") + timeFormatter.format(meetingStartTime) + SyncEngine.localizeString(ctx, " to ")
				+ timeFormatter.format(meetingEndTime);
		Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_SHORT);

		if (startTimeInMs + (15 * 60 * 1000) > endTimeInMs) {
			Toast.makeText(ctx, SyncEngine.localizeString(activity, "Meetings must be at least 15 minutes long"), Toast.LENGTH_SHORT).show();
			return false;
		} else if (startTimeInMs < windowStartTime.getTime()) {
			toast.show();
			return false;
		} else if (endTimeInMs < windowStartTime.getTime()) {
			toast.show();
			return false;
		} else if (endTimeInMs > windowEndTime.getTime()) {
			toast.show();
			return false;
		} else if (startTimeInMs > windowEndTime.getTime()) {
			toast.show();
			return false;
		} else if (endTimeInMs < startTimeInMs) {
			toast.show();
			return false;
		} else if (startTimeInMs < new Date().getTime()) {
			String text = SyncEngine.localizeString(activity, "meetingInPastMessage", "You can not schedule a meeting in the past.");
			Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
			return false;
		}

		// When a staff member is already named, no availability check is done here.
		if (attendeeId == null) {
			return matchStaffMember();
		}
		
		return true;
	}
	
	/**
	 * Builds each attendee's free blocks as meeting_slots minus busy_slots through
	 * MeetingScheduleFragment.handleConflicts, then merges them in JSON array order.
	 */
	private boolean matchStaffMember() {
		JSONArray meetingObj = SyncEngine.getMeetingJSON(activity, exhibitorServerId);

		ArrayList<MeetingBlock> combinedNewMeetingBlocks = new ArrayList<MeetingBlock>();
		for (int i = 0;i < meetingObj.length();i++) {
			try {
				JSONObject attendee = meetingObj.getJSONObject(i);
				ArrayList<MeetingBlock> meetingSlotBlocks = MeetingScheduleFragment.convertToMeetingBlock(attendee.optJSONArray("meeting_slots"), attendee.optString("attendee_id"));
				ArrayList<MeetingBlock> newMeetingBlocks = MeetingScheduleFragment.handleConflicts(meetingSlotBlocks, 
						MeetingScheduleFragment.convertToMeetingBlock(attendee.optJSONArray("busy_slots"), attendee.optString("attendee_id")), attendee.optString("attendee_id"));

				
				combinedNewMeetingBlocks.addAll(newMeetingBlocks);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The first block that fully contains the chosen range wins, and its attendee becomes the
		// meeting partner. A range that only fits across two blocks does not match.
		for (MeetingBlock block : combinedNewMeetingBlocks) {
			if (meetingStartTime.getTime() >= block.start.getTime() && meetingEndTime.getTime() <= block.end.getTime()) {
				attendeeId = block.attendeeId;
				JSONObject attendeeJson = getAttendeeInfo(attendeeId);
				name = attendeeJson.optString("name");
				return true;
			}
		}
		

		String message = SyncEngine.localizeString(ctx, "No staff is available from ") + timeFormatter.format(meetingStartTime) + SyncEngine.localizeString(ctx, " to ") + timeFormatter.format(meetingEndTime);
		Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
		return false;
	}
	
	/**
	 * Compares the edited values with the stored meeting. When any of location, start or duration
	 * differs, it records a proposal row with response 1 and synced 0.
	 */
	private void proposeMeetingChanges() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			public Boolean doInBackground(Void... nothing) {
				Bundle args = getArguments();

				String meetingId = args.getString("meetingid");

				ContentValues values = new ContentValues();
				values.put("meetingId", meetingId);
				values.put("response", 1);// propose changes
				values.put("synced", 0);
				String[] responseColumns = { "topic", "location", "date", "duration" };
				// The column indexes below follow responseColumns: 1 is location, 2 is date and 3
				// is duration. The topic is read but not compared.
				Cursor meeting = UserDatabase.getDatabase(activity).query("meetings", responseColumns, "serverId = ?", new String[] { meetingId }, null, null, null);

				meeting.moveToFirst();
				boolean changes = false; // Has location, date, or duration
											// changed?
				if (!meeting.getString(1).trim().equals(etLocation.getText().toString().trim())) {
					values.put("location", etLocation.getText().toString());
					changes = true;
				}

				Calendar oldDate = Calendar.getInstance();
				// The stored date string is parsed with the Date(String) constructor and compared
				// to the millisecond.
				oldDate.setTime(new Date(meeting.getString(2)));
				if (oldDate.getTimeInMillis() != meetingStartTime.getTime()) {
					// The new start is stored as ten digits, yyMMddHHmm in GMT, with two digits
					// each for year, month, day, hour and minute; seconds are dropped.
					SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					values.put("date", sdf.format(meetingStartTime.getTime()));
					changes = true;
				}

				if (durationInMins != meeting.getInt(3)) {
					values.put("duration", durationInMins);
					changes = true;
				}
				if (changes) {
					// On this background thread the check shows no toast (see showConflictError).
					// A conflict therefore just skips the writes, and the task still returns true.
					if (!meetingConflictCheck()) {
						SQLiteDatabase db = UserDatabase.getDatabase(activity);
						Cursor c = UserDatabase.getDatabase(activity).rawQuery(
								"SELECT rowId FROM meetingResponses WHERE meetingId = ?",
								new String[] { meetingId });
						// One response row per meeting: it is updated when it exists and inserted
						// otherwise.
						if (c.moveToFirst()) {
							db.update("meetingResponses", values, "meetingId = ?", new String[] { meetingId });
						} else {
							db.insert("meetingResponses", null, values);
						}

						// FMID from the preferences identifies the current user. That user is
						// marked accepted, all other attendees are reset to not accepted, and the
						// meeting itself is marked accepted.
						SharedPreferences sharedPrefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
						db.execSQL("UPDATE meetingAttendees SET accepted = 1 WHERE meetingServerId = ? AND attendeeId = ?", new String[] { meetingId, sharedPrefs.getString("FMID", null) });
						db.execSQL("UPDATE meetingAttendees SET accepted = 0 WHERE meetingServerId = ? AND attendeeId != ?", new String[] { meetingId, sharedPrefs.getString("FMID", null) });
						db.execSQL("UPDATE meetings SET status = 'accepted' WHERE serverId = ?", new String[] { meetingId });
					}
					return true;
				} else {
					return false;
				}
			}

			@Override
			public void onPostExecute(Boolean success) {
				// The conflict check runs again on the main thread, where it can show its toast.
				// On a conflict the screen stays open so the user can pick another time.
				if (success) {
					if (!meetingConflictCheck()) {
						SyncEngine.userInfoUpdated(activity);
						
						Toast.makeText(activity, SyncEngine.localizeString(activity, "Proposing changes to meeting"), Toast.LENGTH_SHORT).show();
						if (useActionBar) {
							popLastFragment();
						} else {
							messageCenterNav.back();
						}

					}
				} else {
					Toast.makeText(activity, "No changes", Toast.LENGTH_SHORT).show();
					if (useActionBar) {
						popLastFragment();
					} else {
						messageCenterNav.back();
					}
				}
			}
		}.execute();
	}
	
	/**
	 * Returns true at the first stored meeting, other than the one being edited, that overlaps the
	 * chosen range. Stored dates are in seconds, hence the multiplication by 1000. An overlap
	 * means the chosen start is before the existing end and the chosen end is after the existing
	 * start: an existing 10:00 meeting of 30 minutes against 10:15–10:45 gives 10:15 < 10:30 and
	 * 10:45 > 10:00, which is a conflict, while a back-to-back 10:30–11:00 is not.
	 */
	private boolean meetingConflictCheck() {
		// Find schedule items that belong to a meeting
		Cursor cursor = UserDatabase
				.getDatabase(activity)
				.rawQuery(
						"SELECT date, duration, serverId FROM userScheduleItems WHERE serverId IS NOT NULL",
						null);
		while (cursor.moveToNext()) {
			// Only schedule items whose serverId matches a row in meetings count as meetings for
			// the conflict check; the meeting being edited is skipped.
			if (!cursor.getString(2).equals(getArguments().getString("meetingid")) && UserDatabase.getDatabase(activity)
					.rawQuery(
							"SELECT * FROM meetings WHERE serverID = ?",
							new String[] { cursor.getString(2) }).moveToFirst()) {
				Calendar meetingStart = Calendar.getInstance();
				meetingStart.setTimeInMillis(cursor.getLong(0) * 1000L);
				Calendar meetingEnd = Calendar.getInstance();
				meetingEnd.setTime(meetingStart.getTime());
				meetingEnd.add(Calendar.MINUTE, cursor.getInt(1));
				// Check for time conflicts
				if (meetingStartTime.getTime() < meetingEnd.getTimeInMillis()
						&& meetingEndTime.getTime() > meetingStart.getTimeInMillis()) {
					showConflictError(meetingStart, meetingEnd);
					return true;
				} else if (meetingEndTime.getTime() > meetingStart
						.getTimeInMillis()
						&& meetingEndTime.getTime() < meetingEnd.getTimeInMillis()) {
					showConflictError(meetingStart, meetingEnd);
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Toasts are only shown here on the main thread, so calls made from doInBackground return
	 * silently. The Calendar objects are concatenated using their toString.
	 */
	private void showConflictError(Calendar meetingStart, Calendar meetingEnd) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			return;
		}
		Toast.makeText(activity,
				SyncEngine.localizeString(activity, "Your schedule already contains a meeting between") + " "
						+ meetingStart + " " + SyncEngine.localizeString(activity, "and") + " " + meetingEnd,
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Inserts a new meetings row with synced 0. The name and attendeeId come from the init task or
	 * from matchStaffMember.
	 */
	public void requestMeeting() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			public void onPreExecute() {

				Toast.makeText(activity, SyncEngine.localizeString(activity, "Requesting meeting..."), Toast.LENGTH_LONG).show();
			}

			@Override
			public Void doInBackground(Void... nothing) {

				// The EditTexts are looked up again by id instead of using the fields.
				EditText et = (EditText) findViewById(R.id.etTopic);
				EditText etLoc = (EditText) findViewById(R.id.etLocation);
				ContentValues values = new ContentValues();
				values.put("name", name);
				values.put("synced", 0);

				// Length in whole minutes, the same value as durationInMins after any picker
				// change.
				values.put("duration", (meetingEndTime.getTime() - meetingStartTime.getTime()) / (60 * 1000));
				values.put("location", etLoc.getText().toString());
				SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				// Uses the same GMT yyMMddHHmm form as proposals.
				values.put("date", sdf.format(meetingStartTime));
				values.put("exhibitorServerId", exhibitorServerId);
				values.put("attendeeId", attendeeId);
				values.put("topic", et.getText().toString());

				UserDatabase.getDatabase(activity).insert("meetings", null, values);

				return null;
			}

			@Override
			public void onPostExecute(Void nothing) {
				Toast toast = Toast.makeText(
						activity,
						SyncEngine.localizeString(activity, "You have requested a meeting with") + " " + name + " " + SyncEngine.localizeString(activity, "you will be alerted when he/she responds"),
						Toast.LENGTH_LONG);
				toast.show();
				SyncEngine.userInfoUpdated(activity);

				// When the caller passed a back stack index, that entry and everything above it
				// are popped; otherwise only this screen is left.
				if (getArguments().containsKey("initialBackstackFragment")) {
					FragmentManager fm = activity.getSupportFragmentManager();
					fm.popBackStack(
							fm.getBackStackEntryAt(getArguments().getInt("initialBackstackFragment")).getId(),
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
				} else {
					if (useActionBar) {
						popLastFragment();
					} else {
						messageCenterNav.back();
					}
				}

			}
		}.execute();
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Re-runs both field checks on every edit so that error markers appear or clear as the
		// user types.
		checkRequiredFields();		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	/**
	 * Gathers localized strings and times off the main thread, then binds them to views in
	 * onPostExecute. When the JSON fails to parse, onCancelled runs instead of onPostExecute.
	 */
	private class InitializeMeetingRequestDetailTask extends AsyncTask<Void, Void, Void> {
		
		String employeeTvText, employeeNameTvText, topicText, topicHint, tvLocationText, etLocationHint, btnCancelText, proposeChangesString, requestMeetingString;
		
		@Override
		protected void onPreExecute() {
			
			// Runs before doInBackground, so messageCenterNav exists if onCancelled needs to
			// navigate back.
			if (useActionBar) 
				setActionBarTitle(SyncEngine.localizeString(activity, "Request Meeting"));
			else 
				messageCenterNav = new MessageCenterNav(MeetingRequestDetailFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Request Meeting"), false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			UserDatabase.logAction(activity, "finalizing meeting request", exhibitorServerId, attendeeId);

			JSONObject meetingWindows = new JSONObject();

			try {
				// The meetingjson argument must be valid JSON; otherwise the task cancels itself,
				// and onCancelled leaves the screen with an error toast.
				meetingWindows = new JSONObject(getArguments().getString("meetingjson"));
			} catch (JSONException e) {
				e.printStackTrace();
				cancel(true);
				return null;
			}

			String required = SyncEngine.localizeString(activity, "Required");
			ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.WHITE);
			ssbuilder = new SpannableStringBuilder(required);
			ssbuilder.setSpan(fgcspan, 0, required.length(), 0);

			timeFormatter = Temporal.getDateTimeFormat(activity);
			new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
			try {
				// Window bounds are epoch milliseconds, and optLong gives 0 for a missing key.
				windowStartTime = new Date(meetingWindows.optLong("start_time"));
				windowEndTime = new Date(meetingWindows.optLong("end_time"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			employeeTvText = SyncEngine.localizeString(activity, "Employee");
			// With a preset attendee the name is looked up now. Without one, "Any" is shown and
			// the name comes later from matchStaffMember.
			if (attendeeId != null) {
				JSONObject attendeeJson = getAttendeeInfo(attendeeId);
				name = attendeeJson.optString("name");
				employeeNameTvText = name;
			} else {
				employeeNameTvText = SyncEngine.localizeString(activity, "Any");
			}
			topicText = SyncEngine.localizeString(ctx, "Meeting Topic");
			topicHint = SyncEngine.localizeString(ctx, "Enter a topic for your meeting");
			tvLocationText = SyncEngine.localizeString(ctx, "Location");
			etLocationHint = SyncEngine.localizeString(ctx, "Enter a location for your meeting");
			btnCancelText = SyncEngine.localizeString(ctx, "Cancel");
			proposeChangesString = SyncEngine.localizeString(ctx, "Propose Changes");
			requestMeetingString = SyncEngine.localizeString(ctx, "Request Meeting");

			// The default slot starts at the window start and lasts 30 minutes, clipped to the
			// window end: a 9:00–9:20 window gives 9:00–9:20 with a duration of 20.
			meetingStartTime = windowStartTime;
			Date defaultEnd = new Date(meetingStartTime.getTime() + (30 * 60 * 1000));
			if (defaultEnd.getTime() > windowEndTime.getTime()) {
				meetingEndTime = windowEndTime;
			} else {
				meetingEndTime = defaultEnd;
			}
			durationInMins = (meetingEndTime.getTime() - meetingStartTime.getTime()) / (1000 * 60);
			
			return null;
		}

		@Override
		protected void onCancelled() {
			Toast toast = Toast.makeText(activity, SyncEngine.localizeString(activity, "An error has occurred"), Toast.LENGTH_SHORT);

			toast.show();
			if (useActionBar) {
				popLastFragment();
			} else {
				messageCenterNav.back();
			}
		}
		
		@Override
		public void onPostExecute(Void nothing) {
			((TextView) findViewById(R.id.tvEmployee)).setText(employeeTvText);
			((TextView) findViewById(R.id.etEmployeeName)).setText(employeeNameTvText);
			((TextView) findViewById(R.id.tvTopic)).setText(topicText);
			etTopic = (EditText) findViewById(R.id.etTopic);
			etTopic.setHint(topicHint);
			// The fragment itself is the TextWatcher, so onTextChanged revalidates both fields.
			etTopic.addTextChangedListener(MeetingRequestDetailFragment.this);
			((TextView) findViewById(R.id.tvLocation)).setText(tvLocationText);
			etLocation = (EditText) findViewById(R.id.etLocation);
			etLocation.setHint(etLocationHint);
			etLocation.addTextChangedListener(MeetingRequestDetailFragment.this);
			
			btnCancel = (Button) findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(MeetingRequestDetailFragment.this);
			btnCancel.setText(btnCancelText);
			btnSchedule = (Button) findViewById(R.id.btnSchedule);
			btnSchedule.setOnClickListener(MeetingRequestDetailFragment.this);
			
			// In propose-changes mode the topic becomes read-only text, which also removes it from
			// the required-field check.
			if (getArguments().containsKey("meetingid")) {
				etTopic.setVisibility(View.GONE);
				((TextView) findViewById(R.id.tvTopicUneditable)).setVisibility(View.VISIBLE);
				btnSchedule.setText(proposeChangesString);
			} else {

				btnSchedule.setText(requestMeetingString);
			}

			updateButtons();

			// Runs before the location is prefilled, so a new request opens with error markers. In
			// edit mode the setText below fires onTextChanged, which clears the location error
			// once text is present.
			checkRequiredFields();
			
			if (getArguments().containsKey("meetingid")) {
				String meetingId = getArguments().getString("meetingid");
				// Prefills the form from the stored meeting row with this server id.
				Cursor meeting = UserDatabase.getDatabase(activity).rawQuery("SELECT location, topic FROM meetings WHERE serverId = ?", new String[] { meetingId });
				meeting.moveToFirst();
				etLocation.setText(meeting.getString(0));
				((TextView) findViewById(R.id.tvTopicUneditable)).setText(meeting.getString(1));
				meeting.close();
			} 
		}
	}

}
