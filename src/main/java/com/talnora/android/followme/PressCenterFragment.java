/*
 * Shows press items from CoreAppsDatabase grouped into one section per day, marks each item with
 * its download state from the userDownloads table, and offers to open, download or email an item
 * when it is tapped. init applies list styling from the theme metrics and starts
 * RefreshPressItemsTask, which loads items dated up to now in the background and builds a
 * SeparatedListAdapter of per-day PressItemListAdapters. Between onStart and onStop, a one-second
 * Timer and DownloadsManager callbacks both run updateList. updateList rebuilds the shared
 * downloaded map from userDownloads and invalidates the rows, so getView reads the map again.
 * handlePressItemAction is static and needs only a Context.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.PressItem;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PressCenterFragment extends TimedFragment implements AdapterView.OnItemClickListener, DownloadsManager.DownloadListener {
	public static final String TAG = "PressCenterFragment";
	public static final String CAPTION_CONTEXT = "PressCenter";
	
    public PressCenterFragment() {
        super();
        this.fragmentTag = TAG;
        h = new Handler();
    }
        
    /**
     * These are the "table" and "row" children of listMetrics, which comes from
     * SyncEngine.getListMetrics with the "default" key; all three are set in init.
     */
    JSONObject tableMetrics;
    JSONObject rowMetrics;
    JSONObject listMetrics;
    
    /**
     * Theme url of the disclosure image, which imageLoader loads into each new row's arrow view
     * using imageDisplayOptions.
     */
    String disclosureIconPath;
    ImageLoader imageLoader;
    DisplayImageOptions imageDisplayOptions;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.press_list);
    }
    
    /**
     * Keyed by download name. updateList replaces it as a whole on each run, and getView reads
     * whichever map is current.
     */
    private Map<String, DownloadStatus> downloaded;
    
    /**
     * Created in onStart, then cancelled and set back to null in onStop.
     */
    Timer t;
    Handler h = new Handler();

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        init();
    }
    
    private void init() {
    	setTimedAction("Press Center");
		setActionBarTitle(SyncEngine.localizeString(activity, "Press Center"));
        
        // The click listener is set here, before RefreshPressItemsTask delivers the adapter.
        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        lv.setOnItemClickListener(this);
        
        listMetrics = SyncEngine.getListMetrics(activity, "default");
        tableMetrics = listMetrics.optJSONObject("table");
        rowMetrics = listMetrics.optJSONObject("row");
        
        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
        imageLoader = ImageLoader.getInstance();
        imageDisplayOptions = ListUtils.getListDisplayImageOptions();
        
        // When table metrics exist, their padding top and bottom become the list's vertical
        // margins, and their background-color becomes its background. Color.parseColor throws on a
        // string it cannot parse.
        if (tableMetrics != null) {
        	JSONObject padding = tableMetrics.optJSONObject("padding");
        	LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
			lv.setLayoutParams(lParams);
			
			lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
        }
        
        // A configured separator sets the divider color, and its thickness is given in dp and
        // converted to pixels.
        if (rowMetrics.has("separator")) {
        	JSONObject separator = rowMetrics.optJSONObject("separator");
        	lv.setDivider(new ColorDrawable(Color.parseColor(separator.optString("color"))));
        	lv.setDividerHeight(Graphics.dpToPx(activity, separator.optInt("thickness")));
        }
        
    	new RefreshPressItemsTask().execute();
    }
    
    public class RefreshPressItemsTask extends AsyncTask<Void, Void, SeparatedListAdapter> {
        /**
         * These hold the dates of the record being placed and of the one before it, kept on the
         * task so isCurrentPressItemOnNewDay can compare them.
         */
        Date currentSection;
        Date previousSection;

        @Override
        public SeparatedListAdapter doInBackground(Void... params) {
    		SeparatedListAdapter finalAdapter = null;
    		try {
    			// The filter compares against the current Unix time in seconds (milliseconds /
    			// 1000), so items dated in the future are left out. "date DESC" puts the newest
    			// items first, and the grouping below depends on that order.
    			List<PressItem> items = CoreAppsDatabase.getInstance(activity).query(PressItem.class, "date <= ?", new String[]{Long.toString((new Date()).getTime() / 1000)}, null, "date DESC");
    			finalAdapter = setupListAdapter(items);
    		} catch (Exception e) {
    			// On any failure the list receives an empty adapter rather than null, so
    			// onPostExecute still has an adapter to set.
    			finalAdapter = new SeparatedListAdapter(activity);
    			e.printStackTrace();
    		}
            return finalAdapter;
            
        }
        
        public void onPostExecute(SeparatedListAdapter finalAdapter) {
	        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
	        lv.setAdapter(finalAdapter);
        }
        
    	/**
    	 * Walks the records in order and collects consecutive items into itemsOfCurrentDay. When
    	 * the day changes, it closes the collected group as a section headed by the previous
    	 * item's date-time and starts a new group. For example, the dates Mon 10:00, Mon 08:00 and
    	 * Sun 18:00 give a section headed "Mon 08:00" holding two items and one headed "Sun 18:00"
    	 * holding one item.
    	 */
    	private SeparatedListAdapter setupListAdapter(List<PressItem> records) {    	
    		SimpleDateFormat df = Temporal.getDateTimeFormat(activity);
    		df.setTimeZone(FMDatabase.getTimeZone(activity));
    		List<PressItem> itemsOfCurrentDay = new LinkedList<PressItem>();
    		SeparatedListAdapter sectionedAdapter = new SeparatedListAdapter(activity);

    		// An empty result yields an adapter with no sections.
    		if (records.size() > 0) {
    			PressItem record = records.get(0);

    			currentSection = record.date;
    			itemsOfCurrentDay.add(record);
    			previousSection = currentSection;

    			for (int i = 1; i < records.size(); i++) {
    				record = records.get(i);
    				currentSection = record.date;
    				if (isCurrentPressItemOnNewDay()) {
    					// New Section
    					sectionedAdapter.addSection(df.format(previousSection), new PressItemListAdapter(itemsOfCurrentDay));

    					itemsOfCurrentDay = new LinkedList<PressItem>();
    				} 
    				previousSection = currentSection;
    				itemsOfCurrentDay.add(record);
    			}
    			// The loop closes a group only when the next day begins, so the final group is
    			// added here after the loop ends.
    			sectionedAdapter.addSection(df.format(previousSection), new PressItemListAdapter(itemsOfCurrentDay));
    		}
    		return sectionedAdapter;
    	}

        /**
         * Returns false when there is no previous date. Otherwise it compares the DAY_OF_YEAR
         * values of the two dates, read through Calendar instances in the device's default time
         * zone.
         */
        public boolean isCurrentPressItemOnNewDay() {
        	if (previousSection == null)
        		return false;
        	
        	Calendar currentCalendar = Calendar.getInstance();
        	currentCalendar.setTime(currentSection);
        	int currentDay = currentCalendar.get(Calendar.DAY_OF_YEAR);
        	Calendar previousCalendar = Calendar.getInstance();
        	previousCalendar.setTime(previousSection);
        	int previousDay = previousCalendar.get(Calendar.DAY_OF_YEAR);
        	
			return currentDay != previousDay;
        }


    }

	/**
	 * Holds one userDownloads row. completed is true only when the column equals 1, and
	 * amountCompleted is null when the column is null.
	 */
	class DownloadStatus {
		public boolean completed;
		public Long amountCompleted;
	}
	
	/**
	 * One instance serves each day section, and item ids are positions within that section.
	 */
	private class PressItemListAdapter extends BaseAdapter {
		List<PressItem> items;
		SimpleDateFormat captionFormat;

		public PressItemListAdapter(List<PressItem> items) {
			this.items = items;
			captionFormat = Temporal.getDateTimeFormat(activity);
			captionFormat.setTimeZone(FMDatabase.getTimeZone(activity));
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}


		public View getView(int position, View v, ViewGroup parent) {
			ListViewHolder holder;
			// New row views get a holder and load the disclosure icon once. Recycled views reuse
			// the holder stored in their tag.
			if (v == null) {
				v = ListUtils.getListLayout(activity);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
				holder.listImage = (ImageView) v.findViewById(R.id.button);
				holder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
				holder.listCaption.setVisibility(View.VISIBLE);
				holder.progressBar = (ProgressBar) v.findViewById(R.id.progressRight);
				holder.progressBar.setIndeterminate(true);
				holder.arrow = (ImageView) v.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				v.setTag(holder);
			} else {
				holder = (ListViewHolder) v.getTag();
			}

			
			PressItem record = items.get(position);
			holder.listTitle.setText(record.name);
			// TODO: The download needs to be tracked by id, so we won't see multiple
			// instances of the same press item name getting kicked off simultaneously.
				// Also, we'll fail to reflect completion properly.
			DownloadStatus status = downloaded.get(record.name);
			// A row is in one of three states. With no status it shows the date caption, no arrow
			// and no spinner. When completed it shows the date caption and the arrow. Otherwise it
			// shows a spinner, with "Downloading" once amountCompleted is above 0 and "Queued"
			// before that.
			if (status == null || status.completed) {
    			holder.listCaption.setText(captionFormat.format(record.date));
				holder.progressBar.setVisibility(View.GONE);
				if (status != null && status.completed) {
					holder.arrow.setVisibility(View.VISIBLE);
            	} else {
            		holder.arrow.setVisibility(View.GONE);
        		}
			} else {
				holder.arrow.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
    			if (status.amountCompleted != null && status.amountCompleted > 0)
        			holder.listCaption.setText(SyncEngine.localizeString(activity, "Downloading"));
    			else
    				holder.listCaption.setText(SyncEngine.localizeString(activity, "Queued"));
			}
			// The match is case-sensitive and only sets the icon when the url ends in lowercase
			// ".pdf".
			if (record.url.endsWith(".pdf")) {
				holder.listImage.setImageResource(R.drawable.pdf);
				holder.listImage.setVisibility(View.VISIBLE);
			}

			ListUtils.enforceTextSizeLimits(activity, holder.listTitle);
			ListUtils.enforceTextSizeLimits(activity, holder.listCaption);
			
			return v;
		}

	}
    
    /**
     * The positive button depends on the userDownloads row for the url. A row with non-null
     * completed offers Open, a row with null completed gets no positive button, and no row at all
     * offers Download. Email is added when the emailPressItems feature is enabled, which it is by
     * default, and Cancel is always added.
     */
    public static void handlePressItemAction(final Context ctx, final String url, final String serverId, final String name) {
		AlertDialog.Builder actionDialog = new AlertDialog.Builder(ctx);		
		actionDialog.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this press item?"));
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads where url = ?", new String[] {url});

		if (c.moveToFirst()) {
			if (!c.isNull(0)) {
				// localPath is copied out into a final String because the cursor is closed before
				// the dialog is shown.
				final String localPath = c.getString(2);
				// Open
				actionDialog.setPositiveButton(SyncEngine.localizeString(ctx, "Open"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						File file = new File(localPath);
						// Open does nothing when the file is gone. On N and later the Uri comes
						// from Links.createFileUri with a read grant, and earlier versions use a
						// plain file Uri.
						if (file.exists()) {
							UserDatabase.logAction(ctx, "Opening Press Center Item", serverId);
							
							Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								i.setDataAndType(Links.createFileUri(ctx, file), "application/pdf");
				            	i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				            } else
				    			i.setDataAndType(Uri.fromFile(file), "application/pdf");
							
							ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
						}
					}
				});
			}
		} else {
			// Download
			actionDialog.setPositiveButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// run() is called directly, so the logging and DownloadsManager.addDownload
					// happen synchronously inside the click handler.
					new Runnable() {
						@Override
						public void run() {
							UserDatabase.logAction(ctx, "Downloading Press Item", serverId);
				        	DownloadsManager.addDownload(ctx, "Press Center", serverId, name, serverId, name, url);
						}
					}.run();
				}
			});
		}
		c.close();
		
        if (SyncEngine.isFeatureEnabled(ctx, "emailPressItems", true)) {
            actionDialog.setNeutralButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	UserDatabase.logAction(ctx, "Emailing Press Item", serverId);
                	
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The mailto has no recipient, and the item's name and url become the subject
                    // and body. Both are Uri.encode'd so that spaces or & characters cannot break
                    // the query.
                    intent.setData(Uri.parse("mailto:" + "?subject=" + Uri.encode(name) + "&body=" + Uri.encode(url)));
                    ctx.startActivity(intent);
                }
            });
        }
        
        actionDialog.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
		actionDialog.show();
    }
    
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	// The clicked row's item is cast to PressItem, and its url, serverId and name go to the
    	// shared action dialog.
    	PressItem record = (PressItem)parent.getItemAtPosition(position);
    	
    	handlePressItemAction(activity, record.url, record.serverId, record.name);
    }
    
