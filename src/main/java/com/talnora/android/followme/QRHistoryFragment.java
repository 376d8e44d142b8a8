/*
 * Shows the device's saved QR scan history as a list, newest first, and opens or removes entries.
 * Loading always goes through an AsyncTask: onPreExecute prepares the image loader and style
 * metrics, doInBackground queries userScannedCodes, and onPostExecute stores the cursor in history
 * and attaches the adapter. Rows whose type is CaptureLead are left out, both here and in
 * hasQRHistory. Tapping a row or choosing Open from its context menu hands the stored URI to
 * openItem. Remove deletes the row and reloads the whole list.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.myprofile.MyProfileFragment;
import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.talnora.android.followme.scanner.CustomCheckInTask;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class QRHistoryFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
		
	public static final String TAG = "TimedSearchableListFragment";
	
	/**
	 * Cursor behind the list, replaced on each reload; columns are 0 rowid as _id, 1 fullUri, 2
	 * date in seconds, 3 type and 4 visited.
	 */
	Cursor 						history;
	/**
	 * List position of the row last long-pressed, saved so the Open and Remove handlers can act on
	 * that row.
	 */
	int							selectedId;
	
	public QRHistoryFragment() {
		super();
		fragmentTag = TAG;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction("QR History");
		init();
	}

	private void init() {
		new InitializeScanHistoryList().execute();
	}

	/**
	 * Left empty, so no search filtering is applied to this list.
	 */
	@Override
	public void filterList() {
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		openItem(position);
	}
	
	private void openItem(int position) {		
		// The cursor position matches the list position because the adapter is built on this same
		// cursor.
		history.moveToPosition(position);
				
		Uri itemToOpen = Uri.parse(history.getString(1));
		String host = SyncEngine.localizeString(activity, "customCheckInHost", "www.conference.example");
		
		// A URI on the check-in host goes to the check-in flow; any other URI is handed to the
		// general launcher.
		if(host.equals(itemToOpen.getHost())) {
			String key = SyncEngine.localizeString(activity, "customSessionCheckInKey", "YOUR_CHECK_IN_KEY");
			
			// If the localized key is empty, a check-in URI does nothing when opened.
			if(key != null && key.length() > 0) {
				if(itemToOpen.getHost().equals(host)) {
					// Check-in needs a complete profile; otherwise the dialog offers to open the
					// profile screen, and Cancel just closes it.
					if(MyProfileRepository.profileIsComplete(activity)) {
						new CustomCheckInTask(activity, itemToOpen, key, false).execute();								
					} else {
						AlertDialog.Builder profileAlert = new AlertDialog.Builder(activity);
						profileAlert.setMessage(SyncEngine.localizeString(activity, "customSessionCheckInProfile", "You must fill out your profile before checking into a session."));
						profileAlert.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
						profileAlert.setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								addFragment(new MyProfileFragment());
							}
						});
						profileAlert.show();
					}
				}
			}
		} else {
			PanesURILauncher.launchUri(activity, itemToOpen, this);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is built per long-press, so the saved position always belongs to the row the
		// menu was opened for.
		selectedId = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		
		menu.setHeaderTitle("History");
		menu.add(SyncEngine.localizeString(activity, "Open"));
		menu.add(SyncEngine.localizeString(activity, "Remove"));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// Items are matched by their localized titles, the same strings used when the menu was
		// built.
		if(item.getTitle().equals(SyncEngine.localizeString(activity, "Open"))) {
			openItem(selectedId);			
		} else if(item.getTitle().equals(SyncEngine.localizeString(activity, "Remove"))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(SyncEngine.localizeString(activity, "Remove"));
			builder.setMessage(	SyncEngine.localizeString(activity, "Are you sure you want to remove this item?"));
			builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeItem(selectedId);
				}
			});		
			builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
		// Returns true for every item, including titles that match neither branch.
		return true;
	}
	
	private void removeItem(int position) {
		history.moveToPosition(position);
		// Deletes by rowid from column 0 rather than by list position, so the right row is removed
		// even though rows are sorted by date.
		UserDatabase.getDatabase(activity).execSQL("DELETE FROM userScannedCodes WHERE rowId = ?", new String[] { history.getString(0) });
		// Runs a fresh query so the list and the history cursor match the table again.
		init();
	}
	
	public static boolean hasQRHistory(Context context) {
		// Uses the list query's filter; "type != ?" is not true for a NULL type, so the IS NULL
		// branch keeps untyped scans.
		return UserDatabase.queryHasResults(context, "SELECT rowId FROM userScannedCodes WHERE type != ? OR type IS NULL limit 1", new String[] { "CaptureLead" });
	}

	/**
	 * Set during each background load and read by every row's getView to draw the disclosure
	 * arrow.
	 */
	private static String disclosureIconPath;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	
	/**
	 * Builds each row by hand in getView, so the from and to column mappings given to the base
	 * class are not what fills the rows.
	 */
	private class QRListAdapter extends SimpleCursorAdapter {
		private Context context;
		String visitedText;
		JSONObject cellPadding = null;

        @SuppressWarnings("deprecation")
		public QRListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.context = context;
            // Read once here; every row shows the same annotation text and only its visibility
            // changes.
            visitedText = SyncEngine.localizeString(context, "(visited)");

            // Set default list row style
            JSONObject defaultListMetrics = SyncEngine.getListMetrics(context, "default");

            if(defaultListMetrics != null) {
                JSONObject cellMetrics = defaultListMetrics.optJSONObject("cell");
                if(cellMetrics != null) cellPadding = cellMetrics.optJSONObject("padding");
            }
        }
		
        @SuppressWarnings("deprecation")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	QRItemHolder holder;
        	
            // New rows are inflated and their views cached in a holder tag; recycled rows reuse
            // those cached views.
            if (convertView == null) {
            	holder = new QRItemHolder();
            	
            	convertView = ListUtils.getListLayout(activity, R.layout.qr_history_item);
            	AbsListView.LayoutParams lp;
            	if(convertView.getLayoutParams() != null) {
	            	lp = (AbsListView.LayoutParams) convertView.getLayoutParams();
	            	// Forces wrap-content height so rows grow with their text instead of keeping a
	            	// fixed height.
	            	lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
            	} else {
            		lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            	}
                convertView.setLayoutParams(lp);

                holder.listTitle = (TextView)convertView.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView)convertView.findViewById(R.id.list_complex_caption);
                holder.listAnnotation = ((TextView)convertView.findViewById(R.id.list_annotation));
                holder.listAnnotation.setTextColor(Color.RED);
                holder.listAnnotation.setText(visitedText);
                // Padding from the default list metrics is in dp and is converted to pixels; a
                // missing side reads as 0.
                if(cellPadding != null) {
                	convertView.setPadding(
                    		Graphics.dpToPx(context, cellPadding.optInt("left")), 
                    		Graphics.dpToPx(context, cellPadding.optInt("top")), 
                    		Graphics.dpToPx(context, cellPadding.optInt("right")), 
                    		Graphics.dpToPx(context, cellPadding.optInt("bottom")));  
                }

            	
            	convertView.setTag(holder);
            } else {
            	holder = (QRItemHolder) convertView.getTag();
            }

            ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
        	
            imageLoader.displayImage(disclosureIconPath, arrow, options);
            
        	Cursor cursor = getCursor();
        	cursor.moveToPosition(position);
        	SimpleDateFormat df = Temporal.getDateTimeFormat(activity);
        	// The stored date is in seconds, so it is multiplied by 1000 for the millisecond
        	// constructor; 1700000000 becomes 1700000000000 ms.
        	Date date = new Date( cursor.getLong(2) * 1000 );
        	
    		// The type text is the title when present; otherwise the raw scanned URI is shown.
    		if(!cursor.isNull(3)) {
	            holder.listTitle.setText(cursor.getString(3));
    		} else {
    			holder.listTitle.setText(cursor.getString(1));
    		}
    		
        	// The red visited marker shows only when the visited column is exactly 1; NULL or any
        	// other value hides it.
        	if(!cursor.isNull(4) && cursor.getInt(4) == 1) {
        		holder.listAnnotation.setVisibility(View.VISIBLE);
        	} else {
        		holder.listAnnotation.setVisibility(View.GONE);
        	}
        	
            holder.listCaption.setText(df.format(date));
            holder.listCaption.setVisibility(View.VISIBLE);
                        
            ListUtils.enforceTextSizeLimits(context, holder.listTitle);
            ListUtils.enforceTextSizeLimits(context, holder.listCaption);
            ListUtils.enforceTextSizeLimits(context, holder.listAnnotation);
        	
            return convertView;
        }
    }
	
	class QRItemHolder {
		public TextView listTitle;
		public TextView listCaption;
		public TextView listAnnotation;
	}
	
	/**
	 * Queries in the background and binds the result on the UI thread; each call to init starts a
	 * new task.
	 */
	private class InitializeScanHistoryList extends AsyncTask<Void, Void, Cursor> {
		JSONObject listMetrics;
		JSONObject tableMetrics;
		
		@Override
		public void onPreExecute() {
			// Runs on the UI thread before the query; the image loader and options set here must
			// exist before any row's getView runs.
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			hideSearchUI();
			
			imageLoader = ImageLoader.getInstance();
		    options = ListUtils.getListDisplayImageOptions(R.drawable.pdf);
		}
		
		@Override
		protected Cursor doInBackground(Void... arg0) {
			setActionBarTitle(SyncEngine.localizeString(activity, "QR History"));
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
			// rowid is aliased to _id, the column name cursor adapters need; the order and the
			// CaptureLead filter decide which rows appear and where.
			return 	UserDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, fullUri, date, type, visited FROM userScannedCodes WHERE type != ? OR type IS NULL ORDER BY date DESC", new String[] { "CaptureLead" });
		}
		
		@Override
		public void onPostExecute(Cursor result) {
			// Saved before the adapter is built so openItem and removeItem read the same cursor as
			// the list.
			history = result;
			
			ListView list = (ListView) parentView.findViewById(android.R.id.list);

	        list.setAdapter(
	        		new QRListAdapter(activity, R.layout.generic_list_row, 
	        		history, 
	        		new String[] {"fullUri", "date"}, 
	        		new int[] { R.id.list_complex_title, R.id.list_complex_caption, })
	        );
	        
	        list.setOnItemClickListener(QRHistoryFragment.this);
	        // Without this registration, long-pressing a row would not open the Open/Remove
	        // context menu.
	        registerForContextMenu(getListView());
	        
	        // Table metrics, when present, set the list's top and bottom margins from their
	        // padding values and set its background color.
	        if(tableMetrics != null) {
		        JSONObject metricsPadding = tableMetrics.optJSONObject("padding");  
		        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, metricsPadding.optInt("top"), 0, metricsPadding.optInt("bottom"));
				list.setLayoutParams(lp);
				list.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
	        }
		}		
	}
}
