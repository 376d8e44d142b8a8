/*
 * Shows the device's captured leads in a list and offers static helpers for the lead scanner.
 * InitializeLeadsTask reads every row of the user database's leads table off the UI thread and
 * hands the result to LeadsAdapter. Tapping a row opens LeadDetailFragment by row id.
 * Long-pressing asks to delete the row, then reloads the whole list. The static methods read and
 * write two scanner preferences in the "Prefs" shared preferences, work out which lead survey id
 * applies, check for unsynced leads and fetch one lead by row id or badge id.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LeadsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	public static final String TAG = "LeadsListFragment";
	
	/**
	 * Preference key for quick capture. Both the getter and the settings dialog read it with a
	 * default of false, so a key that is not set means quick capture is off.
	 */
	private final static String QUICK_CAPTURE_KEY = "QuickCapture";
	/**
	 * Preference key for showing a survey during capture. It is read with a default of true, so a
	 * key that is not set means surveys are shown.
	 */
	private final static String LEAD_SURVEY_CAPTURE_KEY = "leadSurveyCapture";
	
	/**
	 * These are static and shared by every instance. They are assigned in InitializeLeadsTask
	 * (onPreExecute and doInBackground) and read in LeadsAdapter.getView, so rows depend on that
	 * task having run first.
	 */
	private static ImageLoader imageLoader;
	private static DisplayImageOptions options;
	private static String disclosureIconPath;
	
	public LeadsListFragment() {
		fragmentTag = TAG;
	}
	
	/**
	 * Left empty. onCreateView also hides the search bar, so no filtering path is reachable from
	 * this screen.
	 */
	@Override
	public void filterList() {}
	
	/**
	 * Returns the survey id to use, or null. The exhibitor's own survey comes first; if there is
	 * none, the show record's lead_survey_id is used. Both apply only when the feature check
	 * passes. For example, an exhibitor survey "s1" with the show still running gives
	 * hasLeadSurvey true and isShowEnded false. If the check then passes, "s1" is returned.
	 */
	public static String getExhibitorLeadSurvey(Context ctx) {
		String surveyId = null;
		String exhibitorId = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("linkedStaffExhibitorId", null);
		boolean hasLeadSurvey = false;
		
		if(exhibitorId != null) {
			// The join limits the lookup to a lead_survey_id attribute of the linked exhibitor.
			// Only the first row is read.
			QueryResults results = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM objectAttributes INNER JOIN exhibitors ON objectAttributes.objectId = exhibitors.serverId WHERE exhibitors.serverId = ? AND objectAttributes.name = 'lead_survey_id' AND objectAttributes.objectType = 'exhibitor'", new String[] {exhibitorId});
		    if (results.moveToFirst()) {
		    	surveyId = results.getString(0);
			}
			
			hasLeadSurvey = surveyId != null;
		}
		
		// Compares the current time with the show end date, both in epoch milliseconds.
		boolean isShowEnded = new Date().getTime() > FMDatabase.getShowEndDate(ctx).getTime();
		// The check receives the flag name and also hasLeadSurvey && !isShowEnded, so its result
		// can depend on whether a survey exists and whether the show has ended.
		boolean showLeadSurveyFeatureEnabled = SyncEngine.isFeatureEnabled(ctx, "showExhibitorPortalSurveyTab", hasLeadSurvey && !isShowEnded);
		
		if(showLeadSurveyFeatureEnabled) {
			if(hasLeadSurvey) {
				return surveyId;
			}
			else {
				// optString with a null fallback means a show record without the key gives null,
				// never an empty string.
				return SyncEngine.getShowRecord(ctx).optString("lead_survey_id", null);
			}
		}
		else {
			return null;
		}
	}
	
	public static boolean leadSurveyCaptureEnabled(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		return prefs.getBoolean(LEAD_SURVEY_CAPTURE_KEY, true);
	}
	
	public static boolean isQuickCaptureEnabled(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		return prefs.getBoolean(QUICK_CAPTURE_KEY, false);
	}
	
	/**
	 * Only exhibitor devices query the table; every other device gets false. LIMIT 1 is enough
	 * because only existence matters. A null synced value counts as unsynced, the same as 0.
	 */
	public static boolean hasUnsyncedLeads(Context ctx){
		boolean hasUnsyncedLeads = false;
		if (SyncEngine.isExhibitorDevice(ctx))
		{
			String querySql = "SELECT rowid FROM leads WHERE synced = 0 OR synced is null LIMIT 1";
				
			Cursor cursor = null;
			
			try
			{
				cursor = UserDatabase.getDatabase(ctx).rawQuery(querySql, null);
				hasUnsyncedLeads = cursor.moveToFirst();
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		return hasUnsyncedLeads;
	}
	
	/**
	 * Builds and shows the scanner settings dialog. Each toggle writes its own key with commit()
	 * as soon as it changes, so the capture helpers above see the new value at once, and a toast
	 * confirms it.
	 */
	public static void showScannerSettings(final Context ctx) {
		final SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		
		final Dialog optionsDialog = new Dialog(ctx);
		optionsDialog.setContentView(R.layout.scanner_settings);
		optionsDialog.setTitle(SyncEngine.localizeString(ctx, "Lead Scanner Settings"));
		
		TextView quickCaptureTitle = (TextView) optionsDialog.findViewById(R.id.quickCapture);
		quickCaptureTitle.setText(SyncEngine.localizeString(ctx, "Quick Capture"));
		
		TextView quickCaptureInfo = (TextView) optionsDialog.findViewById(R.id.quickCaptureInfo);
		quickCaptureInfo.setText(SyncEngine.localizeString(ctx, "When Quick Capture is enabled, you can scan one lead after another. When it is disabled, you will be able to review the lead details after every scan. You can always enter notes by opening the lead from the Leads and Statistics screen."));
		
		ToggleButton optionToggle = (ToggleButton) optionsDialog.findViewById(R.id.toggle);

		optionToggle.setTextOn(SyncEngine.localizeString(ctx, "Enabled"));
		optionToggle.setTextOff(SyncEngine.localizeString(ctx, "Disabled"));
		optionToggle.setChecked(prefs.getBoolean(QUICK_CAPTURE_KEY, false));
		
		optionToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(QUICK_CAPTURE_KEY, isChecked);
				editor.commit();
				
				String msg = isChecked ? SyncEngine.localizeString(ctx, "Quick Capture Enabled") : SyncEngine.localizeString(ctx, "Quick Capture Disabled");
				Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
			}
		});
		
		RelativeLayout surveyLayout = (RelativeLayout) optionsDialog.findViewById(R.id.surveyLayout);
		// The survey row also shows when the show record merely has the key. That covers the case
		// where getExhibitorLeadSurvey returned null because the feature check failed.
		if(getExhibitorLeadSurvey(ctx) != null || SyncEngine.getShowRecord(ctx).has("lead_survey_id")) {
			surveyLayout.setVisibility(View.VISIBLE);
			
			TextView leadSurveyTitle = (TextView) optionsDialog.findViewById(R.id.surveyTv);
			leadSurveyTitle.setText(SyncEngine.localizeString(ctx, "Show Lead Survey"));
			
			TextView leadSurveyInfo = (TextView) optionsDialog.findViewById(R.id.surveyInfo);
			leadSurveyInfo.setText(SyncEngine.localizeString(ctx, "showLeadSurveyHelp", "When lead surveys are enabled, any applicable survey will be displayed in-line as part of the lead capture process."));
			
			ToggleButton leadSurveyToggle = (ToggleButton) optionsDialog.findViewById(R.id.surveyToggle);
	
			leadSurveyToggle.setTextOn(SyncEngine.localizeString(ctx, "Enabled"));
			leadSurveyToggle.setTextOff(SyncEngine.localizeString(ctx, "Disabled"));
			leadSurveyToggle.setChecked(prefs.getBoolean(LEAD_SURVEY_CAPTURE_KEY, true));
			
			leadSurveyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(LEAD_SURVEY_CAPTURE_KEY, isChecked);
					editor.commit();
					
					String msg = isChecked ? SyncEngine.localizeString(ctx, "Show Lead Survey Enabled") : SyncEngine.localizeString(ctx, "Show Lead Survey Disabled");
					Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
		else {
			surveyLayout.setVisibility(View.GONE);
		}
		
		optionsDialog.show();
		// Stretches the dialog window to full width while its height follows the content.
		optionsDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Uses the base class's list-with-search layout, then hides that layout's search bar.
		View view = onCreateView(inflater, container, savedInstanceState, R.layout.generic_list_with_search);
		
		View searchBar = view.findViewById(androidx.appcompat.R.id.search_bar);
		searchBar.setVisibility(View.GONE);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		super.setTimedAction("Leads");
		
		// Loading starts here, not in onCreateView, because the task uses activity and parentView.
		init();
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void init() {
		new InitializeLeadsTask().execute();
	}
	
	/**
	 * onPreExecute sets up the empty text and the image loader on the UI thread. doInBackground
	 * resolves the icon path and builds the adapter from the database. onPostExecute attaches the
	 * adapter and the click listeners. Each run replaces the previous adapter completely.
	 */
	private class InitializeLeadsTask extends AsyncTask<Void, Void, ListAdapter> {
		@Override
		public void onPreExecute() {
			TextView emptyView = (TextView)findViewById(android.R.id.empty);
			emptyView.setText(SyncEngine.localizeString(activity, "No captured leads to display"));
			
			imageLoader = ImageLoader.getInstance();
			options = ListUtils.getListDisplayImageOptions();
		}
		
		@Override
		protected ListAdapter doInBackground(Void... voids) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Leads"));
			
			setSearchBoxHint(
				SyncEngine.localizeString(activity, "Search", "Search") +
				" " +
				SyncEngine.localizeString(activity, "Leads")
			);
			
			//disclosure icon
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
			
			// The adapter keeps this list as a snapshot. Later changes to the database appear only
			// after init() runs again.
			return new LeadsAdapter(getAllLeads(activity));
		}
		
		@Override
		public void onPostExecute(ListAdapter leadsAdapter) {
			ListView view = (ListView)parentView.findViewById(android.R.id.list);
			view.setAdapter(leadsAdapter);
			view.setOnItemClickListener(LeadsListFragment.this);
			view.setOnItemLongClickListener(LeadsListFragment.this);
			
			TextView emptyView = (TextView)parentView.findViewById(android.R.id.empty);
			// The empty view is shown only when the query returned no rows. Otherwise it is hidden
			// so it does not sit over the list.
			if(leadsAdapter.isEmpty()) {
				emptyView.setVisibility(View.VISIBLE);
				emptyView.setText(SyncEngine.localizeString(activity, "You have not captured any %%Leads%%"));
			}
			else {
				emptyView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Adapts a fixed list of leads to rows that show a title, a caption and a disclosure arrow.
	 */
	private class LeadsAdapter extends BaseAdapter {
		List<Lead> leadsList;
		Context ctx;
		
		public LeadsAdapter(List<Lead> leadsList) {
			this.leadsList = leadsList;
			this.ctx = activity;
		}
		
		@Override
		public int getCount() {
			return leadsList.size();
		}

		@Override
		public Object getItem(int position) {
			return leadsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the database rowid, which the ListView passes as id to onItemClick and
			// onItemLongClick for opening and deleting leads.
			return leadsList.get(position).rowId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;			
			// Holder pattern: a new row view stores its title and caption views in its tag, and a
			// recycled view gets them back from the tag.
			if(convertView == null) {
				holder = new ListViewHolder();
				convertView = ListUtils.getListLayout(ctx);
				
				holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
				convertView.setTag(holder);
			}
			else {
				holder = (ListViewHolder) convertView.getTag(); 
			}
			
			// The arrow is looked up and loaded again on every bind, even for recycled views.
			ImageView disclosure = (ImageView) convertView.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, disclosure, options);
			
			try {
				Lead l = leadsList.get(position);
				// A null entry is replaced by an empty Lead so the defaults below apply.
				if(l == null) l = new Lead();
				
    	    	// A null first name marks an incomplete record and is replaced in place with
    	    	// "Pending". The change stays on the Lead in the list, so later binds of the same
    	    	// row take the Pending branch directly.
    	    	if (l.firstName == null) { l.firstName = "Pending"; }
    	    	if (l.lastName == null) { l.lastName = ""; }
    	    	if (l.company == null) { l.company = ""; }
    	    	
	    		String fullname = "";
	    		String leadDetail = null;
	    		//displays 'Pending...' if this is an incomplete record
    			if(l.firstName.equals("Pending")) { 
    				fullname = l.badgeId; 
    				leadDetail = SyncEngine.localizeString(ctx, "Pending...");
    			}
    			else {
    				fullname = l.firstName + " " + l.lastName;
    				leadDetail = l.company;
    			}
    			
    			holder.listTitle.setText(fullname);
    			
    			// company was defaulted to "" above, so this branch always runs and the caption is
    			// always set.
    			if(leadDetail != null) {
    				holder.listCaption.setText(leadDetail);
    				holder.listCaption.setVisibility(View.VISIBLE);
    			}
    			
    			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
    			ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
			}
			catch(Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
	        return convertView;
		}
	}
	
	/**
	 * Reads every lead with no ORDER BY, so rows come in whatever order the database returns. The
	 * column indices follow the SELECT list, with rowid aliased as _id.
	 */
	private static List<Lead> getAllLeads(Context ctx) {
		List<Lead> leadsList = new ArrayList<Lead>();
		
		Cursor cursor = null;
		try {
			cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid as _id, title, firstname, lastName, date, badgeId, company FROM leads", null);
			
			while(cursor.moveToNext()) {
				Lead l = new Lead();

				l.rowId = cursor.getLong(0);
				l.title = cursor.getString(1);
				l.firstName = cursor.getString(2);
				l.lastName = cursor.getString(3);
				l.date = cursor.getLong(4);
				l.badgeId = cursor.getString(5);
				l.company = cursor.getString(6);
				
				leadsList.add(l);
			}
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return leadsList;
	}
	
	public static Lead getLead(Context ctx, long leadId) {
		return getLead(ctx, leadId, null);
	}
	
	/**
	 * A non-null badgeId takes priority and leadId is then ignored. Only the first matching row is
	 * read. Returns null when nothing matches.
	 */
	public static Lead getLead(Context ctx, long leadId, String badgeId) {
		Lead lead = null;
		
		Cursor cursor = null;
		try {
			if(badgeId != null) {
				cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT badgeId, firstName, lastName, title, company, phone, date, email, rowId FROM leads WHERE badgeId = ?", new String[] {badgeId});
			}
			else {
				cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT badgeId, firstName, lastName, title, company, phone, date, email, rowId FROM leads WHERE rowId = ?", new String[] {Long.toString(leadId)});
			}
			
			if(cursor.moveToFirst()) {
				lead = new Lead();
				
				lead.badgeId = cursor.getString(0);
				lead.firstName = cursor.getString(1);
				lead.lastName = cursor.getString(2);
				lead.title = cursor.getString(3);
				lead.company = cursor.getString(4);
				lead.phone = cursor.getString(5);
				lead.date = cursor.getLong(6);
				lead.email = cursor.getString(7);
				lead.rowId = cursor.getLong(8);
			}
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return lead;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle bundle = new Bundle();
		bundle.putLong("id", id);
		
		LeadDetailFragment fragment = new LeadDetailFragment();
		fragment.setArguments(bundle);
		
		addFragment(fragment);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		
		alertDialog.setTitle(SyncEngine.localizeString(activity, "Delete %%Lead%%"));
		alertDialog.setMessage(SyncEngine.localizeString(activity, "Would you like to delete this %%lead%%?"));
		
		alertDialog.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UserDatabase.getDatabase(activity).delete("leads", "rowId = ?", new String[]{Long.toString(id)});
				init();
			}
		});
		
		alertDialog.setNegativeButton(SyncEngine.localizeString(activity, "No"), null);
		alertDialog.show();
		
		return true;
	}
	
	public interface ScannerCallback {
		public void displayCodeEntryDialog();
		public void resetScanner();
		public void removeOrientationLock();
		public TimedFragment getFragment();
	}
}
