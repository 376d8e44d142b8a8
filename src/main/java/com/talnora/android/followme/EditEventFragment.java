/*
 * Shows a form for creating, viewing and editing a custom schedule item: title, location, notes,
 * start date-time, length in minutes and an optional exhibitor link. Setup runs in an AsyncTask.
 * Its pre-execute step builds the nav bar and may ask for calendar access. The background step
 * loads schedule bounds. The post-execute step styles the views, then either loads an existing row
 * or seeds a new one-hour item. Existing items open read-only until Edit is tapped. The start, end
 * and duration fields are shared state, kept consistent by updateStartDate and updateEndDate,
 * which the picker callback and the length-field watcher drive. onDone validates the input and
 * checks for conflicts, and saveScheduleItem writes the row, notifies other screens and navigates
 * back.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.Conveniences.Scheduling;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DateTimePickerController.DateTimeCallback;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.PermissionHandler.PermissionCallback;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.exhibitor.ExhibitorDetailFragment;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class EditEventFragment extends TimedFragment implements OnClickListener, TextWatcher, DateTimeCallback {
	public static final String TAG = "EditEventFragment";

	/**
	 * Recomputes eventEndDate on every edit of the length field, so the end always follows the
	 * typed minutes; it is attached to that field in onPostExecute.
	 */
	private TextWatcher eventLengthListener = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			updateEndDate();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
	};

	/**
	 * Renders the start time into the fromDate field; it gets the show's time zone in
	 * onPostExecute.
	 */
	private SimpleDateFormat dateTimeFormatter;
	private SimpleDateFormat dayFormatter;
	private boolean format24;
	private SimpleDateFormat timeFormatter;
	/**
	 * Start and end of the item being edited; updateStartDate and updateEndDate keep them
	 * together, and onDone, saveScheduleItem and addToDeviceCalendar read them.
	 */
	private Date eventStartDate;
	private Date eventEndDate;
	/**
	 * Length in milliseconds, derived from the minutes in the length field.
	 */
	private long eventDuration;
	/**
	 * Loaded in the background step; the end is moved one calendar day later there.
	 */
	private Date scheduleStartDate;
	private Date scheduleEndDate;
	/**
	 * Rowid of the item being edited; 0 means a new item, and saveScheduleItem then inserts and
	 * stores the new rowid here.
	 */
	private long editingId;
	/**
	 * The localized "Required" text with a white span, used as the error shown on the title field.
	 */
	SpannableStringBuilder ssbuilder;
	/**
	 * True only when the copyToPhoneCalendar feature is on, both calendar permissions are held and
	 * Scheduling reports a calendar installed; it gates the copy-to-calendar button.
	 */
	boolean deviceHasCalendar;
	/**
	 * Switched by setReadOnly and setEditable; it chooses between Done and Edit and stops date
	 * touches from opening the picker.
	 */
	boolean isReadOnly = false;
	/**
	 * Set at the end of onPostExecute so that an existing item, once made editable, shows Done
	 * instead of Edit.
	 */
	boolean initialized = false;
	private String exhibitorId;
	RelativeLayout rlExhibitor;
	TextView tvExhibitorLabel;
	View exhibitorSeparator;

	boolean isDateSelectOpen = false;
	boolean hasCancelButton;
	boolean hasEditButton;
	MessageCenterNav messageCenterNav;
	TextView cancelButton;
	TextView done;
	TextView edit;
	Bundle extras;
	/**
	 * Holds the start in the show's time zone; picker updates land here and updateStartDate reads
	 * it back.
	 */
	Calendar startDateCalendar;
	
	LinearLayout dateSelect;
    DateTimePickerController dateTimeController;
	/**
	 * Kept so setEditable can reattach it after setReadOnly clears the date field's touch
	 * listener.
	 */
	View.OnTouchListener startDateListener;
	private boolean fromExhibitorDetail;

	/**
	 * Sets this fragment's tag and turns off the superclass's custom background.
	 */
	public EditEventFragment() {
		fragmentTag = TAG;
		disableCustomBackground();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		// Inflates the new_schedule_item layout through the superclass and paints it opaque white.
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.new_schedule_item); 
		view.setBackgroundColor(0xFFFFFFFF);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle b = getArguments();
		// A "menuFragment" argument turns off action bar use before init builds any bar items.
		if (b != null && b.containsKey("menuFragment")) {
			useActionBar = false;
		}
		
		init();
	}
	
	/**
	 * Closes the date picker first if it is open, otherwise leaves the screen; dateTimeController
	 * is created in setupDateSelect during onPostExecute.
	 */
	public void onBackPressed() {
		if (dateTimeController.isOpen()) {
			dateTimeController.close();
		} else {
			popLastFragment();
		}
	}
	
	
	private void updateDateSelectOpen(boolean isDateSelectOpen) {
		this.isDateSelectOpen = isDateSelectOpen;
	}
	

	/**
	 * Reads the launch flags and starts async setup; getArguments must be non-null here because
	 * extras is dereferenced directly.
	 */
	private void init() {
		extras = getArguments();
		inSidebar = extras.getBoolean("inSidebar", false);
		fromExhibitorDetail = extras.getBoolean("fromExhibitorDetail", false);
		
		new InitializeEditEventTask().execute();
	}
	
	/**
	 * Runs setup in three phases: bar and permission prompt on the UI thread, database reads in
	 * the background, then view binding on the UI thread.
	 */
	private class InitializeEditEventTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			// In a sidebar the screen uses its own MessageCenterNav bar; otherwise that bar is
			// hidden and the activity action bar gets the title.
			if (inSidebar) {
				messageCenterNav = new MessageCenterNav(EditEventFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Schedule Item"), false);
				addNavbarItems();
			} else {
				findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
				setActionBarTitle(SyncEngine.localizeString(activity, "Schedule Item"));
			}
			deviceHasCalendar = false;
			// The "eventCalendarPermissionRequested" flag in the "Prefs" preferences limits the
			// explanation dialog to one showing; it is written before the dialog appears, so
			// Cancel also counts.
			boolean calendarPermissionsRequested = activity.getSharedPreferences("Prefs", Activity.MODE_PRIVATE).getBoolean("eventCalendarPermissionRequested", false);
			if (SyncEngine.isFeatureEnabled(activity, "copyToPhoneCalendar", false)) {
				if (PermissionHandler.hasAllPermissions(activity, new String[] { 
						Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR })) {
					// With both permissions already held, the button depends only on whether a
					// calendar app is installed.
					deviceHasCalendar = Scheduling.isCalendarInstalled(activity);
				} else if (!calendarPermissionsRequested) {
					activity.getSharedPreferences("Prefs", Activity.MODE_PRIVATE).edit().putBoolean(
							"eventCalendarPermissionRequested", true).commit();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(SyncEngine.localizeString(activity, "Permission Requested"));
					builder.setMessage(SyncEngine.localizeString(activity, "calendarPermissionRequested", "Read and write access to " +
									"the device calendar is required for interacting with external calendars. These permissions are optional and are not required for other event functionality."));
					builder.setPositiveButton(SyncEngine.localizeString(activity, "Allow"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							requestCalendarPermissions();
						}
					});
					builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
					// Not cancelable, so the dialog can only be closed with Allow or Cancel.
					builder.setCancelable(false);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Database reads run here, off the UI thread; the calendar uses the show's time zone
			// so later picker math matches stored times.
			startDateCalendar = Calendar.getInstance(FMDatabase.getTimeZone(activity));
			scheduleStartDate = FMDatabase.getEarliestScheduleDate(activity);
			scheduleEndDate = FMDatabase.getShowEndDate(activity);
			
			String required = SyncEngine.localizeString(activity, "Required");
			ForegroundColorSpan fgcs = new ForegroundColorSpan(0xFFFFFFFF);
			ssbuilder = new SpannableStringBuilder(required);
			ssbuilder.setSpan(fgcs, 0, required.length(), 0);
			
			// Adds one calendar day in the show's time zone; going through Calendar keeps the
			// wall-clock time even across daylight-saving shifts.
			Calendar c = Calendar.getInstance(FMDatabase.getTimeZone(activity));
			c.setTime(scheduleEndDate);
			c.add(Calendar.DAY_OF_MONTH, 1);
			scheduleEndDate = c.getTime();
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
			// Localize runs first, and each label below is then localized again from the text
			// Localize just set.
			Localize();
			int blueColor = Color.parseColor("#33B5E5");
			int lightGreyColor = Color.parseColor("#EEEEEE");
			
			final FlexibleActionBarActivity activity = EditEventFragment.this.activity;
			EditText name = (EditText) findViewById(R.id.name);
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(activity, 18));
			EditText notes = (EditText) findViewById(R.id.notes);
			notes.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(activity, 18));
			EditText location = (EditText) findViewById(R.id.location);
			location.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(activity, 18));
			EditText fromDate = (EditText) findViewById(R.id.fromDate);
			fromDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(activity, 18));
			
			final EditText eventLength = (EditText) findViewById(R.id.eventLength);
			eventLength.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(activity, 18));
			// From here on, every change to the length field recomputes the end date.
			eventLength.addTextChangedListener(eventLengthListener);
			eventLength.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View focusedView, boolean hasFocus) {
					// Focusing the length field clears it so a fresh number can be typed; while it
					// is empty, updateEndDate treats the length as 60 minutes.
					if (hasFocus == true) {
						eventLength.setText("");
						KeyboardHelper.showKeyboard(activity, focusedView);
					} 
				}
			});
			
			findViewById(R.id.separator_what).setBackgroundColor(lightGreyColor);
			TextView what = (TextView) findViewById(R.id.what);
			what.setText(SyncEngine.localizeString(activity, what.getText().toString()));
			what.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(activity, 18));
			what.setTextColor(blueColor);
			
			findViewById(R.id.separator_where).setBackgroundColor(lightGreyColor);
			TextView where = (TextView) findViewById(R.id.where);
			where.setText(SyncEngine.localizeString(activity, where.getText().toString()));
			where.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(activity, 18));
			where.setTextColor(blueColor);
			
			findViewById(R.id.separator_notes).setBackgroundColor(lightGreyColor);
			TextView notesTv = (TextView) findViewById(R.id.Notes);
			notesTv.setText(SyncEngine.localizeString(activity, notesTv.getText().toString()));
			notesTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(activity, 18));
			notesTv.setTextColor(blueColor);
			
			TextView from = (TextView) findViewById(R.id.from);
			from.setText(SyncEngine.localizeString(activity, from.getText().toString()));
			from.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(activity, 18));
			from.setTextColor(blueColor);
			
			findViewById(R.id.separator_length).setBackgroundColor(lightGreyColor);
			TextView length = (TextView) findViewById(R.id.length);
			length.setText(SyncEngine.localizeString(activity, length.getText().toString()));
			length.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(activity, 18));
			length.setTextColor(blueColor);
			
			TextView lengthUnits = (TextView) findViewById(R.id.lengthUnits);
			lengthUnits.setText(SyncEngine.localizeString(activity, "minutes"));
			lengthUnits.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(activity, 18));
			
			findViewById(R.id.separator_delete).setBackgroundColor(lightGreyColor);
			Button addDeviceCalEvent = (Button) findViewById(R.id.add_device_cal_btn);
			addDeviceCalEvent.setOnClickListener(EditEventFragment.this);
			
			Button deleteEvent = (Button) findViewById(R.id.delete_btn);
			deleteEvent.setOnClickListener(EditEventFragment.this);
			deleteEvent.setAllCaps(false);
			deleteEvent.setBackgroundColor(Color.rgb(178, 0, 0));
			deleteEvent.setTextColor(Color.WHITE);
			
			name.addTextChangedListener(EditEventFragment.this);
			
			rlExhibitor = (RelativeLayout) findViewById(R.id.rlExhibitor);
			tvExhibitorLabel = (TextView) findViewById(R.id.tvExhibitorLabel);
			exhibitorSeparator = findViewById(R.id.exhibitorSeparator);
			exhibitorSeparator.setBackgroundColor(lightGreyColor);
			rlExhibitor.setVisibility(View.GONE);
			tvExhibitorLabel.setVisibility(View.GONE);
			exhibitorSeparator.setVisibility(View.GONE);
			
			// An "exhibitor" argument prefills the location with the exhibitor's name; the
			// tappable link is added only when the screen was not opened from exhibitor detail.
			if (extras != null && extras.containsKey("exhibitor")) {
				exhibitorId = extras.getString("exhibitor");
				QueryResults exhibitor = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", 
						new String[] { exhibitorId });
				if (exhibitor.moveToFirst()) {
					if (!fromExhibitorDetail) {
						setupExhibitorLink(exhibitorId, exhibitor.getString(0));
					}
					location.setText(exhibitor.getString(0));
				}
			}
			
			// Delete is offered only for the user's own existing items: an "id" is present and
			// there is no friendServerId.
			if (extras != null && extras.containsKey("id") && extras.getString("friendServerId") == null) {
				deleteEvent.setText(SyncEngine.localizeString(activity, "Delete Schedule Item", "Delete Schedule Item"));
			} else {
				deleteEvent.setVisibility(View.GONE);
			}
			
			// Loads an existing item by rowid: friend items come from friendScheduleItems, own
			// items from userScheduleItems, and column 5 holds the exhibitor server id in both.
			if (extras != null && extras.containsKey("id")) {
				editingId = extras.getLong("id");
				Cursor c;
				if (extras.getString("friendServerId") != null) {
					c = UserDatabase.getDatabase(activity).rawQuery("SELECT name, duration, date, notes, location, exhibitorId FROM friendScheduleItems WHERE rowid = ?", new String[] { Long.toString(editingId) });
				} else {
					c = UserDatabase.getDatabase(activity).rawQuery("SELECT name, duration, date, notes, location, exhibitorServerId FROM userScheduleItems WHERE rowid = ?", new String[] { Long.toString(editingId) });
				}
				
				c.moveToFirst();
				// date is stored in seconds and duration in minutes; e.g. date 1,000,000 and
				// duration 45.0 give a start of 1,000,000,000 ms and an end 2,700,000 ms later.
				// The cast applies to the float first, so 45.5 counts as 45.
				eventStartDate = new Date(c.getLong(2)*1000);
				eventEndDate = new Date(eventStartDate.getTime() + (long)c.getFloat(1)*60*1000);
				
				name.setText(c.getString(0));
				notes.setText(c.getString(3));
				location.setText(c.getString(4));
				// The exhibitor link appears only when column 5 is non-null and non-empty and a
				// matching exhibitor row exists.
				if (!c.isNull(5) && c.getString(5).length() > 0) {
					QueryResults exhibitor = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, name FROM exhibitors WHERE serverId = ?", 
							new String[] { c.getString(5) });
					if (exhibitor.moveToFirst()) {
						exhibitorId = exhibitor.getString(0);
						setupExhibitorLink(exhibitorId, exhibitor.getString(1));
					}
				}
				c.close();
				
			} else {
				// A new item starts on the "date" argument (in ms) or the effective date, and runs
				// from 12:00 to 13:00 that day in the show's time zone.
				GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
				if (extras != null && extras.containsKey("date")) {
					eventStartDate = new Date(extras.getLong("date"));
				} else {
					eventStartDate = FMDatabase.getEffectiveDate(activity);
				}
				cal.setTime(eventStartDate);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				cal.set(Calendar.HOUR_OF_DAY, 12);
				eventStartDate = cal.getTime();
				cal.set(Calendar.HOUR_OF_DAY, 13);
				eventEndDate = cal.getTime();
			}
			
			// Turns the span into whole minutes for the length field; e.g. 3,600,000 ms shows as
			// "60".
			eventDuration = eventEndDate.getTime() - eventStartDate.getTime();
			eventLength.setText(Long.toString((long)(((float)eventDuration) / 60 / 1000)));
			
			// All formatters use the show's time zone, so the displayed times match the stored
			// ones whatever the device zone is.
			dateTimeFormatter = Temporal.getDateTimeFormat(activity);
			dateTimeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
			dayFormatter = Temporal.getDateFormat(activity);
			dayFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
			format24 = DateFormat.is24HourFormat(activity);
			timeFormatter = Temporal.getTimeFormat(activity);
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
			// setupDateSelect needs eventStartDate, which is set above, and updateStartDate then
			// recomputes the end from the length field.
			setupDateSelect();
			startDateCalendar.setTime(eventStartDate);
			updateStartDate();
		    
			// Existing items open read-only; new items get a Cancel button instead.
			if (extras != null && (extras.containsKey("id") || (extras.getString("friendserverid") != null))) {
				setReadOnly();
			} else {
				addCancelButton();
			}

			// Set after setReadOnly, so an existing item still shows Edit now and shows Done once
			// setEditable clears isReadOnly.
			initialized = true;
			if (!inSidebar) {
				updateActionBarMenuItems();
			}
			helpManager.trigger("ch_tmpl_my_schedule_add");
			
		}	
	}
	
	
	/**
	 * Replaces the label texts and the title hint with localized strings.
	 */
	private void Localize(){
		((TextView)findViewById(R.id.what)).setText(SyncEngine.localizeString(activity, "Title"));
		((EditText)findViewById(R.id.name)).setHint(SyncEngine.localizeString(activity, "Required"));
		((TextView)findViewById(R.id.where)).setText(SyncEngine.localizeString(activity, "Location"));
		((TextView)findViewById(R.id.Notes)).setText(SyncEngine.localizeString(activity, "Notes"));
		((TextView)findViewById(R.id.from)).setText(SyncEngine.localizeString(activity, "Date"));
	}
	
	/**
	 * On grant, rechecks for a calendar app; if the screen is read-only it reruns setReadOnly so
	 * the copy button can appear. A denial changes nothing.
	 */
	private void requestCalendarPermissions() {
		requestPermissions(SyncEngine.localizeString(activity, "calendarPermissionRequested", "Read and write access to " +
				"the device calendar is required for interacting with external calendars. These permissions are optional and are not required for other event functionality."),
				new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }, new PermissionCallback() {
			public void onPermissionGranted() {
				deviceHasCalendar = Scheduling.isCalendarInstalled(activity);
				if (isReadOnly) {
					setReadOnly();
				}
			}
			public void onPermissionDenied() {}
		}, true);
	}
	
	/**
	 * The order matters: eventStartDate must be updated before updateEndDate adds the duration to
	 * it.
	 */
	private void updateStartDate() {
		((EditText) findViewById(R.id.fromDate)).setText(dateTimeFormatter.format(startDateCalendar.getTime()));
		eventStartDate = startDateCalendar.getTime();
		updateEndDate();
	}
	
	
	/**
	 * Reads the length in minutes; Float.valueOf accepts decimals, so "1.5" gives 90,000 ms. The
	 * end is then start plus duration.
	 */
	private void updateEndDate() {
		EditText eventLength = ((EditText)findViewById(R.id.eventLength));
		
		// Falls back to 60 minutes while the length field is empty
		String len = "60";
		if (eventLength.length() > 0) {
			len = eventLength.getText().toString();
		}	
		eventDuration = (long)(Float.valueOf(len) * 60 * 1000);

		eventEndDate = new Date();
		eventEndDate.setTime(eventStartDate.getTime() + eventDuration);
	}


	/**
	 * Does nothing without an "id". After confirmation it marks the row deleted and unsynced
	 * rather than removing it, drops its notification, refreshes the dashboard, sync and schedule
	 * list, and navigates back.
	 */
	public void deleteEvent() {
		final Bundle b = getArguments();
		if (b == null || !b.containsKey("id")) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(SyncEngine.localizeString(activity, "scheduleDelete", "Are you sure you want to delete this item?"));
		builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes", "Yes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					public Void doInBackground(Void... args) {
						// b is captured as final so the background task can read the rowid.
						String id = Long.toString(b.getLong("id"));
						UserDatabase.getDatabase(activity).execSQL("UPDATE userScheduleItems SET isDeleted = 1, synced = 0 WHERE rowid = ?", new String[] { id });
						if (ScheduledNotificationReceiver.eventsEnabled(activity)) {
							ScheduledNotificationReceiver.removeNotification(activity, "custom_event", id);
						}
						return null;
					}
					
					@Override
					public void onPostExecute(Void v) {
						UserDatabase.logAction(activity, "Removed Custom Schedule Item");
						ScreenRendererActivity.reloadDashboard(activity);
						SyncEngine.userInfoUpdated(activity);
						MyScheduleFragment.onScheduleItemDeleted(activity);
						if (inSidebar) {
							messageCenterNav.back();
						} else {
							popLastFragment();
						}
					}
				}.execute();
			}
		});
		builder.setNegativeButton(SyncEngine.localizeString(activity, "No", "No"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		builder.show();
	}
	

	/**
	 * Shows the exhibitor row, label and separator and underlines the name; taps go to onClick,
	 * which opens the exhibitor from the exhibitorId field.
	 */
	private void setupExhibitorLink(final String exhibitor, String exhibitorName) {
		rlExhibitor.setVisibility(View.VISIBLE);
		rlExhibitor.setOnClickListener(this);
		tvExhibitorLabel.setVisibility(View.VISIBLE);
		exhibitorSeparator.setVisibility(View.VISIBLE);
		
		TextView tvExhibitorName = (TextView) findViewById(R.id.tvExhibitorTitle);
		SpannableString content = new SpannableString(exhibitorName);
	    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	    tvExhibitorName.setText(content);
	}
	
	/**
	 * Stops focus on every input and detaches the date touch listener. It shows Delete for own
	 * items and shows the copy button only when a calendar is usable, an "id" exists and the
	 * feature is on. It removes Cancel, enables back navigation and refreshes the bar items.
	 */
	private void setReadOnly() {
		isReadOnly = true;
		((EditText) findViewById(R.id.name)).setFocusable(false);
		((EditText) findViewById(R.id.location)).setFocusable(false);
		((EditText) findViewById(R.id.notes)).setFocusable(false);
		((EditText) findViewById(R.id.fromDate)).setFocusable(false);
		((EditText) findViewById(R.id.fromDate)).setOnTouchListener(null);
		((EditText) findViewById(R.id.eventLength)).setFocusable(false);
		
		// extras must be non-null here; friend items never show Delete.
		if (extras.getString("friendServerId") == null) {
			((Button) findViewById(R.id.delete_btn)).setVisibility(View.VISIBLE);
		}
		
		if (deviceHasCalendar && extras != null && extras.containsKey("id") 
				&& SyncEngine.isFeatureEnabled(activity, "copyToPhoneCalendar", false)) {
			Button copyToDeviceCalendarButton = (Button) findViewById(R.id.add_device_cal_btn);
			copyToDeviceCalendarButton.setVisibility(View.VISIBLE);
			copyToDeviceCalendarButton.setText(SyncEngine.localizeString(activity, "Copy to Device Calendar"));
		}
		
		if (cancelButton != null) {
			removeCancelButton();
		}
		enableBackButton = true;
		if (!inSidebar) {
			updateActionBarMenuItems();
		}
	}
	
	/**
	 * Restores focus in touch mode and reattaches the picker listener, turns off back navigation,
	 * rebuilds the bar so Done appears, and adds Cancel.
	 */
	private void setEditable() {
		isReadOnly = false;
		((EditText) findViewById(R.id.name)).setFocusable(true);
		((EditText) findViewById(R.id.name)).setFocusableInTouchMode(true);
		((EditText) findViewById(R.id.location)).setFocusable(true);
		((EditText) findViewById(R.id.location)).setFocusableInTouchMode(true);
		((EditText) findViewById(R.id.notes)).setFocusable(true);
		((EditText) findViewById(R.id.notes)).setFocusableInTouchMode(true);
		((EditText) findViewById(R.id.fromDate)).setFocusable(true);
		((EditText) findViewById(R.id.fromDate)).setFocusableInTouchMode(true);
		((EditText) findViewById(R.id.fromDate)).setOnTouchListener(startDateListener);
		((EditText) findViewById(R.id.eventLength)).setFocusable(true);
		((EditText) findViewById(R.id.eventLength)).setFocusableInTouchMode(true);
		
		if (extras.getString("friendServerId") == null) {
			((Button) findViewById(R.id.delete_btn)).setVisibility(View.VISIBLE);
		}
		
		enableBackButton = false;
		if (inSidebar) {
			addNavbarItems();
		} else {
			updateActionBarMenuItems();
		}
		addCancelButton();
	}
	
	/**
	 * Creates the Cancel view once and reuses it on later calls; adding it disables the bar icon.
	 */
	private void addCancelButton() {
		if (cancelButton == null) {
			cancelButton = new TextView(activity);
	    	cancelButton.setText(SyncEngine.localizeString(activity, "Cancel"));
	    	cancelButton.setTextColor(0xFFFFFFFF);
	    	hasCancelButton = true;

	    	cancelButton.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					removeCancelButton();
					if (inSidebar) {
						messageCenterNav.back();
						// In a sidebar opened from exhibitor detail, cancelling also hides the
						// panes menu, which assumes the activity is a PanesActivity.
						if (fromExhibitorDetail) {
							((PanesActivity)activity).hideMenu();
						}
					} else {
						popLastFragment();
					}
				}
	    	});
		}
		
	    if (inSidebar) {
	    	messageCenterNav.setIconEnabled(false);
	    	messageCenterNav.addRightMenuItem(cancelButton);
	    } else {
	    	defaultBar.setIconEnabled(false);
	    	defaultBar.addViewToRight(cancelButton);
	    }
	}
	
	/**
	 * A no-op if Cancel was never created; otherwise it re-enables the icon. The field stays set,
	 * so a later addCancelButton reuses the same view.
	 */
	private void removeCancelButton() {
		if (cancelButton == null) {
			return;
		}
		
		if (inSidebar) {
			messageCenterNav.setIconEnabled(true);
			messageCenterNav.removeRightMenuItem(cancelButton);
		} else {
			defaultBar.setIconEnabled(true);
			defaultBar.removeViewFromRight(cancelButton);
		}
	}
	
	/**
	 * Requires a non-empty title, which is not trimmed here, and at least 15 minutes. It then
	 * checks conflicts against other items, excluding editingId (0 for new), and saves directly or
	 * after the conflict dialog's confirm runs the Runnable.
	 */
	private void onDone() {
		EditText name = (EditText) findViewById(R.id.name);
		EditText location = (EditText) findViewById(R.id.location);
		EditText notes = (EditText) findViewById(R.id.notes);
		
		System.out.println(name.getText().toString());

	
		if (name.getText().toString().length() <= 0) {
			Toast.makeText(activity, SyncEngine.localizeString(activity, "Your event must have a title"), Toast.LENGTH_SHORT).show();
			name.setError(ssbuilder);
			return;
		}
			// 900,000 ms is 15 minutes; e.g. a length of 14 gives 840,000 ms and is rejected,
			// while 15 passes.
			if (eventEndDate.getTime() - eventStartDate.getTime() < 900000) {
				Toast.makeText(activity, SyncEngine.localizeString(activity, "Events must be at least 15 minutes long"), Toast.LENGTH_SHORT).show();
				return;
			}
		
		if (Scheduling.hasScheduleConflict(activity, eventStartDate, eventEndDate, 
				String.valueOf(editingId), null)) {
			Scheduling.displayScheduleConflictDialog(activity, eventStartDate, eventEndDate, 
					String.valueOf(editingId), null, new Runnable() {
						public void run() {
							saveScheduleItem();
						}
					}, null);
		} else {
			saveScheduleItem();
		}
		
		
	}
	
	/**
	 * Routes clicks from the delete button, the copy-to-calendar button and the exhibitor row.
	 */
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.delete_btn:
			deleteEvent();
			break;
		case R.id.add_device_cal_btn:
			addToDeviceCalendar();
			break;
		case R.id.rlExhibitor:
			if (exhibitorId != null) {
				ExhibitorDetailFragment eDetail = new ExhibitorDetailFragment();
				Bundle b = new Bundle();
				b.putString("id", exhibitorId);
				eDetail.setArguments(b);
				addFragment(eDetail);
			} else {
				System.out.println("Error linking to exhibitor");
			}
			
		}	
	}
	
	/**
	 * Hands the current fields to a calendar app through an ACTION_INSERT event intent, with the
	 * show's time zone ID and the millisecond start and end.
	 */
	private void addToDeviceCalendar() {
		TimeZone tz = FMDatabase.getTimeZone(activity);
		EditText name = (EditText) findViewById(R.id.name);
		EditText location = (EditText) findViewById(R.id.location);
		EditText notes = (EditText) findViewById(R.id.notes);
	
		Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("beginTime", this.eventStartDate.getTime());
			intent.putExtra("endTime", this.eventEndDate.getTime());
			intent.putExtra("eventTimezone", tz.getID());
			intent.putExtra("allDay", false);
			intent.putExtra("title", name.getText().toString());
			intent.putExtra("eventLocation", location.getText().toString());
			intent.putExtra("description", notes.getText().toString());
		startActivity(intent);
		
	}
	
	
	/**
	 * Uses the same rule as populateActionBarMenuItems: Done when editable and either initialized
	 * or new, otherwise Edit. Called from onPreExecute before initialized is set, it gives Done
	 * for new items and Edit for existing ones; Done is added only for own items.
	 */
	protected void addNavbarItems() {
		int padding = Graphics.dpToPx(activity, 10);
		Bundle b = getArguments();
		
		if (!isReadOnly  && (initialized || b == null || !b.containsKey("id"))) {
			if (b.getString("friendServerId") == null) {
				done = new TextView(activity);
				done.setText(SyncEngine.localizeString(activity, "Done"));
				done.setTextColor(0xFFFFFFFF);
				done.setPadding(padding, 0, padding, 0);
				done.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						onDone();
					}
				});
				messageCenterNav.addMenuItem(done);
			}
		} else {
			edit = new TextView(activity);
	    	edit.setText(SyncEngine.localizeString(activity, "Edit"));
	    	edit.setTextColor(0xFFFFFFFF);
	    	edit.setPadding(padding, 0, padding, 0);
	    	edit.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// Edit removes itself before setEditable calls back into addNavbarItems, which
					// then adds Done.
					messageCenterNav.removeMenuItem(v);
					setEditable();
				}
	    	});
	    	hasEditButton = true;
	    	
	    	messageCenterNav.addMenuItem(edit);
		}
	}
	
	/**
	 * Removes the old views before rebuilding the list, so repeated calls never stack duplicate
	 * Done or Edit items.
	 */
	private void updateActionBarMenuItems() {
		defaultBar.removeViews(actionbarMenuItems);
		actionbarMenuItems.clear();
		populateActionBarMenuItems(actionbarMenuItems);
		defaultBar.addViews(actionbarMenuItems);
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> actionbarMenuItems) {
		Bundle b = getArguments();
		if (!isReadOnly && (initialized || b == null || !b.containsKey("id"))) {
			done = new TextView(activity);
			done.setText(SyncEngine.localizeString(activity, "Done"));
			done.setTextColor(0xFFFFFFFF);
			done.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					onDone();
				}
			});
			if (b == null || b.getString("friendServerId") == null) {
				actionbarMenuItems.add(done);
			}
		} else {
			edit = new TextView(activity);
	    	edit.setText(SyncEngine.localizeString(activity, "Edit"));
	    	edit.setTextColor(0xFFFFFFFF);
	    	edit.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					setEditable();
				}
	    	});
	    	actionbarMenuItems.add(edit);
	    	hasEditButton = true;
		}
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	/**
	 * Flags the title as required whenever its trimmed text is empty; e.g. "  " shows the error.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		EditText name = (EditText) findViewById(R.id.name);
		String text = name.getText().toString().trim();
		if (text.length() < 1) {
			name.setError(ssbuilder);
		} else {
			name.setError(null);
		}
	}

	public void afterTextChanged(Editable s) {}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Runs only after setupDateSelect has created the picker, and lays it out again for the
    	// new configuration.
    	if (this.dateTimeController != null) {
    		// Re-layout the date picker for the new configuration
			this.dateSelect = (LinearLayout) findViewById(R.id.date_select);
    	    View parentLayout = parentView.findViewById(R.id.content);
    		this.dateTimeController.onConfigurationChanged(activity, parentLayout, dateSelect, newConfig);
    	}
    }
    
    /**
     * Picker callback: stores the chosen start, then updateStartDate keeps the end at the new
     * start plus the typed length.
     */
    public void onDateTimeUpdate(Date newStartDate) {
		startDateCalendar.setTime(newStartDate);
		updateStartDate();
    }

    /**
     * The picker is created and restricted to the show's start and end once, but setup runs on
     * every call with the current eventStartDate.
     */
    public void setupDateSelect() {
		// Setup DateTimePicker
		Calendar c = Calendar.getInstance(FMDatabase.getTimeZone(activity));
		c.setTime(FMDatabase.getShowStartDate(activity));
		Date startDate = c.getTime();
		final Date endDate = FMDatabase.getShowEndDate(activity);
		
		if (this.dateTimeController == null) {
			this.dateTimeController = new DateTimePickerController();
			this.dateTimeController.restrictToDates(true, startDate, endDate);
		}
		this.dateSelect = (LinearLayout) findViewById(R.id.date_select);
	    View parentLayout = parentView.findViewById(R.id.content);
		this.dateTimeController.setup(activity, parentLayout, dateSelect, this, eventStartDate, startDate, endDate);
		
		final EditText date = (EditText) parentView.findViewById(R.id.fromDate);
		this.startDateListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// In edit mode a touch hides the keyboard, focuses the field and opens the picker,
				// returning true to consume the event; in read-only mode it returns false so
				// normal handling applies.
				if (!isReadOnly ) { 
					hideKeyboard(); 
					date.requestFocus(); 
					dateTimeController.open(activity, null); 
					return true;
				}
				return false;
			}
		};
		date.setOnTouchListener(startDateListener);
		date.setOnFocusChangeListener(new OnFocusChangeListener() {
			// Leaving the date field closes the picker.
			public void onFocusChange(View v, boolean hasFocus) { if (!hasFocus) { dateTimeController.close(); } };
		});
    }
    
	/**
	 * A nonzero editingId updates the existing row and marks it unsynced; otherwise a row is
	 * inserted with the exhibitor server id (possibly null), and its rowid becomes editingId.
	 */
	protected void saveScheduleItem() {
		EditText name = (EditText) findViewById(R.id.name);
		EditText location = (EditText) findViewById(R.id.location);
		EditText notes = (EditText) findViewById(R.id.notes);
		
		if(editingId != 0){
			// date is written in seconds and duration in minutes as a float string; e.g. 5,400,000
			// ms gives "90.0".
			UserDatabase.getDatabase(activity).execSQL("UPDATE userScheduleItems SET synced = 0, " + "name = ?, date = ?, duration = ?, notes = ?, location = ?" +
					" where rowid = ?", new String[] { name.getText().toString(),
					Long.toString(eventStartDate.getTime()/1000), Float.toString((float)(eventEndDate.getTime() - eventStartDate.getTime())/60/1000),
					notes.getText().toString(), location.getText().toString(), Long.toString(editingId) });
		} else { 
			ContentValues values = new ContentValues();
			values.put("name", name.getText().toString());
			values.put("date", eventStartDate.getTime()/1000);
			values.put("duration", Float.toString((float)(eventEndDate.getTime() - eventStartDate.getTime())/60/1000));
			values.put("color", 0x20c1);
			values.put("notes", notes.getText().toString());
			values.put("location",location.getText().toString());
			values.put("exhibitorServerId", exhibitorId);
			editingId = UserDatabase.getDatabase(activity).insert("userScheduleItems", null, values);
			UserDatabase.logAction(activity, "Added Custom Schedule Item");
		}

		// The notification key "custom_event" plus rowid matches the one deleteEvent removes.
		if (ScheduledNotificationReceiver.eventsEnabled(activity)) {
			ScheduledNotificationReceiver.updateNotification(activity, "custom_event", Long.toString(editingId), eventStartDate.getTime());
		}
		SyncEngine.userInfoUpdated(activity);
		// Moves the schedule view to the event's day before returning.
		MyScheduleFragment.setMyScheduleDate(activity, eventStartDate.getTime());
		ScreenRendererActivity.reloadDashboard(activity);
		if (inSidebar) {
			messageCenterNav.back();
		} else {
			popLastFragment();
		}
	}
}
