/*
 * Lists the staff of one exhibitor who have open meeting slots and opens MeetingScheduleFragment
 * either for the chosen person or for a combined "Any" entry. onActivityCreated reads
 * "exhibitorserverid" and starts InitializeMeetingEmployeeListTask. That task prepares list
 * styling and the image loader, downloads and reads the meeting JSON on a background thread, and
 * then calls setupEmployeeList on the UI thread. The names list starts with "Any", so names is one
 * entry longer than titles and attendeeids; onItemClick and MeetingEmployeeListAdapter both
 * subtract one to line them up. An empty JSON array shows a toast and pops this fragment.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingEmployeeListFragment extends TimedFragment implements AdapterView.OnItemClickListener {

	public static final String TAG = "MeetingEmployeeListFragment";
	
	/**
	 * JSON array of staff entries; each object is read for attendee_id, name, title and
	 * meeting_slots.
	 */
	private JSONArray values;
	private String exhibitorServerId;
	/**
	 * attendeeids[i] belongs to list row i + 1, because row 0 is "Any".
	 */
	private List<String> attendeeids;
	
	// list view data
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	/**
	 * The metrics, the disclosure icon path and the image loader fields are filled by the
	 * background task and read by setupEmployeeList and the adapter.
	 */
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	String disclosureIconPath;
	Context ctx;
	
	public MeetingEmployeeListFragment() {
		this.fragmentTag = TAG;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.meeting_employee_list);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("Meeting Employee List");
		exhibitorServerId = getArguments().getString("exhibitorserverid");
		setTimedId(exhibitorServerId);

        setHasOptionsMenu(true);
		// ctx must be set before init(), because onPreExecute uses it to show the progress dialog.
		ctx = activity;
		
		init();
	}
	
	private void init() {
		InitializeMeetingEmployeeListTask imelt = new InitializeMeetingEmployeeListTask();
		imelt.execute();	
	}
	
	/**
	 * The dialog is kept in a field so that onPostExecute can dismiss it.
	 */
	ProgressDialog pd;
	private class InitializeMeetingEmployeeListTask extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {
			pd = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "Loading..."), SyncEngine.localizeString(ctx, "Please wait..."));
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// List drawing prep
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			// optJSONObject returns null for a missing key, so either value may be null;
			// setupEmployeeList checks tableMetrics before using it.
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
			
			imageLoader = ImageLoader.getInstance();
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
			
			setActionBarTitle(SyncEngine.localizeString(activity, "Available Accounts"));
			
			UserDatabase.logAction(activity, "Viewing staff list for exhibitor", exhibitorServerId);
			// The download and the read both run in doInBackground, so this network and file work
			// stays off the UI thread.
			SyncEngine.downloadMeetingJSON(ctx, exhibitorServerId);
			values = SyncEngine.getMeetingJSON(activity, exhibitorServerId);
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
            setupEmployeeList();
			// The dialog is dismissed only while it is still showing and the activity is not
			// finishing; clearing pd afterwards stops a second dismiss.
			if(pd != null && pd.isShowing() && !activity.isFinishing()) {
				pd.dismiss();
				pd = null;
			}
            // The help prompt is triggered only after the list has been built and the dialog
            // dismissed.
            helpManager.trigger("ch_tmpl_meeting_request");
		}

        public void setupEmployeeList() {
            // An empty array shows a localized toast and pops this fragment, and the return stops
            // anything else from being built.
            if (values.length() < 1) {
                if (values.length() == 0) {
                    Toast.makeText(activity,SyncEngine.localizeString(activity,"noStaffAvailableToast","No staff is currently available for a meeting request."),Toast.LENGTH_LONG).show();
                    popLastFragment();

                    return;
                }else {
                    //there is an employee, so lets go straight to employee meeting times fragment

                    MeetingScheduleFragment msf = new MeetingScheduleFragment();
                    Bundle b = new Bundle();
                    b.putString("exhibitorserverid", exhibitorServerId);
                    try {
                        b.putString("attendeeid",
                                values.getJSONObject(0).optString("attendee_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (activity != null && activity instanceof FragmentLauncher) {
                        ((PanesActivity)activity).addFragment(MeetingEmployeeListFragment.this, msf);
                    }
                    return;
                }
            }


            // The localized "Any" entry goes first. For example, two available staff give names
            // ["Any", A, B] but titles and attendeeids of length two.
            List<String> names = new ArrayList<String>();
            names.add(SyncEngine.localizeString(activity, "Any"));
            List<String> titles = new ArrayList<String>();
            attendeeids = new ArrayList<String>();

            try {
                for (int i = 0; i < values.length(); i++) {
                    JSONObject currItem = values.getJSONObject(i);
                    // A person is listed only when convertToMeetingBlock returns at least one
                    // block for their slots. Anyone without open slots is skipped, which also
                    // keeps names, titles and attendeeids aligned.
                    if (MeetingScheduleFragment.convertToMeetingBlock(
                                    currItem.optJSONArray("meeting_slots"),currItem.optString("attendee_id")).size() > 0) {
                        //this person is available for a meeting, so show it
                        names.add(currItem.optString("name"));
                        titles.add(currItem.optString("title"));
                        attendeeids.add(currItem.optString("attendee_id"));
                    }
                }
            } catch (JSONException e) {
                // A JSONException ends the loop, and everyone added before the failing entry stays
                // listed.
                e.printStackTrace();
            }

            TextView descriptive = (TextView) findViewById(R.id.descriptive);

            descriptive.setText(SyncEngine.localizeString(activity, "Select the employee with whom you would like to request a meeting"));

            MeetingEmployeeListAdapter employeeAdapter = new MeetingEmployeeListAdapter(activity, names, titles);
            ListView list = (ListView) findViewById(android.R.id.list);
            list.setAdapter(employeeAdapter);
            // The fragment itself handles clicks, in onItemClick.
            list.setOnItemClickListener(MeetingEmployeeListFragment.this);

            // The separator colour comes from the theme metrics, and its thickness is given in dp
            // and converted to pixels.
            if (rowMetrics.has("separator")) {
                JSONObject separator = rowMetrics.optJSONObject("separator");
                list.setDivider(new ColorDrawable(Color.parseColor(separator.optString("color"))));
                list.setDividerHeight(Graphics.dpToPx(activity, separator.optInt("thickness")));
            }

            // Table padding is applied as top and bottom margins on the list. Color.parseColor
            // throws IllegalArgumentException if the colour text cannot be parsed.
            if (tableMetrics != null) {
                JSONObject padding = tableMetrics.optJSONObject("padding");
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
                list.setLayoutParams(lp);
                list.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
            }
        }
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MeetingScheduleFragment msf = new MeetingScheduleFragment();
		Bundle b = new Bundle();
		b.putString("exhibitorserverid", exhibitorServerId);

        // position 0 is the combined "Any" entry
        if (position != 0) {
            // The index is shifted by one to skip "Any"; for example, tapping row 2 passes
            // attendeeids[1]. Row 0 leaves attendeeid out of the bundle.
            b.putString("attendeeid", attendeeids.get(position - 1));
        }
		FragmentManager fm = activity.getSupportFragmentManager();
		Bundle previousFragArgs = getArguments();
		// An inherited initialBackstackFragment is carried forward unchanged. Otherwise the index
		// of the top back-stack entry is used: a count of 3 gives 2, and a count of 0 gives 0.
		if (previousFragArgs.containsKey("initialBackstackFragment")) {
			b.putInt("initialBackstackFragment",previousFragArgs.getInt("initialBackstackFragment"));
		} else {
			b.putInt("initialBackstackFragment",fm.getBackStackEntryCount()>0?fm.getBackStackEntryCount()-1:fm.getBackStackEntryCount());
		}
		msf.setArguments(b);
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(MeetingEmployeeListFragment.this, msf);
		}
	}
	
	/**
	 * Row 0 is "Any", with a fixed caption; row n takes its caption from titles[n - 1].
	 */
	public class MeetingEmployeeListAdapter extends ArrayAdapter<String> {
		private final Context ctx;
		private final List<String> names;
		private final List<String> titles;

		public MeetingEmployeeListAdapter(Context ctx, List<String> names, List<String> titles) {
			super(ctx, R.layout.generic_list_row, names);
			this.ctx = ctx;
			this.names = names;
			this.titles = titles;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            ListViewHolder holder;
            View listLayout;
            // Rows are recycled through a ListViewHolder stored as the view tag, and the
            // disclosure icon is loaded only when a row view is first created.
            if (convertView == null) {
                // Initialize new row
                holder = new ListViewHolder();
                listLayout = ListUtils.getListLayout(ctx);
                holder.listTitle = (TextView) listLayout.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) listLayout.findViewById(R.id.list_complex_caption);
                holder.arrow = (ImageView) listLayout.findViewById(R.id.arrow);
                holder.listCaption.setVisibility(View.VISIBLE);

                // The disclosure icon is loaded into the row's arrow view.
                imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);

                listLayout.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
                listLayout = convertView;
            }
            holder.listTitle.setText(names.get(position));

            if (position != 0) {
                // A title that is null or is the literal text "null" hides the caption instead of
                // showing it.
                if (titles.get(position - 1) != null && !titles.get(position - 1).equals("null")) {
                    holder.listCaption.setText(titles.get(position - 1));
                } else {
                    holder.listCaption.setVisibility(View.GONE);
                }
            } else {
                // Row 0 always gets the localized "combined availability" caption.
                holder.listCaption.setText(SyncEngine.localizeString(ctx, "See combined availability "));
            }
            return listLayout;
		}
	}
}
