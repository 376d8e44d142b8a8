/*
 * Lists the ongoing ARS sessions and opens the ARS screen for the one the user taps. onCreateView
 * reuses the generic searchable list layout with its search bar hidden, and onActivityCreated
 * starts a loading task. The task shows a cancelable progress dialog and reads list metrics on the
 * UI thread, refreshes and fetches the ongoing sessions in the background, then installs the
 * adapter, applies the table styling, sets the click listener and dismisses the dialog. Cancelling
 * the dialog stops the task and leaves the screen. Each row shows the session title and a caption
 * giving the time it ends.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ArsSessionListFragment extends TimedFragment
implements AdapterView.OnItemClickListener, DialogInterface.OnCancelListener
{

	public static final String TAG = "ArsSessionListFragment";

	public ArsSessionListFragment() {
		fragmentTag = TAG;
	}
	/**
	 * Kept so onCancel can stop the load when the progress dialog is cancelled.
	 */
	private InitializeArsSessionListTask initializeArsSessionListTask;
	ImageLoader imageLoader;
	DisplayImageOptions imageDisplayOptions;
	String disclosureIconPath;
	
	/**
	 * Theme metrics for the default list, fetched in onPreExecute; tableMetrics is the optional
	 * table section that onPostExecute applies.
	 */
	JSONObject listMetrics;
	JSONObject tableMetrics;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = onCreateView(inflater, container, savedInstanceState, R.layout.generic_list_with_search);
		view.findViewById(R.id.search_bar).setVisibility(View.GONE);
		return view;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("ARS Session List");
		init();
	}
	
	
	@Override
	public void onDestroy() { 
		super.onDestroy();
	}
	
	
	private void init() {
		initializeArsSessionListTask = new InitializeArsSessionListTask();
		initializeArsSessionListTask.execute();
	}
	
	
	private class InitializeArsSessionListTask extends AsyncTask<Void, Void, List<Event>> {
		ProgressDialog progress;

		@Override
		public void onPreExecute() {
			((EditText) findViewById(R.id.searchText)).setVisibility(View.GONE);

			// Cancelable dialog; cancelling it calls onCancel, which stops the task and pops this
			// fragment.
			progress = new ProgressDialog(activity);
			progress.setMessage(SyncEngine.localizeString(activity, "Loading") + "...");
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			progress.setOnCancelListener(ArsSessionListFragment.this);
			progress.show();
			
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
		}

		@Override
		protected List<Event> doInBackground(Void... arg0) {
			// Set here and read by the adapter's getView, which runs only after onPostExecute
			// installs the adapter, so both values are in place by then.
			imageLoader = ImageLoader.getInstance();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(
					activity,
					"img-list-item-disclosure");
			setActionBarTitle(SyncEngine.localizeString(activity, "ARS"));
			// Refreshes the available sessions first so that getOngoingSessions reads updated
			// data.
			Ars.updateAvailableSessions(activity);
			return Ars.getOngoingSessions(activity);
		}

		@Override
		public void onPostExecute(List<Event> events) {
			ListView lv = (ListView) findViewById(android.R.id.list);

			// With no sessions no adapter is set, and since the empty view is hidden below, the
			// list is simply blank.
			if(events != null && events.size() > 0) {
				String[] from = new String[] { "title" };
				int[] to = new int[] { R.id.list_complex_title };
	
				lv.setAdapter(new ArsSessionListAdapter(
					activity, 
					R.layout.generic_list_row, 
					events,
					from,
					to
				));
			}
			
			if (tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				// The table's top and bottom padding become vertical margins; optInt yields 0 for
				// a missing key.
				layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				lv.setLayoutParams(layoutParams);

				// background-color must be a string Color.parseColor accepts, such as a #RRGGBB
				// value, or parseColor throws.
				lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			}
			
			lv.setOnItemClickListener(ArsSessionListFragment.this);

			((TextView) findViewById(android.R.id.empty)).setVisibility(View.GONE);
			// Dismissed only while the fragment is attached and the dialog is still showing;
			// clearing the field prevents a second dismiss.
			if(isAdded() && progress != null && progress.isShowing()) {
				progress.dismiss();
				progress = null;
			}
		}
	}

	private class ArsSessionListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context ctx;
		List<Event> events;
		
		DateFormat timeFormatter;

		public ArsSessionListAdapter(
			Context context, 
			int rowLayoutId,
			List<Event> loadedEvents,
			String[] from,
			int[] to 
		) {
			super();
			this.inflater = LayoutInflater.from(context);
			this.ctx = context;
			events = loadedEvents;

			// End times are formatted in the time zone from FMDatabase rather than the device's
			// zone.
			timeFormatter = Temporal.getTimeFormat(context);
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));
		}

		public Object getItem(int position) {
			return events.get(position);
		}

		/**
		 * The row position doubles as the item id.
		 */
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
	
			// A new row gets a holder and loads its disclosure icon once; a recycled row gets its
			// holder back from the view tag.
			if(convertView == null) {
				convertView = ListUtils.getListLayout(ctx);
		 
				holder = new ListViewHolder();
				holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView)convertView.findViewById(R.id.list_complex_caption);
				holder.arrow =  (ImageView) convertView.findViewById(R.id.arrow);
				holder.listCaption.setVisibility(View.VISIBLE);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				convertView.setTag(holder);
			}
			else  {
				holder = (ListViewHolder) convertView.getTag();
			}
			
			Event event = events.get(position);

			holder.listTitle.setText(event.title);
			
			String caption = SyncEngine.localizeString(ctx, "Ends at %@");
			
			// duration is in minutes: a session at 9:00 with duration 45 adds 45*60*1000 =
			// 2,700,000 ms, so the caption reads Ends at 9:45 in the formatter's style.
			long durationMS = event.duration * 60 * 1000;
			
			String endTime = timeFormatter.format(new Date(event.date.getTime() + durationMS));
			// %@ is the placeholder in the localized caption that takes the end time.
			caption = caption.replace("%@", endTime);

			holder.listCaption.setText(caption);
						
			return convertView;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		
		// Cancels the load while it is pending or running, then pops this fragment if it is still
		// attached.
		if(initializeArsSessionListTask != null && initializeArsSessionListTask.getStatus() == AsyncTask.Status.RUNNING
				|| initializeArsSessionListTask.getStatus() == AsyncTask.Status.PENDING)
			initializeArsSessionListTask.cancel(true);
		if(isAdded())
			popLastFragment();

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The session is taken from the adapter, so it matches the row that was tapped.
		Event chosenSession = (Event) parent.getItemAtPosition(position);
		
		if(chosenSession != null) {

			// Each feature counts as on only when its flag is exactly 1.
			boolean hasQuestions = chosenSession.questionsEnabled.intValue() == 1;
			boolean hasAudienceResponse = chosenSession.audienceResponseEnabled.intValue() == 1;
			
			Bundle args = new Bundle();
			args.putString("serverId", chosenSession.serverId);
			args.putString("title", chosenSession.title);
			// Opens the screen for the chosen session from its serverId and the two feature flags.
			Ars.openArsFragment(activity, this, chosenSession.serverId, hasQuestions, hasAudienceResponse);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume, so returning to the list refreshes the open questions.
		Ars.refreshOpenQuestions(activity);
	}
	
}
