/*
 * Locate screen where the user picks a start location, an end location or both, then opens a map
 * or returns the choice. onActivityCreated reads the arguments into startId/endId and the timing
 * ids, then calls init. init localizes the texts, themes the views and, when ids were given, runs
 * LocateInitTask to resolve them from the database. Tapping a row opens LocateSearchFragment,
 * whose callback calls setLocation; setLocation fills the row, stores the start in preferences and
 * enables or disables the find button. find() then either sends a local broadcast in map mode or
 * opens a map fragment whose arguments depend on which ends are set. onCreateView must run before
 * init because init uses the views it looks up.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import org.json.JSONObject;

public class LocateFragment extends TimedFragment {
    public static final String TAG = "LocateFragment";
    private static final String CAPTION_CONTEXT = "Locate";
    /**
     * Action of the local broadcast that find() sends in map mode; its extras are startId, endId,
     * placeId and showBoothLabel.
     */
    public static final String LOCATION_SELECTED = "locationSelected";
	
    private RelativeLayout startLabel;
    private TextView startLocation;
    private RelativeLayout endLabel;
    private TextView endLocation;
    private TextView findButton;
    /**
     * One of the two backgrounds that updateFindButton swaps: the theme colour when at least one
     * end is set, or that colour lightened by 0.25 while nothing is set.
     */
    private GradientDrawable findButtonBg;
    private GradientDrawable findButtonDisabledBg;

    private TextView findInstructions;

    String disclosureIconPath;

    Map<String,ThemeVariable> variables;
    JSONObject listMetrics;
    JSONObject rowMetrics;
	
	/**
	 * Kept so updateFindButton can restore the enabled text colour after showing the grey disabled
	 * colour.
	 */
	private int findButtonFg;
	
	private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;

    /**
     * Set from the "map" argument; when true, the find button pops this fragment and find()
     * broadcasts the choice instead of opening a map.
     */
    boolean isMapLocate = false;
	String language;
	
	public LocateFragment() {
		fragmentTag = TAG;
	}

    /**
     * Current selections, where null means that side is unset; only setLocation writes them, and
     * find() and updateFindButton read them.
     */
    private LocationWrapper start, end;
    /**
     * Ids taken from the arguments and resolved by LocateInitTask, which resets an id to null when
     * no row matches it.
     */
    private String startId, endId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = onCreateView(inflater, container, savedInstanceState, R.layout.locate_layout);

        startLabel = (RelativeLayout)view.findViewById(R.id.start_label);
        endLabel = (RelativeLayout)view.findViewById(R.id.end_label);
        
        // Each location row is an included list row, and its title view shows either the chosen
        // location or the search prompt.
        LinearLayout startLocationRow = (LinearLayout)view.findViewById(R.id.start_location);
        startLocation = (TextView)startLocationRow.findViewById(R.id.list_complex_title);
        
        LinearLayout endLocationRow = (LinearLayout)view.findViewById(R.id.end_location);
        endLocation = (TextView)endLocationRow.findViewById(R.id.list_complex_title);
        
        findButton = (TextView)view.findViewById(R.id.find_button);
        findInstructions = (TextView)view.findViewById(R.id.find_instructions);

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle extras;
		// Missing arguments become an empty bundle, so every key check below simply fails.
		if (getArguments() != null) {
			extras = getArguments();
		} else {
			extras = new Bundle();
		}
		// Room keys win over booth keys, and within each pair the destination wins. For example,
		// {destinationRoom: "R1", startRoom: "R2"} gives timed id "Session", sub-id "R1" and endId
		// "R1", and startId stays null.
		if (extras.containsKey("destinationRoom") || extras.containsKey("startRoom")) {
			setTimedId("Session");
			if (extras.containsKey("destinationRoom")) {
				endId = extras.getString("destinationRoom");
				setTimedSubId(extras.getString("destinationRoom"));
			} else {
				startId = extras.getString("startRoom");
				setTimedSubId(extras.getString("startRoom"));
			}
		} else if (extras.containsKey("destinationBooth") || extras.containsKey("startBooth")) {
			setTimedId("Exhibitor");
			if (extras.containsKey("destinationBooth")) {
				endId = extras.getString("destinationBooth");
				setTimedSubId(extras.getString("destinationBooth"));
			} else {
				startId = extras.getString("startBooth");
				setTimedSubId(extras.getString("startBooth"));
			}
		} else {
			// These generic keys can set both ends at once and set no timed id or sub-id.
			if (extras.containsKey("startLocation")) startId = extras.getString("startLocation");
			if (extras.containsKey("endLocation")) endId = extras.getString("endLocation");
		}

        isMapLocate = extras.getBoolean("map", false);

        // Must come after the id parsing above, because init decides from startId/endId whether to
        // run the lookup.
        init();
	}

	private void init() {
		setTimedAction("LocateScreen");
		
        setActionBarTitle(SyncEngine.localizeString(activity, "LocateScreenTitle", "Locate", CAPTION_CONTEXT));
        
        ((TextView)startLabel.findViewById(R.id.list_header_title)).setText(SyncEngine.localizeString(activity, "LocateWhereAreYou", "What Are You Near?", CAPTION_CONTEXT));
        ((TextView)endLabel.findViewById(R.id.list_header_title)).setText(SyncEngine.localizeString(activity, "LocateWhatToFind", "What Are You Looking For?", CAPTION_CONTEXT));
        
        findButton.setText(SyncEngine.localizeString(activity, "LocateFindButton", "Locate", CAPTION_CONTEXT));
        findButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // In map mode the screen is popped first, and then find() broadcasts the
                // selection.
                if (isMapLocate) {
                    LocateFragment.this.popLastFragment();
                }
				find();
			}
		});

        findInstructions.setText(SyncEngine.localizeString(activity, "LocateFindInstructions", "Fill in one or both fields to locate a booth, room, " +
                "or get directions from where you are to what you’re looking for.", CAPTION_CONTEXT));
        
        // Must run before applyTheme, because applyOptionStyle uses the image loader, display
        // options and disclosure icon path set here.
        initResources();
        applyTheme();
        
        // When ids were given, setLocation refreshes the button as each lookup result arrives;
        // otherwise the button state is set right away.
        if (startId != null || endId != null) {
        	new LocateInitTask().execute();
        } else {
        	updateFindButton();
        }
        // The help topic depends on whether room search is enabled, and that feature counts as
        // enabled when no value is set.
        if (SyncEngine.isFeatureEnabled(activity, "locateMeSearchRooms", true)) {
            helpManager.trigger("ch_tmpl_locate_rooms");
        } else {
            helpManager.trigger("ch_tmpl_locate");
        }
	}
	
	protected void initResources() {
		variables = SyncEngine.getThemeVariables(activity);
		listMetrics = SyncEngine.getListMetrics(activity, "default");
		// optJSONObject gives null when the metrics have no "row" entry.
		rowMetrics = listMetrics.optJSONObject("row");

    	imageLoader = ImageLoader.getInstance();
    	imageDisplayOptions = ListUtils.getListDisplayImageOptions();

		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		
		language = SyncEngine.getLanguage(activity);
	}
	
	protected void applyTheme() {
		JSONObject menuMetrics = SyncEngine.getMenuMetrics(activity, "default");

        findButtonBg = new GradientDrawable();
        findButtonBg.setCornerRadius(Graphics.dpToPx(activity, 5));

        findButtonDisabledBg = new GradientDrawable();
        findButtonDisabledBg.setCornerRadius(Graphics.dpToPx(activity, 5));

		JSONObject cellData = menuMetrics.optJSONObject("cell");
		JSONObject buttonData = cellData.optJSONObject("primary-font");
		ListUtils.applyVariableFontMetrics(activity, findButton, buttonData);
		findButton.setGravity(Gravity.CENTER_HORIZONTAL);

        String colorData;
        // Falls back to a fixed blue when the theme has no secondary-theme-color value.
        if (variables != null && variables.containsKey("secondary-theme-color")) {
        	colorData = variables.get("secondary-theme-color").value;
        } else {
        	colorData = "#006BBD";
        }
        int color = ListUtils.getColorFromHex(colorData);
        findButtonBg.setColor(color);
        findButtonDisabledBg.setColor(Graphics.lightenColor(color, 0.25));
        // The button starts with the disabled background, and updateFindButton switches it once a
        // location is set.
        findButton.setBackgroundDrawable(findButtonDisabledBg);

        // Text colour comes from nav-bar-text-fg, falling back to black.
        if (variables != null && variables.containsKey("nav-bar-text-fg")) {
            colorData = variables.get("nav-bar-text-fg").value;
        } else {
            colorData = "#000000";
        }
        findButtonFg = Color.parseColor(colorData);
        findButton.setTextColor(findButtonFg);
		
		applyOptionStyle(R.id.start_location);
		applyOptionStyle(R.id.end_location);
		
		LinearLayout.LayoutParams params;
        // The header's current layout params are reused when it has them, so applyMenuHeaderLayout
        // builds on them instead of on new ones.
        if (startLabel.getLayoutParams() != null) { 
        	params = (LinearLayout.LayoutParams)startLabel.getLayoutParams();
    	} else {
    		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	}
        ListUtils.applyMenuHeaderLayout(activity, startLabel, params);

        if (endLabel.getLayoutParams() != null) { 
        	params = (LinearLayout.LayoutParams)endLabel.getLayoutParams();
    	} else {
    		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	}
        ListUtils.applyMenuHeaderLayout(activity, endLabel, params);

        JSONObject listMetrics = SyncEngine.getListMetrics(activity, "default");
        JSONObject bgRowData = listMetrics.optJSONObject("row");
        // The instructions use the same background colour as rows in the default list metrics.
        findInstructions.setBackgroundColor(Color.parseColor(bgRowData.optString("background-color")));
	}
	
	/**
	 * Sets up one location row. A tap logs which side was tapped and opens the search, and its
	 * result or clear goes back to setLocation with the same viewId. The method also sets the
	 * prompt, the list layout and wrap-content heights, and loads the disclosure icon; any
	 * exception is printed and ends the styling at that point.
	 */
	protected void applyOptionStyle(final int viewId) {
		try {
			LinearLayout row = (LinearLayout)parentView.findViewById(viewId);
	        row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (viewId == R.id.start_location) UserDatabase.logAction(activity, "LocateTappedFrom");
					else UserDatabase.logAction(activity, "LocateTappedTo");
					
					// Clearing is offered only when that side already has a selection.
					boolean canBeReset = (viewId == R.id.start_location && start != null) || (viewId == R.id.end_location && end != null);
					LocateSearchFragment.openSearch(activity, new LocateSearchFragment.LocateSearchCallback() {
						@Override
						public void onSelected(LocateSearchFragment.ExhibitorResult result) {
							setLocation(viewId, new LocationWrapper(result));
						}
						
						@Override
						public void onClear() {
							setLocation(viewId, null);
						}
					}, canBeReset);
				}
			});
			
			TextView rowTitle = (TextView)row.findViewById(R.id.list_complex_title);
			rowTitle.setText(SyncEngine.localizeString(activity, "LocateTapToSelect", "Tap to search"));
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)row.getLayoutParams();
			ListUtils.applyListLayout(activity, row, params);

            // The title may wrap onto several lines, so the title, its content cell and the row
            // itself are all given wrap-content heights to let the row grow.
            rowTitle.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            rowTitle.setSingleLine(false);
            rowTitle.setEllipsize(null);
            rowTitle.requestLayout();

            LinearLayout rowContent = (LinearLayout)row.findViewById(R.id.content_cell);
            params = (LinearLayout.LayoutParams)rowContent.getLayoutParams();
            params.height = LayoutParams.WRAP_CONTENT;
            rowContent.setLayoutParams(params);
            rowContent.requestLayout();

            params = (LinearLayout.LayoutParams)row.getLayoutParams();
            params.height = LayoutParams.WRAP_CONTENT;
            row.setLayoutParams(params);
            row.requestLayout();

            ImageView icon = (ImageView)row.findViewById(R.id.arrow);
	    	imageLoader.displayImage(disclosureIconPath, icon, imageDisplayOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With neither end set, the button gets the grey text, the lighter background and no clicks;
	 * one end is enough to enable it.
	 */
	protected void updateFindButton() {
		if (start == null && end == null) {
            findButton.setTextColor(ContextCompat.getColor(activity, R.color.ios_light_gray));
            findButton.setBackgroundDrawable(findButtonDisabledBg);
            findButton.setClickable(false);
		} else {
			findButton.setTextColor(findButtonFg);
            findButton.setBackgroundDrawable(findButtonBg);
            findButton.setClickable(true);
		}
	}
	
	/**
	 * Shows the wrapper in the row: the caption line gets the place name, and the title gets the
	 * full caption when name is non-null, else the booth number. A null wrapper puts back the
	 * prompt and hides the caption.
	 */
	protected void setLocation(int viewId, LocationWrapper wrapper) {
		LinearLayout row = (LinearLayout)parentView.findViewById(viewId);
		TextView title = (TextView)row.findViewById(R.id.list_complex_title);
        TextView caption = (TextView)row.findViewById(R.id.list_complex_caption);

		if (wrapper != null) {
            caption.setVisibility(View.VISIBLE);
		    caption.setText(wrapper.placeName);
			if (wrapper.name != null) {
				title.setText(wrapper.caption);
			} else {
				title.setText(wrapper.number);
			}
		} else {
			title.setText(SyncEngine.localizeString(activity, "LocateTapToSelect", "Tap to search"));
            caption.setVisibility(View.GONE);
		}
		
		// Only the start side is saved, under "selectedBooth", and clearing the start removes that
		// key; the end side is kept only in memory.
		SharedPreferences.Editor prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit();
		if (viewId == R.id.start_location) {
			start = wrapper;
        	if (start == null) {
        		prefs.remove("selectedBooth");
        	} else {
            	prefs.putString("selectedBooth", wrapper.serverId);
        	}
		} else {
			end = wrapper;
		}
		prefs.apply();
		
		updateFindButton();
	}
	
	/**
	 * With neither end set, no branch matches and nothing happens.
	 */
	protected void find() {
		if (isMapLocate) {
            // for map locate mode, we don't need to create a new maps instance, we'll send it back to the map.
            Intent i = new Intent(LOCATION_SELECTED);
            // placeId comes from the start when there is one; the end's place and showBoothLabel
            // are used only when there is no start. For example, a start S in place P1 and an end
            // E in P2 give startId=S, endId=E, placeId=P1 and no showBoothLabel.
            if (start != null) {
                i.putExtra("startId", start.serverId);
                i.putExtra("placeId", start.placeId);
            }
            if (end != null) {
                i.putExtra("endId", end.serverId);
                if (start == null) {
                    i.putExtra("placeId", end.placeId);
                    i.putExtra("showBoothLabel", true);
                }
            }
            if (start != null && end != null) {
                UserDatabase.logAction(activity, "LocateFindBoth", start.serverId, end.serverId);
            } else if (start != null) {
                UserDatabase.logAction(activity, "LocateFindFrom", start.serverId);
            } else if (end != null) {
                UserDatabase.logAction(activity, "LocateFindTo", end.serverId);
            }
            LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
        } else if (start != null && end != null) {
			UserDatabase.logAction(activity, "LocateFindBoth", start.serverId, end.serverId);
			// Any saved route is cleared before the map opens to draw the new route from start to
			// end.
			FMApplication.clearSavedRoute();
	        
			// With both ends set, the map opens on the start's place and draws the route to the
			// destination booth, skipping the popup.
			AcceleratedMapWrapperFragment map = new AcceleratedMapWrapperFragment();
	        Bundle b = new Bundle();
            b.putString("destinationBoothServerId", end.serverId);
	        b.putString("initialBoothId", start.serverId);
	        b.putString("id", start.placeId);
	        b.putBoolean("skipPopup", true);
	        b.putBoolean("DrawRoute", true);
	        map.setArguments(b);
	        
			// The map is added only when the activity is a FragmentLauncher, and the activity is
			// then cast to PanesActivity to add the fragment.
			if (activity != null && activity instanceof FragmentLauncher) {
			    ((PanesActivity)activity).addFragment(this, map);
			}
		} else if (start != null) {
			UserDatabase.logAction(activity, "LocateFindFrom", start.serverId);
			
			// With only a start, the map opens on the start booth and marks it as the user's
			// position.
			AcceleratedMapWrapperFragment map = new AcceleratedMapWrapperFragment();
	        Bundle b = new Bundle();
	        b.putString("initialBoothId", start.serverId);
	        b.putString("id", start.placeId);
	        b.putBoolean("showYouAreHere", true);
	        map.setArguments(b);
	        
			if (activity != null && activity instanceof FragmentLauncher) {
			    ((PanesActivity)activity).addFragment(this, map);
			}
		} else if (end != null) {
			UserDatabase.logAction(activity, "LocateFindTo", end.serverId);
			
			// With only an end, the map opens on the end's place with the booth label shown.
			AcceleratedMapWrapperFragment map = new AcceleratedMapWrapperFragment();
	        Bundle b = new Bundle();
	        b.putString("destinationBoothServerId", end.serverId);
	        b.putString("id", end.placeId);
	        b.putBoolean("showBoothLabel", true);
	        map.setArguments(b);
	        
			if (activity != null && activity instanceof FragmentLauncher) {
			    ((PanesActivity)activity).addFragment(this, map);
			}
		}
	}
	
	/**
	 * One selectable location, built either from a database row or from a search result; every
	 * field is a string and may be null.
	 */
	class LocationWrapper {
		public String serverId, number, caption, placeName, placeId, assignedId, name;
		
		/**
		 * Column order must match the SELECT in LocateInitTask. assignedId takes the joined
		 * exhibitor's serverId, and a SQL NULL in any column becomes a Java null.
		 */
		public LocationWrapper(QueryResults cursor) {
			serverId = (!cursor.isNull(0)) ? cursor.getString(0) : null;
			placeName = (!cursor.isNull(1)) ? cursor.getString(1) : null;
			placeId = (!cursor.isNull(2)) ? cursor.getString(2) : null;
			number = (!cursor.isNull(3)) ? cursor.getString(3) : null;
			caption = (!cursor.isNull(4)) ? cursor.getString(4) : null;
			assignedId = (!cursor.isNull(5)) ? cursor.getString(5) : null;
			name = (!cursor.isNull(6)) ? cursor.getString(6) : null;
			
		}

        public LocationWrapper(LocateSearchFragment.ExhibitorResult result) {
            serverId = result.serverId;
            number = result.number;
            placeName = result.placeName;
            placeId = result.placeId;
            assignedId = result.assignedId;
            caption = result.caption;
            name = result.name;
        }
	}
	
	/**
	 * Resolves startId and endId into wrappers off the UI thread, then applies them on it. Its own
	 * start and end fields hide the fragment's, so results stay here until onPostExecute hands
	 * them to setLocation.
	 */
	class LocateInitTask extends AsyncTask<Void,Void,Void> {
		LocationWrapper start, end;
		@Override
		public Void doInBackground(Void... params) {	
			QueryBuilder builder = new QueryBuilder();
			// The LEFT JOIN keeps booths that have no matching exhibitor; their e columns are
			// null, so name is null and setLocation shows the booth number instead.
			builder.setSelect("SELECT ba.boothId, p.name, b.placeId, b.number, b.fullCaption, e.serverId, e.name");
			builder.addFrom("boothAssignments ba");
			builder.addJoin("INNER JOIN booths b ON ba.boothId = b.serverId");
			builder.addJoin("INNER JOIN places p ON b.placeId = p.serverId");
			builder.addJoin("LEFT JOIN exhibitors e ON ba.assignedId = e.serverId");
			builder.appendAnd("ba.boothId = ?");
			// The same query runs once for each id, with one bound parameter and a limit of 1, so
			// only the first match is used.
			builder.setLimit(1);
			
			QueryResults cursor;
			if (startId != null) {
				String[] searchParams = new String[]{startId};
				cursor = FMDatabase.getDatabase(activity).rawQuery(builder.getQuery(), searchParams);
				if (cursor != null && cursor.moveToFirst()) {
					start = new LocationWrapper(cursor);
					// The stored place name is swapped for its translation in the current
					// language, looked up by place id.
					start.placeName = Translation.getTranslation(activity, "name", start.placeName, language, start.placeId);
				}
			}
			if (endId != null) {
				String[] searchParams = new String[]{endId};
				cursor = FMDatabase.getDatabase(activity).rawQuery(builder.getQuery(), searchParams);
				if (cursor != null && cursor.moveToFirst()) {
					end = new LocationWrapper(cursor);
					end.placeName = Translation.getTranslation(activity, "name", end.placeName, language, end.placeId);
				}
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void a) {
			// An unresolved start id also removes the stored "selectedBooth" key, and each
			// unresolved id is reset to null without touching its row.
			if (start == null) {
				if (startId != null) ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit().remove("selectedBooth").apply();
				startId = null;
			} else {
				setLocation(R.id.start_location, start);
			}
			if (end == null) {
				endId = null;
			} else {
				setLocation(R.id.end_location, end);
			}
		}
	}
}
