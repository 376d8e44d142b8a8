/*
 * Pager page that lists shell alerts with read or unread styling and offers a "mark all read"
 * action. initView loads the alerts once into allAlerts, which the adapter, row builder, click
 * listener and dialog all share, so a changed read flag shows on the next row rebuild. Tapping a
 * row marks it read, restyles only that visible row, refreshes the badge and opens
 * ShellAlertDetailFragment for the alert's server id. The dialog marks every unread alert read and
 * then redraws the whole list.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.Conveniences.AlertConveniences;
import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.ShellAlert;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

public class ShellAlertListPage extends Page {
	
	private ShellAlertAdapter alertListAdapter;
	private ListView alertListView;
	/**
	 * Loaded in initView and passed by reference to the adapter; list positions index straight
	 * into it.
	 */
	private ArrayList<ShellAlert> allAlerts;
	/**
	 * Built once in the constructor, so a later change to the device's 24-hour setting is not
	 * picked up by this page.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * Read in initView and may be null, in which case the default color is used.
	 */
	private Map<String, ThemeVariable> themeVariables;
	
    public ShellAlertListPage(ParentController parent) {
        super(parent);
		Activity activity = parent.getActivity();
		if (DateFormat.is24HourFormat(activity)) {
			dateFormat = new SimpleDateFormat(SyncEngine.localizeString(activity, "dateTimeFormatString24", "EEEE, MMM d HH:mm"));
		} else {
			dateFormat = new SimpleDateFormat(SyncEngine.localizeString(activity, "dateTimeFormatString", "EEEE, MMM d h:mm a"));
		}
	}

	@Override
	public void update() {
		
	}

	@Override
	public void onShow() {
    	// The title update is skipped without a parent controller, but timing starts either way.
    	if (mParentController != null) {
    		mParentController.updateActionBar(ShellUtils.localizeString(mParentController.getActivity(), "Alerts"));
    	}
    	setTimedAction("Alerts");
	}
	
	@Override
	public void onHide() {
		// Ends the timing started in onShow.
		stopTiming();
	}

	@Override
	protected View initView(final Context ctx) {
		// Loaded first because the mark-all views below and every row built by buildRow read these
		// colors.
		themeVariables = SyncEngine.getThemeVariables(mParentController.getActivity());
		
		View view = LayoutInflater.from(ctx).inflate(R.layout.shell_alerts_list, null);
    	alertListView = (ListView)view.findViewById(R.id.shellAlertsListView);
    	TextView alertsEmptyTextView = (TextView)view.findViewById(R.id.shellAlertsEmptyTextView);
    	alertsEmptyTextView.setText(ShellUtils.localizeString(mParentController.getActivity(), "There are currently no alerts"));
    	
		allAlerts = AlertConveniences.getShellAlerts(mParentController.getActivity(), true);
    	// The adapter holds this same list object, so read flags set later through allAlerts show
    	// up when rows are rebuilt.
    	alertListAdapter = new ShellAlertAdapter(mParentController.getActivity(), allAlerts);
    	alertListView.setAdapter(alertListAdapter);
    	alertListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// Position maps directly into allAlerts because the adapter serves that list in
				// order.
				ShellAlert alert = allAlerts.get(position);
				if (!alert.read) {
					alert.markAsRead(mParentController.getActivity());
				}
				// Set locally even after markAsRead, so the row redraw below shows it as read
				// without reloading the list.
				alert.read = true;
				// Only the tapped row is rebuilt, not the whole list.
				updateRow(position);
				ShellFragment.updateAlertBadge(ctx);
				openAlert(alert.serverId);
			}
		});
    	
		View markAllAlertsReadLayout = view.findViewById(R.id.markShellAlertsLayout);
    	TextView markAllAlertsReadTextView = (TextView) view.findViewById(R.id.markShellAlertsReadTextView); 
		ImageView markAllAlertsReadArrowImageView = (ImageView) view.findViewById(R.id.markShellAlertsImageView);
		
		// If theme variables found, set color values based on them. If not, use default values
		if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {					
			markAllAlertsReadTextView.setTextColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
	    	markAllAlertsReadArrowImageView.setColorFilter(Color.parseColor(themeVariables.get("secondary-theme-color").value));
		} else {
			// Default template color
			markAllAlertsReadTextView.setTextColor(Color.parseColor("#006BBD"));
	    	markAllAlertsReadArrowImageView.setColorFilter(Color.parseColor("#006BBD"));
		}
		
    	markAllAlertsReadTextView.setText(ShellUtils.localizeString(mParentController.getActivity(), "Mark all Alerts as read"));
    	markAllAlertsReadLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {					
				showMarkAllMessagesReadDialog();					
			}
		});
		
    	// A null or empty list shows the empty message and hides the mark-all control; otherwise
    	// the reverse.
    	if (allAlerts != null && allAlerts.size() > 0){
    		alertsEmptyTextView.setVisibility(View.GONE);
    		markAllAlertsReadLayout.setVisibility(View.VISIBLE);
    	}else{
    		alertsEmptyTextView.setVisibility(View.VISIBLE);
    		markAllAlertsReadLayout.setVisibility(View.GONE);
    	}
    	
    	return view;
	}
	
	/**
	 * Fills a new or recycled row view for the alert at position and returns that same view.
	 * Unread alerts get a bold title and a visible bullet, read ones a normal title and an
	 * invisible bullet. The accessibility description is built in order: title first, then read
	 * state.
	 */
	private View buildRow(int position, View view, Context ctx) {
    	ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, view);
    	Alert a = allAlerts.get(position);
    	
    	TextView title = (TextView)view.findViewById(R.id.list_complex_title);
    	TextView bulletIcon = (TextView) view.findViewById(R.id.bulletIcon);
    	
    	// If theme variables found, set color values based on them. If not, use default values
		if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {					
			bulletIcon.setTextColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
		} else {
			// Default template color
			bulletIcon.setTextColor(Color.parseColor("#006BBD"));
		}

    	cdm.add(a.title);
    	if (!a.read) {
    		title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    		bulletIcon.setVisibility(View.VISIBLE);
    		cdm.addLocalized("Alert Unread");
    	} else {
    		title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    		// INVISIBLE rather than GONE keeps the bullet's space, so titles line up across read
    		// and unread rows.
    		bulletIcon.setVisibility(View.INVISIBLE);
    		cdm.addLocalized("Alert Read");
    	}
    	title.setText(a.title);
    	
    	TextView time = (TextView)view.findViewById(R.id.list_complex_caption);
    	time.setText(dateFormat.format(a.date));
    	time.setVisibility(View.VISIBLE);
    	
    	cdm.complete();
    	
		ListUtils.enforceTextSizeLimits(ctx, title);
		ListUtils.enforceTextSizeLimits(ctx, time);
		
    	return view;
	}
	
	/**
	 * Does nothing without a parent controller; otherwise the detail fragment receives serverid
	 * and type in its arguments, which it passes on to AlertConveniences.getAlert.
	 */
	private void openAlert(String serverid) {
		if(mParentController != null){
			Bundle args = new Bundle();
			args.putString("serverid", serverid);
			args.putString("type", "shellAlert");
			ShellAlertDetailFragment fragment = new ShellAlertDetailFragment();
			fragment.setArguments(args);
			mParentController.launchFragment(fragment);
		}
		
	}
	
	/**
	 * Adapter over the same list as allAlerts; getView reuses convertView when one is supplied and
	 * leaves all filling to buildRow.
	 */
	private class ShellAlertAdapter extends BaseAdapter {
    	LayoutInflater mLayoutInflater;
    	Context ctx;
    	ArrayList<ShellAlert> alerts;
    	public ShellAlertAdapter(Context context, ArrayList<ShellAlert> alerts) {
    		init(context);
    		this.alerts = alerts;
    	}
    	private void init(Context context) {
    		ctx = context;
    		mLayoutInflater = LayoutInflater.from(context);
    	}
		public int getCount() {
			return alerts.size();
		}
		public Object getItem(int position) {
			return alerts.get(position);
		}
		public long getItemId(int position) {
			// Every item reports id 0, so rows are told apart only by position.
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is supplied.
			if(convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.generic_list_row, null);
			}
			return buildRow(position, convertView, ctx);
		}
	}

	/**
	 * Redraws one row in place. ListView children cover only the visible rows, so the position is
	 * offset by the first visible position: tapping position 12 with first visible 10 rebuilds
	 * child 2. Off-screen rows give null and are skipped; they are built fresh by getView when
	 * scrolled into view.
	 */
	private void updateRow(int position) {
		View row = alertListView.getChildAt(position - alertListView.getFirstVisiblePosition());
		if (row == null) {
			return;
		}
		buildRow(position, row, mParentController.getContext());
	}
	
	private void showMarkAllMessagesReadDialog(){
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(mParentController.getActivity()); 
    	alertDialog.setTitle(ShellUtils.localizeString(mParentController.getActivity(), "Mark All as Read"))
    		.setMessage(ShellUtils.localizeString(mParentController.getActivity(), "Would you like to mark all messages as read?"))
    		.setNegativeButton(ShellUtils.localizeString(mParentController.getActivity(), "No"), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.dismiss();
    			}
    		}).setPositiveButton(ShellUtils.localizeString(mParentController.getActivity(), "Yes"), new DialogInterface.OnClickListener() {
    			// On Yes, logs the action, then marks each unread alert read both in storage and
    			// in memory; alerts already read are skipped.
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.dismiss();
    				UserDatabase.logAction(mParentController.getActivity(), "Shell Alerts Mark All Messages Read");
    				for (ShellAlert alert : allAlerts) {
    					if (!alert.read) {						
    						AlertConveniences.markAlertRead(mParentController.getContext(), alert.serverId);
    						alert.read = true;
    					}
    				}

    				// A full redraw is used because many rows may have changed; the badge is
    				// refreshed afterwards.
    				alertListAdapter.notifyDataSetChanged();
    				ShellFragment.updateAlertBadge(mParentController.getContext());
    			}
    		}); 

		alertDialog.create().show();
	}

}
