/*
 * Shows a searchable list of premium documents from the show's content database, with a first row
 * that switches between all documents and only those whose download has completed. An initializer
 * task sets up the image loader, the theme metrics, the localized labels and the unfiltered list,
 * then wires the list view and the search box. Each text change or toggle calls filterList, which
 * swaps any pending or running search task for a new one. That task rebuilds the adapter from
 * getPremiumDocuments, using the current text and the downloaded flag, and keeps the scroll
 * position. Tapping a document row opens its detail fragment by server id.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.PremiumDocument;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PremiumDocumentsListFragment extends TimedSearchableListFragment implements
		AdapterView.OnItemClickListener {

	public static final String TAG = "PremiumDocumentsListFragment";
	
	/**
	 * Static loader and options, filled in InitializePremiumDocumentsList.onPreExecute; the
	 * adapter fetches its own references rather than reading these.
	 */
	private static ImageLoader imageLoader;
	private static DisplayImageOptions options;
	/**
	 * Theme URL of the row arrow image, fetched during initialization and read by every document
	 * row in getView.
	 */
	private static String disclosureIconPath;
	ShowDatabase showDb;
	/**
	 * Current search task; filterList replaces it so that only the latest search is left to run.
	 */
	PremiumDocumentSearch st;
	/**
	 * When true, getPremiumDocuments limits the query to documents with a completed download;
	 * tapping row 0 flips it.
	 */
	private boolean downloadedFilter;
	/**
	 * Assigned only in the initializer's onPostExecute, and the search task reads it in
	 * onPreExecute, so searches depend on initialization having finished.
	 */
	private EditText etSearchText = null;
	
	JSONObject listMetrics;
	JSONObject tableMetrics;
	
	/**
	 * Labels for the header row, localized during initialization.
	 */
	String allLocalized;
	String downloadedLocalized;
	
	public PremiumDocumentsListFragment() {
		this.fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Premium Documents");
		searchHelp.setVisibility(View.VISIBLE);
		searchHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpManager.forceTrigger("ch_tmpl_search_local");
			}
		});
		init();
	}

	private void init() {
		new InitializePremiumDocumentsList().execute();
	}

	@Override
	public void filterList() {
		// An AsyncTask can be executed only once, so a finished task must be replaced before
		// execute is called again.
		if (st == null || st.getStatus() == AsyncTask.Status.FINISHED) {
			st = new PremiumDocumentSearch();
		}
		
		// A task still pending or running is cancelled and replaced, so fast typing leaves only
		// the newest query to update the list; a cancelled task's onPostExecute is not called.
		if (st.getStatus() == AsyncTask.Status.RUNNING ||
			st.getStatus() == AsyncTask.Status.PENDING) {
			st.cancel(true);
			st = new PremiumDocumentSearch();
		}
		
		st.execute();
	}
	
	@Override
	public void cancelSearch() {
		super.cancelSearch();
		// Only an active task is cancelled; a finished or missing one needs nothing.
		if (st != null && 
			(st.getStatus() == AsyncTask.Status.RUNNING ||
			st.getStatus() == AsyncTask.Status.PENDING)) {
			st.cancel(true);
		}
	}
	
	protected class PremiumDocumentSearch extends AsyncTask <Void, Void, ListAdapter> {
		/**
		 * Null means no text filter; onPreExecute turns blank input into null.
		 */
		String search = null;
		int scrollPosition;

		@Override
		protected void onPreExecute() {
			// Read on the UI thread before doInBackground, which must not touch views.
			search = etSearchText.getText().toString();
			// Whitespace-only input such as "  " trims to length 0 and is treated as no search.
			if (search != null && search.trim().length() < 1) {
				search = null;
			}
			
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			// Remembered so the rebuilt list reopens at the same first row instead of jumping to
			// the top.
			scrollPosition = lv.getFirstVisiblePosition();
			
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
			
			// Logs the raw text, so whitespace-only input is logged even though it filters
			// nothing.
			String searchString = etSearchText.getText().toString();
			if (searchString != null && ! searchString.isEmpty()) {
				UserDatabase.logAction(activity, "LocalSearch", searchString, "PremiumDocuments");
			}
		}
		
		@Override
		protected ListAdapter doInBackground(Void... params) {
			List<PremiumDocument> premiumDocuments = getPremiumDocuments(search);
			return new PremiumDocumentsAdapter(premiumDocuments);
		}
		
		protected void onPostExecute(ListAdapter adapter) {
			if (adapter != null) {
				ListView lv = (ListView) parentView.findViewById(android.R.id.list);
				lv.setAdapter(adapter);
				// Position 0 is already the top, so the restore is skipped.
				if (scrollPosition > 0) {
					lv.setSelectionFromTop(scrollPosition, 0);
				}
			}
			// Puts the search bar back to its idle state once results are shown.
			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			searchHelp.setVisibility(View.VISIBLE);
		}
	}
	
	private class InitializePremiumDocumentsList extends AsyncTask<Void, Void, PremiumDocumentsAdapter> {
		
		@Override
		public void onPreExecute() {
			// Fills the static loader and options before any row can be drawn.
			PremiumDocumentsListFragment.imageLoader = ImageLoader.getInstance();
			PremiumDocumentsListFragment.options = ListUtils.getListDisplayImageOptions();
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			// optJSONObject gives null when the metrics have no "table" entry; onPostExecute
			// checks for that before styling.
			tableMetrics = listMetrics.optJSONObject("table");
			initSearchUI(listMetrics);
		}
		
		@Override
		protected PremiumDocumentsAdapter doInBackground(Void... params) {
			UserDatabase.logAction(activity, "Viewing Premium Documents");
			setActionBarTitle(SyncEngine.localizeString(activity, "Premium Documents"));
			showDb = FMDatabase.getDatabase(activity);
			PremiumDocumentsListFragment.disclosureIconPath =
				SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
			allLocalized = SyncEngine.localizeString(activity, "All");
			downloadedLocalized = SyncEngine.localizeString(activity, "Downloaded");
			// The first load uses no text filter; the downloaded filter applies as it is currently
			// set.
			return new PremiumDocumentsAdapter(getPremiumDocuments(null));
		}
		
		@Override
		public void onPostExecute(PremiumDocumentsAdapter adapter) {	
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			// The fragment itself handles clicks, with row 0 acting as the filter toggle.
			lv.setOnItemClickListener(PremiumDocumentsListFragment.this);
			lv.setAdapter(adapter);
			lv.setFastScrollEnabled(false);
			
			etSearchText = (EditText) findViewById(R.id.searchText);
			etSearchText.setHint(SyncEngine.localizeString(activity, "Search"));
			// Every edit re-runs filterList, which cancels any search still in progress.
			etSearchText.addTextChangedListener(new TextWatcher() {
	
				@Override
				public void afterTextChanged(Editable arg0) {
					filterList();
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
	
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});
			
			// The list margins and background come from the theme's "table" metrics when present;
			// each is applied only when its entry is given.
			if (tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				if (padding != null) {
					LinearLayout.LayoutParams lLParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// Only vertical margins are applied; a missing "top" or "bottom" entry gives
					// 0.
					lLParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
					lv.setLayoutParams(lLParams);
				}
				String backgroundColor = tableMetrics.optString("background-color");
				if (backgroundColor.length() > 0) {
					// Color.parseColor accepts forms such as "#RRGGBB" and throws on text it
					// cannot parse.
					lv.setBackgroundColor(Color.parseColor(backgroundColor));
				}
			}
		}
	}
	
	/**
	 * Adapter with one header row at position 0; document i of the list sits at position i + 1.
	 */
	private class PremiumDocumentsAdapter extends BaseAdapter {

		List<PremiumDocument> premiumDocuments;
		ImageLoader imageLoader;
		DisplayImageOptions options;
		Bitmap placeHolder;
		Context ctx;
		
		public PremiumDocumentsAdapter (List<PremiumDocument> premiumDocuments) {
			this.premiumDocuments = premiumDocuments;
			this.ctx = activity;
			imageLoader = ImageLoader.getInstance();
			// Decoded once per adapter and shown for documents that have no thumbnail URL.
			placeHolder = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pdf);
			options = ListUtils.getListDisplayImageOptions(R.drawable.pdf);
		}
		
		@Override
		public int getCount() {
			// Adds one for the header row, so an empty result still shows the toggle row with a
			// count of 1.
			return premiumDocuments.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Shifts by one for the header, so position 1 returns the first document.
			return premiumDocuments.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows can come from either branch below, which is why both branches set the
			// button's visibility.
			if (convertView == null) {
				convertView = 
				ListUtils.getListLayout(ctx);
			}
			
			ImageView button = (ImageView) convertView.findViewById(R.id.button);
			
			if (position == 0) {
				TextView tv = (TextView) convertView.findViewById(R.id.list_complex_title);
				// The label names the view a tap will switch to: while filtered it offers "All",
				// otherwise "Downloaded".
				if (downloadedFilter) {
					tv.setText(allLocalized);
				} else {
					tv.setText(downloadedLocalized);
				}
				
				button.setVisibility(View.GONE);
			} else {
				PremiumDocument premiumDocument = premiumDocuments.get(position - 1);
				
				TextView price = (TextView) convertView.findViewById(R.id.list_complex_caption);
					// Currency format for the device's default locale; a null price shows the
					// fixed text "$0.00" instead.
					NumberFormat format = NumberFormat.getCurrencyInstance();
					if (premiumDocument.price == null) {
						price.setText("$0.00");
					} else {
						price.setText(format.format(premiumDocument.price));
					}
				
				TextView title = (TextView) convertView.findViewById(R.id.list_complex_title);
				title.setText(premiumDocument.name);
				
				button.setVisibility(View.VISIBLE);
				
				ImageView iv = (ImageView) convertView.findViewById(R.id.arrow);
				// The arrow image loads from the theme URL with the same options as the thumbnail.
				imageLoader.displayImage(PremiumDocumentsListFragment.disclosureIconPath, iv, options);
	
				String thumbnailPath = premiumDocument.thumbnailUrl;
				// A null or empty thumbnail URL falls back to the decoded pdf placeholder.
				if (thumbnailPath != null && thumbnailPath.length() > 0) {
					imageLoader.displayImage(thumbnailPath, button, options);
				} else {
					button.setImageBitmap(placeHolder);
				}
				price.setVisibility(View.VISIBLE);
				ListUtils.enforceTextSizeLimits(ctx, price);
				ListUtils.enforceTextSizeLimits(ctx, title);
			}
			return convertView;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> l, View view, int position, long id) {
		// Row 0 toggles the downloaded filter only if at least one download has completed;
		// otherwise a dialog explains that the filtered list would be empty.
		if (position == 0) {
			if (hasDownloadedPremiumDocs(activity)) {
				downloadedFilter = ! downloadedFilter;
				filterList();
			} else {
				AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			    adb.setTitle(SyncEngine.localizeString(activity, "No Downloaded Documents"));
			    adb.setMessage(SyncEngine.localizeString(activity, "You haven't downloaded any Premium Documents yet. When you do, they will be shown here."));
			    adb.setCancelable(true);
			    adb.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			    adb.create().show();
				
			}
		} else {
			// getItem subtracts one for the header, so position 2 yields the second document.
			PremiumDocument premiumDocument = (PremiumDocument) l.getAdapter().getItem(position);
			PremiumDocumentFragment f = new PremiumDocumentFragment();
			Bundle args = new Bundle();
			args.putString("id", premiumDocument.serverId);
			f.setArguments(args);
			addFragment(f);
			view.clearFocus();
		}
	}
	
	/**
	 * Checks for any userPremiumDownloads row with completed = 1; LIMIT 1 stops at the first
	 * match, and moveToFirst returns false when there are no rows.
	 */
	public static boolean hasDownloadedPremiumDocs(Context context) {
		Cursor c = UserDatabase.getDatabase(context).rawQuery("SELECT rowId FROM userPremiumDownloads WHERE completed = 1 LIMIT 1", null);
		boolean result = c.moveToFirst();
		c.close();
		return result;
	}
	
	/**
	 * Builds a SELECT over premiumDocuments, adds a serverId IN clause when the downloaded filter
	 * is on and a text condition when terms are given, orders by name, and maps the rows to
	 * PremiumDocument objects. A query error is reported and leaves the returned list empty.
	 */
	public List<PremiumDocument> getPremiumDocuments(String search) {
		List<PremiumDocument> premiumDocuments = new ArrayList<PremiumDocument>();
		QueryBuilder qb = new QueryBuilder("SELECT * ");
		qb.addFrom("premiumDocuments");
		List<String> downloaded = new ArrayList<String>();
		if (downloadedFilter) {
			Cursor downloadedCursor = null;
			try {
				downloadedCursor = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM userPremiumDownloads WHERE completed = 1", null);
				
				while (downloadedCursor.moveToNext()) {
					// The collected serverIds become the bind arguments for the IN placeholders,
					// one per completed download.
					downloaded.add(downloadedCursor.getString(0));
				}
				
				// The placeholder count equals the number of rows read, keeping the SQL and its
				// arguments aligned; for example, 3 completed downloads give three placeholders
				// bound to those 3 ids.
				qb.appendAnd("serverId IN (" + QueryBuilder.createQueryPlaceholders(downloadedCursor.getCount()) + ")");
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);					
			} finally {
				if (downloadedCursor != null) {
					downloadedCursor.close();
				}
			}
		}

		BooleanSearch textSearch = new BooleanSearch(activity);

		textSearch.setSearchString(search);

		if (textSearch.getSearchTerms().size() > 0) {
			
			// Template passed to textSearch.getQuery, which builds the text condition from it;
			// name and description are lowercased and nulls become empty strings, so LIKE never
			// compares against null.
			String singleSearch = "(" + 
								  "IfNull(lower(name), '') LIKE '%[[@]]%' "
								+ "OR IfNull(lower(description), '') LIKE '%[[@]]%'"
								+ ")";
			
			qb.appendAnd(textSearch.getQuery(singleSearch));
		}

		// Ordering by upper(name) sorts without regard to case, so "apple" comes before "Banana".
		qb.addOrder("upper(name)");

		try {
			// Without the downloaded filter the argument array is empty, which matches a query
			// that has no placeholders.
			premiumDocuments = CoreAppsDatabase.getInstance(activity).rawQuery(PremiumDocument.class, qb.getQuery(), downloaded.toArray(new String[downloaded.size()]));
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		return premiumDocuments;
	}
    
}
