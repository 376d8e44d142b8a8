/*
 * Backs a search list that ranks exhibitors and rooms against lowercased search text. setup reads
 * both tables once into in-memory row maps, and each call to setSearchText re-runs rescore over
 * those cached rows. rescore rebuilds the result list, writes each hit's computed "score" into the
 * cached map itself, and sorts by it. The marker keys "exhibitor" and "room" tell the two row
 * kinds apart in sorting and in getView, which draws the current results into recycled rows.
 */
package com.talnora.android.followme.exhibitor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.R;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.ListViewHolder;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ExhibitorSearchListAdapter extends ArrayAdapter<HashMap<String, String>> {

	private LayoutInflater mInflater;
	private ArrayList<HashMap<String,String>> cachedExhibitors;	// Exhibitor search index.
	private ArrayList<HashMap<String,String>> cachedRooms;		// Room search index.
	
	// The most recent set of search results.
	private ArrayList<HashMap<String,String>> currentResults;
	/**
	 * Always stored lowercased so it can be compared directly with "lname" and lowercased booth
	 * and room numbers; empty means no results.
	 */
	private String searchText;
	
	private ImageLoader imageLoader;
    private String disclosureIconPath;
    private DisplayImageOptions options;
    private Context ctx;
        
    /**
     * textViewResourceId goes only to the superclass; rows are built by getView from ListUtils'
     * layout.
     */
    public ExhibitorSearchListAdapter(Context context, int textViewResourceId, ImageLoader imageLoader,
                                      String disclosureIconPath, DisplayImageOptions options) {
		super(context, textViewResourceId);
        this.imageLoader = imageLoader;
        this.disclosureIconPath = disclosureIconPath;
        this.options = options;
        setup(context);
	}
	
	/**
	 * Loads both search indexes and resets the results, so calling it again discards any earlier
	 * search and leaves searchText empty.
	 */
	public void setup(Context ctx) {
        this.ctx = ctx;
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		QueryResults c = FMDatabase.getDatabase(ctx).query("exhibitors",
				new String[]{"serverId as _id", "name", "boothNumbers", "score"},
				null, null, null, null,
				"coalesce(sortText,upper(name))");

		cachedExhibitors = new ArrayList<HashMap<String,String>>();
		cachedRooms = new ArrayList<HashMap<String,String>>();
		currentResults = new ArrayList<HashMap<String,String>>();
        searchText = "";
		while (c.moveToNext()) {
			HashMap<String, String> d = new HashMap<String, String>();
            d.put("serverId", c.getString(0));
			d.put("name", c.getString(1));
			d.put("lname", c.getString(1).toLowerCase());
			d.put("score", Integer.toString(c.getInt(3)));
			// "baseScore" falls back to 0 for a null score column, and rescore multiplies by it,
			// so such exhibitors never appear in results.
			d.put("baseScore", Integer.toString(!c.isNull(3) ? c.getInt(3) : 0));
			d.put("booths", c.getString(2));
			// Empty marker: only its presence matters, to getView and the sort comparator.
			d.put("exhibitor", "");
			cachedExhibitors.add(d);
		}
		c = FMDatabase.getDatabase(ctx).rawQuery("SELECT booths.serverId, booths.number, booths.placeId, places.name FROM booths " +
				"INNER JOIN places ON booths.placeId = places.serverId " +
				"WHERE booths.type = 'room'", null);
		while (c.moveToNext()) {
			HashMap<String, String> d = new HashMap<String, String>();
			d.put("serverId", c.getString(0));
            // Rooms carry their booth id under both "serverId" and "boothId".
            d.put("boothId", c.getString(0));
			d.put("number", c.getString(1));
			d.put("placeId", c.getString(2));
			d.put("placeName", c.getString(3));
			d.put("room", "");
			cachedRooms.add(d);
		}
		// With searchText just reset to "", this only clears currentResults.
		this.rescore();
	}

    /**
     * Callers must pass non-null text; results change at once, but redrawing the list is up to the
     * caller.
     */
    public void setSearchText(String text) {
        this.searchText = text.toLowerCase();
        this.rescore();
    }

	/**
	 * Exhibitor scoring, for search "ab": lname "abbot labs" matches at index 0 for 1.0, booths
	 * "AB12, C3" add 1.0 for "ab12", and a baseScore of 5 gives 10.0. A match inside the name
	 * instead of at its start counts 0.30.
	 */
	public void rescore() {
		currentResults = new ArrayList<HashMap<String,String>>();
		if (searchText == null || searchText.equals("")) {
			return;
		}
        // Logged on every non-empty rescore, including each call to setSearchText.
        UserDatabase.logAction(getContext(), "LocateMeSearch", searchText);
		// Search exhibitors
		for (HashMap<String, String> d : cachedExhibitors) {
			float score = 0.0f;
			int i = d.get("lname").indexOf(searchText);
			if (i == 0) {
				score = 1.0f;
			} else if (i != -1) {
				score = 0.30f;
			}
			String booths = d.get("booths");
			if (booths != null && booths.length() > 0) {
				for (String b : booths.split(",")) {
					// Each booth is counted on its own, so an exhibitor with two booths starting
					// with the text gains 2.0.
					if (b.trim().toLowerCase().indexOf(searchText) == 0) {
						score += 1.0f;
					}
				}
			}
			if (score > 0.0f) {
				// The computed score overwrites the database value in the shared cached map, so
				// later sorts and searches see it.
				d.remove("score");		// Remove the data-provided score and add the one we just calculated.
				score *= Float.valueOf(d.get("baseScore"));
				if (score > 0) {
					d.put("score", Float.toString(score));
					currentResults.add(d);
				}
			}
		}

		// Search rooms
		if (SyncEngine.isFeatureEnabled(ctx, "locateMeRooms", true)) {
			for (HashMap<String, String> d : cachedRooms) {
				float score = 0.0f;
				int i = d.get("number").toLowerCase().indexOf(searchText);
				if (i == 0) {
					// A room number starting with the text scores roomScoreLeading and one
					// containing it elsewhere scores roomScoreInner, with 10.0f and 1.0f passed as
					// defaults; rooms get no base-score weighting.
					score = SyncEngine.positiveFloatNamed(ctx, "roomScoreLeading", 10.0f);
				} else if (i != -1) {
					score = SyncEngine.positiveFloatNamed(ctx, "roomScoreInner", 1.0f);
				}
				if (score > 0) {
					d.put("score", Float.toString(score));
					currentResults.add(d);
				}
			}
		}
		
		// Sort
		Collections.sort(currentResults, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> a, HashMap<String, String> b) {
				float scoreA = Float.valueOf(a.get("score"));
				float scoreB = Float.valueOf(b.get("score"));
				if (scoreA == scoreB) {
					String stringA = "";
					if (a.containsKey("exhibitor")) { stringA = a.get("lname"); }
					else if (a.containsKey("room")) { stringA = a.get("number"); }
					
					String stringB = "";
					if (b.containsKey("exhibitor")) { stringB = b.get("lname"); }
					else if (b.containsKey("room")) { stringB = b.get("number"); }
					
					return stringA.compareToIgnoreCase(stringB);
				}
				return (scoreA - scoreB < 0) ? 1 : -1;
			}
		});
	}
	
	
	public int getCount() { return currentResults.size(); }
	public HashMap<String, String> getItem(int arg0) { return currentResults.get(arg0); }
	public long getItemId(int position) { return position; }
	/**
	 * Reuses convertView's ListViewHolder when given; the disclosure image is loaded only when a
	 * new row is inflated.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ListViewHolder holder;
		if (convertView == null) {
			holder = new ListViewHolder();
			v = ListUtils.getSearchResultLayout(ctx);
			holder.listTitle = (TextView) v.findViewById(R.id.title);
			holder.listCaption = (TextView) v.findViewById(com.talnora.android.followme.test_show.R.id.caption);
            holder.arrow = (ImageView) v.findViewById(com.talnora.android.followme.test_show.R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, holder.arrow, options);
		} else {
			v = convertView;
			holder = (ListViewHolder) v.getTag();
		}

		HashMap<String, String> exhibitor = currentResults.get(position);
		// Rooms have no "exhibitor" key, so get returns null and the room number becomes the
		// title.
		String title = exhibitor.get(exhibitor.get("exhibitor") != null ? "name" : "number");
		holder.listTitle.setText(title);
			
		// Exhibitors with booths show a localized "Booths" caption; rooms, which lack "booths",
		// show their place name; anything else hides the caption.
		if (exhibitor.get("booths") != null && exhibitor.get("booths").length() > 0) {
			holder.listCaption.setVisibility(View.VISIBLE);
			holder.listCaption.setText(SyncEngine.localizeString(ctx, "Booths") + ": " + exhibitor.get("booths"));
		} else if (exhibitor.get("placeName") != null && exhibitor.get("placeName").length() > 0) {
			holder.listCaption.setVisibility(View.VISIBLE);
			holder.listCaption.setText(exhibitor.get("placeName"));
		} else {
			holder.listCaption.setVisibility(View.GONE);
		}

		v.setTag(holder);
        
		return v;
	}
}
