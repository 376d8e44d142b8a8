/*
 * Opens a dialog to set the stored last-opened date by hand. It shows the force-show threshold
 * from the shell settings' forceAfterDaysSinceOpen, which defaults to 14 days. The date picker
 * starts at the saved lastOpenedTime, or at the current time when none is saved. Set writes the
 * chosen date back to the "forcedShowData" preferences, and Cancel closes the dialog without
 * saving.
 */
package com.talnora.android.followme;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.talnora.android.followme.test_show.R;

import java.util.Calendar;

import org.json.JSONObject;

public class LastOpenOverrideDialog extends DialogFragment {
	
	/**
	 * Holds the date being edited; set(year, month, day) changes only the date, so a stored 9:30
	 * time of day is kept when another day is picked.
	 */
	Calendar calendar;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setCancelable(true);
		View view = inflater.inflate(R.layout.datepicker_dialog, container, false);
		TextView title = (TextView)view.findViewById(R.id.title);
		title.setText("Date Last Opened");
		
		JSONObject shellData = ShellUtils.getShellData(getActivity());
		// 14 applies when the shell data or its settings are missing, and optInt also returns 14
		// when the key itself is absent.
		int appExpiration = 14;
		if(shellData != null){
			JSONObject settings = shellData.optJSONObject("settings");
			if(settings != null){
				appExpiration = settings.optInt("forceAfterDaysSinceOpen", 14);
			}
		}
		
		TextView caption = (TextView)view.findViewById(R.id.caption);
		caption.setText("Force show after " + appExpiration + " days");
		
		DatePicker datePicker = (DatePicker)view.findViewById(R.id.date_picker);
		SharedPreferences prefs = ShellUtils.getShellSharedPreferences(getActivity(), "forcedShowData", Context.MODE_PRIVATE);
		calendar = Calendar.getInstance();
		if(prefs.contains("lastOpenedTime")){
			// The default is never used, since contains() was checked first.
			long lastOpened = prefs.getLong("lastOpenedTime", calendar.getTimeInMillis());
			calendar.setTimeInMillis(lastOpened);
		}
		
		// DatePicker and Calendar both count months from 0, so the values pass through without
		// adjustment.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker arg0, int year, int month, int day) {
				calendar.set(year, month, day);	
			}
		});
		
		Button cancel = (Button)view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}	
		});
		
		Button set = (Button)view.findViewById(R.id.set);
		set.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// apply() saves asynchronously, so the dialog closes without waiting for the write
				// to finish.
				ShellUtils.getShellSharedPreferences(getActivity(), "forcedShowData", Context.MODE_PRIVATE).edit().
				putLong("lastOpenedTime",calendar.getTimeInMillis()).apply();
				getDialog().dismiss();
			}	
		});
				
		return view;
    }
	
	
}
