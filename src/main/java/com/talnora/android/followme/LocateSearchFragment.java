/*
 * Shows a dialog where the user types a booth number, an exhibitor name or, when the feature is
 * on, a product name. It searches the local database for matching booths and reports the chosen
 * one to a LocateSearchCallback. The static openSearch builds and shows the dialog, onCreate loads
 * list theme metrics and translation caches, and onCreateView wires the search field, the cancel
 * control and the clear control. The keyboard's search action starts a LocateSearchTask, which
 * queries and scores rows off the main thread. The task then either passes a lone hit straight to
 * the callback or fills the list, whose rows LocateSearchAdapter binds and onItemClick picks.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LocateSearchFragment extends DialogFragment implements OnItemClickListener {
	protected View parentView;
	
	public static final String TAG = "LocateSearchFragment";

	private static final String CAPTION_CONTEXT = "Locate";

	private EditText searchField;

	
	private Activity activity;
	/**
	 * Sections of the "default" list metrics, read in onCreate; tableMetrics may be null, which
	 * onCreateView and the disclosure size check before use.
	 */
	JSONObject listMetrics;		JSONObject tableMetrics;		JSONObject rowMetrics;
	JSONObject separatorMetrics;
	ImageLoader imageLoader;	DisplayImageOptions imageDisplayOptions;
	/**
	 * disclosureSize is in pixels, converted from dp in onCreate.
	 */
	String disclosureIconPath;	int disclosureSize;
	

	TextView searchCancel;
	ProgressBar searchProgress;
	/**
	 * The latest search; starting a new search or calling cancelSearch cancels it first if it is
	 * still live.
	 */
	LocateSearchTask searchTask;
	
	LocateSearchCallback callback;
	
	/**
	 * Defaults to true; openSearch sets it from its argument before the view is built.
	 */
	boolean clearVisible = true;
	
	/**
	 * Map record ids to translated names; the search task fills them and reuses them across
	 * searches for the fragment's lifetime, so each id is translated once.
	 */
	Map<String, String> placeTranslations;
	Map<String, String> exhibitorTranslations;
	String language = "en-US";
	
	RelativeLayout clearButton;

	public static void openSearch(Activity activity, LocateSearchCallback callback, boolean clearVisible) {
        // Any fragment already tagged "dialog" is removed in the same transaction, so the new
        // search takes its place, and the back stack entry lets Back undo the transaction.
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        LocateSearchFragment searchFrag = new LocateSearchFragment();
        // The activity, callback and clear flag are kept only in fields, not in arguments. A
        // fragment recreated by the system takes its host activity but comes back without the
        // callback and clear flag.
        searchFrag.setActivity(activity);
        searchFrag.setCallback(callback);
        searchFrag.displayClear(clearVisible);
        // show commits the transaction; if the activity has already saved its state it throws
        // IllegalStateException, which is only printed here, so no dialog appears.
        try {
        	searchFrag.show(ft, "dialog");
        } catch (IllegalStateException ise) {
        	ise.printStackTrace();
        }
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public void setCallback(LocateSearchCallback callback) {
		this.callback = callback;
	}
	
	public void displayClear(boolean clearVisible) {
		this.clearVisible = clearVisible;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.locate_search_layout, container, false);
		
		LinearLayout searchBar = (LinearLayout) parentView.findViewById(R.id.search_bar);
		ListUtils.applySearchBarMetrics(activity, searchBar);
		
		ListView listView = (ListView) parentView.findViewById(android.R.id.list);
		// The table padding becomes the list's top and bottom margins.
		if (tableMetrics != null) {
			JSONObject padding = tableMetrics.optJSONObject("padding");
			LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			listParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
			listView.setLayoutParams(listParams);
			listView.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
		}
		listView.setOnItemClickListener(this);

		
		searchProgress = (ProgressBar)parentView.findViewById(R.id.searchProgress);
		searchCancel = (TextView)parentView.findViewById(R.id.search_cancel_button);
		searchCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelSearch();
			}
			
		});
		
		searchField = (EditText) parentView.findViewById(R.id.searchText);
		searchField.setSingleLine(true);
		searchField.setHint(SyncEngine.localizeString(activity, "LocateSearchPlaceholder", "Enter name."));
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionID,
					KeyEvent event) {
				// A still-running task is cancelled before a new one starts; a cancelled AsyncTask
				// never reaches onPostExecute, so an older query cannot overwrite newer results.
				if (actionID == EditorInfo.IME_ACTION_SEARCH) {
					if (searchTask != null && !searchTask.isCancelled()) {
						searchTask.cancel(true);
					}
					
					searchTask = new LocateSearchTask();
					searchTask.execute();
					// Returning false after starting the search leaves the editor's default
					// handling of the action in place.
					return false;
				} else {
					// Hardware key events, action id 0 and Done are consumed by returning true;
					// any other action returns false.
					if (event != null || actionID == 0 || actionID == EditorInfo.IME_ACTION_DONE) {

					} else {
						return false;
					}
				}
				return true;
			}
			
		});
		searchField.requestFocus();
		// Opens the soft keyboard with the dialog, since the field already holds focus.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		clearButton = (RelativeLayout)parentView.findViewById(R.id.clear);
		clearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Without a callback, Clear only closes the dialog and logs nothing.
				if (callback != null) {
    			    UserDatabase.logAction(activity, "MapClearSelection");
					callback.onClear();
				}
				dismiss();
			}
			
		});
		if (! clearVisible) {
			clearButton.setVisibility(View.GONE);
		}
		
		
		applyTheme();
		
		return parentView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// openSearch sets the activity before attachment; a fragment recreated by the system has
		// none, so the attached activity is used. onCreate runs before onCreateView, so the
		// metrics and image settings used there are ready.
		if (activity == null) {
			activity = getActivity();
		}
		listMetrics = SyncEngine.getListMetrics(activity, "default");
		tableMetrics = listMetrics.optJSONObject("table");
		rowMetrics = listMetrics.optJSONObject("row");
		separatorMetrics = listMetrics.optJSONObject("section-header");
		
		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		// The icon size is 16 dp unless the table metrics give disclosure-icon-size, and it is
		// stored in pixels.
		disclosureSize = Graphics.dpToPx(activity, tableMetrics != null ? tableMetrics.optInt("disclosure-icon-size", 16) : 16);
		
		exhibitorTranslations = new HashMap<String, String>();
		placeTranslations = new HashMap<String, String>();
		language = SyncEngine.getLanguage(activity);
	}
	
	public String fragmentTag = "LocateSearchFragment";
	
	/**
	 * Lists the sorted results of one search; item ids are simply positions.
	 */
	class LocateSearchAdapter extends BaseAdapter {

		List<ExhibitorResult> results;
		
	    public LocateSearchAdapter(List<ExhibitorResult> results){
	    	this.results = results;
	    }
	    
	    public int getCount() {
	        return results.size();
	    }
	
	    public Object getItem(int position) {
	        return results.get(position);
	    }
	
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row;
	        ListViewHolder holder;
	        ExhibitorResult result = results.get(position);
		    
	        // A new row gets its holder once: the title is made multi-line and unellipsized with
	        // wrap-content height so long numbers wrap, and the arrow is sized and loaded once.
	        // Recycled rows reuse the holder kept in their tag.
	        if (convertView == null) {
	        	holder = new ListViewHolder();
		    	row = ListUtils.getListLayout(activity);
		    	
		    	LayoutParams rowParams = (LayoutParams) row.getLayoutParams();		
		    	rowParams.height = LayoutParams.WRAP_CONTENT;
		    	row.setLayoutParams(rowParams);
		    	row.requestLayout();
		    	
		    	holder.listTitle = (TextView) row.findViewById(R.id.list_complex_title);
		    	holder.listTitle.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		    	holder.listTitle.setSingleLine(false);
		    	holder.listTitle.setEllipsize(null);

		    	holder.listCaption = (TextView) row.findViewById(R.id.list_complex_caption);
		    	holder.arrow = (ImageView) row.findViewById(R.id.arrow);
		    	LinearLayout.LayoutParams disclosureParams = (LinearLayout.LayoutParams) holder.arrow.getLayoutParams();
		    	disclosureParams.width = disclosureSize;
		    	disclosureParams.height = disclosureSize;
		    	holder.arrow.setLayoutParams(disclosureParams);
		    	imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
		    	
		    	holder.listCaption.setVisibility(View.VISIBLE);
		    						    	
		    	row.setTag(holder);
	        } else {
	            row = convertView;
	            holder = (ListViewHolder) row.getTag();
	        }
	        
			holder.listTitle.setText(result.number);
			// Caption visibility is set on every bind, because a recycled row may have hidden it
			// for a room result.
			if (result.name != null) {
				holder.listCaption.setVisibility(View.VISIBLE);
				holder.listCaption.setText(result.name);
			} else {
				holder.listCaption.setVisibility(View.GONE);
			}
			
			// The bound result is kept on the holder so onItemClick can read it back.
			holder.data = result;	        
	        return row;
	    }

	}
	
	/**
	 * onPreExecute reads the field on the main thread, doInBackground queries and builds the
	 * adapter, and onPostExecute shows or picks the result.
	 */
	class LocateSearchTask extends AsyncTask<Void, Void, LocateSearchAdapter> {
		
		List<ExhibitorResult> searchResults;
		String searchText;
    	@Override
    	public void onPreExecute() {
    		searchProgress.setVisibility(View.VISIBLE);
    		searchCancel.setVisibility(View.VISIBLE);
    		// The text is lower-cased and trimmed once here; score compares it with lower-cased
    		// names and numbers.
    		searchText = searchField.getText().toString().toLowerCase().trim();

		    UserDatabase.logAction(activity, "LocateMeSearch", searchText);
    	}
    	
		public LocateSearchAdapter doInBackground(Void... voids) {

			searchResults = new ArrayList<>();
			// When this is off, product-case booths are filtered out below, so the column at index
			// 10 that ExhibitorResult reads only for product cases is never needed.
			boolean searchProductCases = SyncEngine.isFeatureEnabled(activity, "locateMeSearchProductCases", true);
			
			// Empty text skips the query and yields an empty adapter.
			if (searchText != null && searchText.length() > 0) {
				// Doubling single quotes keeps the text inside the SQL string literals built
				// below; o'neil becomes o''neil.
				String escapedText = searchText.replace("'", "''");
				
				// Column order matters: ExhibitorResult reads columns by index 0 to 10, and
				// pr.name is index 10 only when appended.
				String query = "SELECT DISTINCT b.serverId, b.number, b.type, p.name, p.serverId, b.fullCaption, ba.assignedId, " +
						"e.name, e.score, e.boothNumbers";
				if (searchProductCases) {
					query += ", pr.name";
				}
				QueryBuilder qb = new QueryBuilder(query);
				qb.addFrom("booths b");
				qb.addJoin("LEFT JOIN boothAssignments ba ON b.serverId = ba.boothId ");
				qb.addJoin("LEFT JOIN places p ON b.placeId = p.serverId ");
				qb.addJoin("LEFT JOIN exhibitors e ON ba.assignedId = e.serverId ");
				if (searchProductCases) {
					qb.addJoin("LEFT JOIN products pr ON ba.assignedId = pr.serverId ");
				}
				
				StringBuilder where = new StringBuilder();
				where.append("(b.number LIKE '%");
				where.append(escapedText);
				where.append("%'");
				where.append(" OR ");
				where.append("e.name LIKE '%");
				where.append(escapedText);
				where.append("%'");
				
				if (searchProductCases) {
					where.append(" OR ");
					where.append("pr.name LIKE '%");
					where.append(escapedText);
					where.append("%'");
				}
				where.append(")");

				qb.append(where.toString());
				
				if (! searchProductCases) {
					qb.appendAnd("b.type <> 'productCase'");
				}
				
				qb.addOrder("b.number ASC");
				// Grouping by booth id leaves one row per booth even when several assignments join
				// to it; the score sort below replaces the SQL order.
				qb.addGroup("b.serverId");
				
				FMDatabase mDatabase = FMDatabase.getDatabase(activity);
				QueryResults rs = mDatabase.rawQuery(qb.getQuery(), null);
	            
	            while(rs.moveToNext()) {
	            	ExhibitorResult r = new ExhibitorResult(rs);
	            	
	            	// Rooms have no name and skip the exhibitor translation, while place names are
	            	// translated for every row.
	            	if (r.name != null) {
		                if (exhibitorTranslations.containsKey(r.assignedId)) {
		                	r.name = exhibitorTranslations.get(r.assignedId);
		                } else {
		                	r.name = Translation.getTranslation(activity, "name", r.name, language, r.assignedId);
		                	exhibitorTranslations.put(r.assignedId, r.name);
		                }
	            	}

	                if (placeTranslations.containsKey(r.placeId)) {
	                	r.placeName = placeTranslations.get(r.placeId);
	                } else {
	                	r.placeName = Translation.getTranslation(activity, "name", r.placeName, language, r.placeId);
	                	placeTranslations.put(r.placeId, r.placeName);
	                }
				

	                score(r);
	                // Rows scoring 0 are dropped, such as named rows whose name and number both
	                // miss the text, or exhibitors with no score.
	                if (r.score > 0) {
	            		searchResults.add(r);
	            	}
	            }
	            
	            // Sorts by descending score, breaking ties by number and then by name, ignoring
	            // case. With scores 1.3 and 1.0, rhs - lhs is -0.3, so the 1.3 result comes first.
	            Collections.sort(searchResults, new Comparator<ExhibitorResult>() {

					@Override
					public int compare(ExhibitorResult lhs, ExhibitorResult rhs) {
						if (lhs.score.floatValue() == rhs.score.floatValue()) {
							// sort by number if scores are equal
							int compareNumbers = lhs.number.compareToIgnoreCase(rhs.number);
							if (compareNumbers == 0 && lhs.name != null && rhs.name != null) {
								return lhs.name.compareToIgnoreCase(rhs.name);
							} else {
								return compareNumbers;
							}
						} else if ((rhs.score - lhs.score) < 0) {
							return -1;
						} else {
							return 1;
						}
					} 
	            	
	            });
			}
	        return new LocateSearchAdapter(searchResults);
		}
		
		@Override
		public void onPostExecute(LocateSearchAdapter adapter) {
			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			
			// Exactly one hit is logged, passed to the callback and closes the dialog; zero or
			// several hits go to the list, with zero giving an empty list.
			if (searchResults.size() == 1) {
				logLocatedStat(searchResults.get(0));
				if (callback != null) {
					callback.onSelected(searchResults.get(0));
				}
				dismiss();
			} else {
				ListView resultsList = (ListView)parentView.findViewById(android.R.id.list);
				resultsList.setAdapter(adapter);
			}
		}
		
		/**
		 * For a named result, the leading multiplier applies if the name starts with the text, the
		 * inner one if it only contains it, and a booth number starting with the text adds the
		 * booth value; the sum is then multiplied by baseScore. If those values are 1.0, 0.3 and
		 * 1.0, text "ac" with name "Acme", booth "AC12" and baseScore 2.0 gives (1.0 + 1.0) × 2.0
		 * = 4.0. Rooms score by number alone, with no base multiplier.
		 */
		protected void score(ExhibitorResult result) {
			
			if (result.name != null) {
				float score = 0f;
				
	            int loc = result.lname.indexOf(searchText);
	            if (loc == 0) {
	                score = SyncEngine.positiveFloatNamed(activity, "scoreMultiplierLeading", 1.0f);
	            } else if (loc != -1) {
	                score = SyncEngine.positiveFloatNamed(activity, "scoreMultiplierInner", 0.3f);
	            }
	            
	            if (result.number != null && result.number.length() > 0) {
	                if (result.number.trim().toLowerCase().indexOf(searchText) == 0) {
	                    score += SyncEngine.positiveFloatNamed(activity, "scoreAdditionBooth", 1.0f);
	                }
	            }
	            
	            result.score = result.baseScore * score;
			} else {
				result.score = 0f;

	            // rooms
	            float score = 0f;
	            
	            int loc = result.number.toLowerCase().indexOf(searchText);
	            if (loc == 0) {
	                score = SyncEngine.positiveFloatNamed(activity, "roomScoreLeading", 10.0f);
	            } else if (loc != -1) {
	                score = SyncEngine.positiveFloatNamed(activity, "roomScoreInner", 1.0f);
	            }
	            
	            result.score = score;
			}
			
		}

	}
	
	/**
	 * Named results log as exhibitor or product located, with the assigned id and booth id;
	 * unnamed ones log as a room with only the booth id.
	 */
	protected void logLocatedStat(ExhibitorResult result) {
		if (result.name != null) {
			String statName = "ExhibitorLocated";
			if ("productCase".equals(result.type)) {
				statName = "ProductLocated";
			} 
			UserDatabase.logAction(activity, statName, result.assignedId, result.serverId);
		} else {
			UserDatabase.logAction(activity, "RoomLocated", result.serverId);
		}		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
		// Each row carries the ListViewHolder set in getView, and its data is the bound
		// ExhibitorResult.
		ListViewHolder holder = (ListViewHolder)row.getTag();
		ExhibitorResult result = (ExhibitorResult)holder.data;
		
		logLocatedStat(result);		
		
		if (callback == null) {
			dismiss();
			return;
		}
		
		callback.onSelected(result);
		
		dismiss();
	}

	/**
	 * Needs onCreateView's views and onCreate's metrics, so it runs at the end of onCreateView.
	 */
	protected void applyTheme() {
		//BG COLOR
		ListView list = (ListView) parentView.findViewById(android.R.id.list);
		// Replaces the table background colour set earlier in onCreateView.
		list.setBackgroundColor(Color.TRANSPARENT);
		
		//SEPARATOR
		if (rowMetrics.has("separator")) {
			// A row separator in the metrics becomes the list divider, with its thickness
			// converted from dp.
			JSONObject separatorMetrics = rowMetrics.optJSONObject("separator"); 
			list.setDivider(new ColorDrawable(Color.parseColor(separatorMetrics.optString("color"))));
			list.setDividerHeight(Graphics.dpToPx(activity, separatorMetrics.optInt("thickness")));
		}
		
		Theming.applyBackgroundWebView(activity, parentView);
		
		// The clear button is styled as a list row, reusing its existing layout params when it has
		// any.
		LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) (clearButton.getLayoutParams() != null ? clearButton.getLayoutParams() : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ListUtils.applyListLayout(activity, clearButton, listParams);
		ImageView arrow = (ImageView) clearButton.findViewById(R.id.arrow);
		imageLoader.displayImage(disclosureIconPath, arrow, imageDisplayOptions);

		((TextView) clearButton.findViewById(R.id.list_complex_title)).setText(
				SyncEngine.localizeString(activity, "LocateSearchClearSelection", "Clear Selection"));
		
	}

	public void cancelSearch() {
		if (searchTask != null && !searchTask.isCancelled()) {
			searchTask.cancel(true);
		}
		// The views are hidden here because a cancelled task never reaches onPostExecute, which
		// would otherwise hide them.
		searchProgress.setVisibility(View.GONE);
		searchCancel.setVisibility(View.GONE);
	}

	/**
	 * Holds one booth row from the search query together with its match score.
	 */
	public static class ExhibitorResult {
		public String serverId;
		public String number;
		public String type;
		public String placeName;
		public String placeId;
		public String caption;
		public String assignedId;
		public String name;
		public String lname;
		public Float baseScore;
		public Float score;
		public String boothNumbers;
		
		public ExhibitorResult(QueryResults rs) {
            serverId = rs.getString(0);
            number = rs.isNull(1) ? null : rs.getString(1);
            type = rs.isNull(2) ? null : rs.getString(2);
            placeName = rs.isNull(3) ? null : rs.getString(3);
            placeId = rs.isNull(4) ? null : rs.getString(4);
            caption = rs.isNull(5) ? null : rs.getString(5);
            assignedId = rs.isNull(6) ? null : rs.getString(6);
            // Product-case booths take the product name and a fixed score of 1.0; other booths
            // take the exhibitor name and score, which may be null.
            if ("productCase".equals(type)) {
	            name = rs.isNull(10) ? null : rs.getString(10);
	            score = 1.0f;
            } else {
	            name = rs.isNull(7) ? null : rs.getString(7);
	            score = rs.isNull(8) ? null : rs.getFloat(8);
            }
            boothNumbers = rs.isNull(9) ? null : rs.getString(9);
            
            // A null score gives a baseScore of 0, so such a named result scores 0 and is dropped.
            baseScore = score != null ? score : 0;
            
            // lname is null for rooms, and score reads it only for named results.
            lname = name != null ? name.toLowerCase() : null; 
		}
	}
	
	/**
	 * onSelected receives the picked booth, and onClear is called from the Clear button.
	 */
	public static interface LocateSearchCallback {
		public void onSelected(ExhibitorResult result);
		public void onClear();
	}
}