// Only updates the download status flags for whether or not a press item is downloaded.
    // We don't need to actually reload the list of items from the database on every update.
    public void updateList() {
		// Builds a new map in the background from every userDownloads row. When names repeat, the
		// row read last wins.
		new AsyncTask<Void, Void, Void>() {
			public Void doInBackground(Void... arg0) {
	    		downloaded = new HashMap<String, DownloadStatus>();
	    		Cursor c = null;
	    		try {
	    	    	c = UserDatabase.getDatabase(activity).rawQuery("SELECT name, completed, amountCompleted FROM userDownloads", null);
	    	    	while (c.moveToNext()) {
	    	    		DownloadStatus status = new DownloadStatus();
	    	    		status.completed = c.getInt(1) == 1;
	    	    		status.amountCompleted = c.isNull(2) ? null : c.getLong(2);
	    	    		downloaded.put(c.getString(0), status);
	    	    	}
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		} finally {
	    			if (c != null)
	    				c.close();
	    		}
				return null;
			}
			
			public void onPostExecute(Void arg0) {
				// invalidateViews redraws the visible rows from the current map without reloading
				// the items. The call is skipped when no list view is found.
				ListView lv = (ListView) parentView.findViewById(android.R.id.list);
				if (lv != null)
					lv.invalidateViews();
			}
		}.execute();
    }
    
    @Override
    public void onStart() {
    	super.onStart();

        // Registration here is paired with removeListener in onStop, so callbacks arrive only
        // while the fragment is started.
        DownloadsManager.addListener(this);

        t = new Timer();
        // A one-second poll runs in addition to the listener callbacks, and its first tick is
        // immediate. Each tick posts updateList to h.
        t.schedule(new TimerTask() {
        	@Override
        	public void run() {
        		h.post(new Runnable() {
        			@Override
        			public void run() {
        				updateList();
        			}
        		});
        	}
        }, 0, 1000);
    }
    
    @Override
    public void onStop() {
    	if (t != null) {
    		t.cancel();
    		t = null;
    	}
    			
    	DownloadsManager.removeListener(this);
    	super.onStop();
    }
    
	/**
	 * Callbacks may arrive on any thread, so updateList is posted to h rather than called
	 * directly.
	 */
	public void downloadsChanged() {
		h.post(new Runnable() {
			@Override
			public void run() {
				updateList();
			}
		});
	}

}
