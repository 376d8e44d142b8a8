/*
 * An inline date-and-time panel backed by one Calendar, dateCal, in the show's time zone. Callers
 * first set any bounds (restrictToShowDates or restrictToDates), then call setup, which picks the
 * bounds and the starting value and binds the pickers into the panel, hidden. Picker changes are
 * written into dateCal and passed to the callback. open and close only change the panel's
 * visibility. showDate pushes dateCal back into the pickers, with the updating flag muting the
 * picker listeners while it does so. After a relayout, onConfigurationChanged rebinds the same
 * dateCal into the new panel.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.talnora.android.followme.test_show.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date and time picking in an inline panel (the date_select layout of the edit screens): a date
 * picker and a time picker in the show's time zone, optionally bounded to a date range, that
 * report every change to a DateTimeCallback.
 */
public class DateTimePickerController {

	public interface DateTimeCallback {
		void onDateTimeUpdate(Date date);
	}

	public Calendar dateCal;
	boolean restrictToShowDates;
	boolean restrict;
	Date minDate, maxDate;
	LinearLayout dateSelect;
	DatePicker datePicker;
	TimePicker timePicker;
	DateTimeCallback callback;
	boolean updating;

	/**
	 * True when the span lies within the show: from the start of its first day to the end of its
	 * last day, in the show's time zone.
	 */
	public static boolean constrainTimes(Context context, Date start, Date end) {
		// Both ends are floored to midnight, and the last one is moved one day on. For a show on
		// days 1 to 3, an allowed span runs from day 1 at 00:00 up to day 4 at 00:00, inclusive.
		Calendar first = dayStart(context, FMDatabase.getShowStartDate(context));
		Calendar last = dayStart(context, FMDatabase.getShowEndDate(context));
		last.add(Calendar.DAY_OF_MONTH, 1);
		// A span that ends before it starts is rejected even when both ends lie inside the show.
		return !start.before(first.getTime()) && !end.after(last.getTime()) && !end.before(start);
	}

	static Calendar dayStart(Context context, Date date) {
		Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(context));
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * Sets both flags, so the next setup takes the show's start and end as the bounds and ignores
	 * the dates passed to it.
	 */
	public void restrictToShowDates(boolean restrict) {
		this.restrictToShowDates = restrict;
		this.restrict = restrict;
	}

	/**
	 * The bounds are kept in the fields even when restrict is false; setup only applies them as
	 * bounds when restrict is true.
	 */
	public void restrictToDates(boolean restrict, Date min, Date max) {
		this.restrict = restrict;
		this.minDate = min;
		this.maxDate = max;
	}

	public void setup(Activity activity, View container, LinearLayout dateSelect, DateTimeCallback callback, Date initial) {
		// Passes the stored minDate and maxDate, so bounds given earlier to restrictToDates reach
		// the full setup.
		setup(activity, container, dateSelect, callback, initial, minDate, maxDate);
	}

	public void setup(Activity activity, View container, LinearLayout dateSelect, DateTimeCallback callback, Date initial, Date min, Date max) {
		this.callback = callback;
		if (restrictToShowDates) {
			min = FMDatabase.getShowStartDate(activity);
			max = FMDatabase.getShowEndDate(activity);
		}
		if (restrict) {
			minDate = min;
			maxDate = max;
		}
		dateCal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
		// Without an initial date this is now, unless minDate lies in the future; then it is
		// minDate, so the first value is not below the lower bound.
		dateCal.setTime(initial != null ? initial : (minDate != null && new Date().before(minDate) ? minDate : new Date()));
		// The pickers work to the minute, so seconds and milliseconds are cleared to keep reported
		// times on whole minutes.
		dateCal.set(Calendar.SECOND, 0);
		dateCal.set(Calendar.MILLISECOND, 0);
		bind(activity, dateSelect, false);
	}

	/** Builds the pickers into the panel (or reuses those it holds) and wires its Done button. */
	void bind(Context context, LinearLayout panel, boolean open) {
		// Stored even when null, so that open, close and isOpen then do nothing instead of
		// touching an old panel.
		dateSelect = panel;
		if (panel == null) {
			return;
		}
		datePicker = (DatePicker) panel.findViewById(R.id.date_picker);
		if (datePicker == null) {
			datePicker = new DatePicker(context);
			datePicker.setId(R.id.date_picker);
			panel.addView(datePicker);
		}
		timePicker = null;
		// The time picker has no id lookup here; the panel's children are scanned, and if there
		// are several TimePickers the last one found is used.
		for (int i = 0; i < panel.getChildCount(); i++) {
			if (panel.getChildAt(i) instanceof TimePicker) {
				timePicker = (TimePicker) panel.getChildAt(i);
			}
		}
		if (timePicker == null) {
			timePicker = new TimePicker(context);
			panel.addView(timePicker);
		}
		if (restrict) {
			// The bounds are passed as the start of their day in the show's time zone, so the
			// first and last days stay selectable whatever their hour.
			if (minDate != null) datePicker.setMinDate(dayStart(context, minDate).getTimeInMillis());
			if (maxDate != null) datePicker.setMaxDate(dayStart(context, maxDate).getTimeInMillis());
		}
		// Runs before the listeners are attached. On a reused picker the earlier listeners are
		// still attached, and the updating flag keeps them from reporting this programmatic
		// update.
		showDate();
		datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
			public void onDateChanged(DatePicker view, int year, int month, int day) {
				if (updating) return;
				// The year, month and day change while the hour and minute already in dateCal
				// stay. The month is zero-based, the same in DatePicker and Calendar.
				dateCal.set(year, month, day);
				changed();
			}
		});
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hour, int minute) {
				if (updating) return;
				dateCal.set(Calendar.HOUR_OF_DAY, hour);
				dateCal.set(Calendar.MINUTE, minute);
				changed();
			}
		});
		View done = panel.findViewById(R.id.close_date_time_button);
		if (done != null) {
			done.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					close();
				}
			});
		}
		panel.setVisibility(open ? View.VISIBLE : View.GONE);
	}

	void showDate() {
		// The flag is raised only for these three calls, so any listener they trigger returns
		// early and the callback does not see values the user did not pick.
		updating = true;
		datePicker.updateDate(dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DAY_OF_MONTH));
		timePicker.setHour(dateCal.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(dateCal.get(Calendar.MINUTE));
		updating = false;
	}

	void changed() {
		if (callback != null) {
			callback.onDateTimeUpdate(dateCal.getTime());
		}
	}

	public void open(Context context, Date date) {
		// Does nothing until setup has created dateCal. A null date reopens at the last value.
		if (dateCal == null) {
			return;
		}
		if (date != null) {
			dateCal.setTime(date);
		}
		if (dateSelect != null) {
			showDate();
			dateSelect.setVisibility(View.VISIBLE);
			dateSelect.bringToFront();
		}
	}

	public void close() {
		if (dateSelect != null) {
			dateSelect.setVisibility(View.GONE);
		}
	}

	public boolean isOpen() {
		return dateSelect != null && dateSelect.getVisibility() == View.VISIBLE;
	}

	/** The screen was laid out again: the pickers move into the new panel, open if it was. */
	public void onConfigurationChanged(Activity activity, View container, LinearLayout dateSelect, Configuration newConfig) {
		// Read before bind, because bind swaps dateSelect for the new panel.
		boolean wasOpen = isOpen();
		if (dateCal != null) {
			bind(activity, dateSelect, wasOpen);
		}
	}
}
