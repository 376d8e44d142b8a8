/*
 * Hosts the interactive map by placing an AcceleratedMapFragment inside this fragment's child
 * container, and builds the action-bar controls and popup menu that act on it. onCreateView loads
 * the Place named in the arguments. onResume schedules a delayed rebuild of the child map, and
 * onPause tears it down. Camera position, saved route, note-move id and initial-booth focus are
 * stored in fields and handed to each new child when it is built. Local broadcasts either refresh
 * the child's renderer or deliver a booth selection, which is held until a child exists to receive
 * it.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.exhibitor.ExhibitorSearchFragment;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.List;

public class AcceleratedMapWrapperFragment extends TimedFragment {

    public static final int BOOTH_LABEL = 0;
    public static final int NO_BUBBLE = 0;
    public static final int YOU_ARE_HERE = 0;

    /**
     * Set in onPause and cleared in onResume; the delayed builder in createWrappedFragment checks
     * it so that a rebuild queued before a pause does nothing.
     */
    private boolean mIsPaused = false;
	private boolean mIsHidden = false;
	/**
	 * Arguments passed unchanged to every child map fragment; they come from getArguments in
	 * onCreateView unless replaced through setSavedArgs.
	 */
	private Bundle mSavedArgs = null;
    private MapRoute mSavedRoute = null;
	private AcceleratedMapFragment mCurrentFragment = null;
	/**
	 * Camera restart values filled only by setCameraDetails; the child receives them only when all
	 * three are non-null.
	 */
	private Float mRestartX = null;
	private Float mRestartY = null;
	private Float	mRestartCamSize = null;
	/**
	 * One-shot value: it is passed to the next child built and then reset to null, so the
	 * move-note toast appears once.
	 */
	private Long mMoveNoteId = null;
	private Place mPlace = null;
	/**
	 * Set by loadPlace when an initial booth id was found, and consumed by the next child build so
	 * that focusing on that booth happens only once.
	 */
	private boolean mHasInitialBooth = false;

	// Menu
	private ImageView menuIcon;
	private ImageView filter;
	ListPopupWindow filterMenu;
	List<String> filterMenuOptions;
	MenuOptionsAdapter filterMenuAdapter;
	String locateLabel, clearLabel, filterLabel;

	public static final String TAG = "AcceleratedMapWrapperFragment";

	public static final String CAPTION_CONTEXT = "Maps";

	/**
	 * A location selection that arrived while no child map existed; createWrappedFragment applies
	 * it 500 ms after building the child and then clears it.
	 */
	Bundle locationSelected = null;

	/**
	 * One receiver serves both actions. For "mapImageUpdated" the renderer is reset only when the
	 * broadcast's placeId equals the shown place's serverId. For "locationSelected" the extras are
	 * applied at once if a child map exists, and otherwise kept in locationSelected.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("mapImageUpdated")) {
                Bundle b = intent.getExtras();

                if(mPlace != null && mCurrentFragment != null && mPlace.serverId.equals(b.getString("placeId"))) {
                    mCurrentFragment.resetRenderer(null, false);
                }
            } else if (intent.getAction().equals("locationSelected")) {
                if (mCurrentFragment != null) {
                	handleLocationSelected(intent.getExtras());
				} else {
                	locationSelected = intent.getExtras();
				}
            }
        }
    };

    public AcceleratedMapWrapperFragment() {
		super();
        // fragmentTag and leftPaneFragment are fields of the parent class; this fragment is marked
        // as not belonging to the left pane.
        fragmentTag = "AcceleratedMapWrapperFragment";
        leftPaneFragment = false;
    }

    public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setTimedAction("Interactive Map");
    }

    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        // The same receiver is registered under two filters, and the single unregisterReceiver
        // call in onDestroy removes both registrations.
        LocalBroadcastManager.getInstance(activity)
            .registerReceiver(mMessageReceiver, new IntentFilter("mapImageUpdated"));

        LocalBroadcastManager.getInstance(activity)
            .registerReceiver(mMessageReceiver, new IntentFilter("locationSelected"));
    }

    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(activity)
            .unregisterReceiver(mMessageReceiver);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = onCreateView(
			inflater, container, savedInstanceState,
			R.layout.accelerated_map);

        disableCustomBackground();

        // The arguments are kept so that createWrappedFragment can pass them to each new child;
        // loadPlace reads the place id and initial booth keys from them.
        mSavedArgs = getArguments();
        loadPlace(mSavedArgs);

        return parentView;
    }

    public void onResume() {
		// The child map is rebuilt only when fragmentId equals fragments or the panes activity
		// reports this fragment as its right fragment; otherwise resuming leaves the map unbuilt.
		if(fragmentId == fragments || ((PanesActivity)activity).isRightFragment(this)) {
			Log.d("AccMapWrapperFragment", "onResume - hidden: "+ ((mIsHidden)?"yes":"no"));
			mIsPaused = false;
			createWrappedFragment();
            if(filter != null)
                updateFilterIcon();
		}
        super.onResume();
    }

	public void onStop() {
		Log.d("AccMapWrapperFragment", "onStop");
		super.onStop();
	}

    public void onPause() {
		Log.d("AccMapWrapperFragment", "onPause - hidden: "+ ((mIsHidden)?"yes":"no"));
        // Passing true skips the removal when the child has already paused itself;
        // commitAllowingStateLoss inside removeWrappedFragment lets this run after the activity
        // state may have been saved.
        removeWrappedFragment(true);
		mIsPaused = true;
        super.onPause();
	}

    /**
     * Requires menuIcon and mPlace to be set first, which populateActionBarMenuItems does before
     * calling this. Locate and Clear Routing are always listed. Filters is added only under the
     * same four conditions that elsewhere decide whether a standalone filter icon is shown.
     */
    public void initFilterMenu() {
        this.filterMenu = new ListPopupWindow(activity);

        filterMenu.setAnchorView(this.menuIcon);
        filterMenu.setWidth(300);

        filterMenuOptions = new ArrayList<>();
        locateLabel = SyncEngine.localizeString(activity, "MapMenuLocate", "Locate");
        filterMenuOptions.add(locateLabel);

        clearLabel = SyncEngine.localizeString(activity, "MapMenuClearRouting", "Clear Routing");
        filterMenuOptions.add(clearLabel);

        filterLabel = SyncEngine.localizeString(activity, "MapMenuFilters", "Filters");


        if (SyncEngine.isFeatureEnabled(activity, "mapFilters", true)
                && PlacesListFragment.getExhibitMapsCount(activity) == 1
                && PlacesFilterSelectionFragment.hasCategories(activity)
                && (mPlace.contentType == null || mPlace.contentType.equals("exhibits"))) {
            this.filterMenuOptions.add(filterLabel);
        }

        filterMenuAdapter = new MenuOptionsAdapter(this.filterMenuOptions);
        filterMenu.setAdapter(filterMenuAdapter);

        filterMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Options are matched by their localized label, so the three labels stored in
                // fields must stay distinct. Clear runs only when the child map has a route or an
                // initial or destination booth.
                String option = AcceleratedMapWrapperFragment.this.filterMenuOptions.get(position);
                if (option.equals(locateLabel))
                    openLocate();
                else if (option.equals(clearLabel) && mCurrentFragment != null && (mCurrentFragment.hasRoute() ||
                                mCurrentFragment.mInitialBoothWrapper != null ||
                                mCurrentFragment.mDestinationBoothWrapper != null) )
                    clear();
                else if(option.equals(filterLabel))
                    openFilter();

                filterMenu.dismiss();
            }
        });
    }

    /**
     * Loads the Place whose serverId equals the "id" argument and fills defaults. A scale of null,
     * 0 or -2.5 becomes 1.0, and a missing equatorial correction becomes -1.0.
     */
    public void loadPlace(final Bundle b) {
    	if (b.containsKey("id")) {
            try {
		mPlace = CoreAppsDatabase.getInstance(getActivity()).<Place>load(Place.class,
			"serverId = ?", new String[] {b.getString("id")});
            }
            catch(Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            if (mPlace.backgroundImageScale == null || mPlace.backgroundImageScale <= 0) mPlace.backgroundImageScale = 1.0;
            if (mPlace.equatorialCorrection == null) mPlace.equatorialCorrection = -1.0;

			if (mPlace.backgroundImage != null) {
				// Replaces the background image URL with a local cached path on a background
				// thread; the child map may read the field before this assignment finishes.
				AsyncTask<Void, Integer, Object> task = new AsyncTask<Void, Integer, Object>() {
					@Override
					protected Object doInBackground(Void... voids) {
						mPlace.backgroundImage = ImageCaching.localPathForURL(getActivity(), mPlace.backgroundImage, true);
						return null;
					}
				};
				task.execute();
			}
        }

    	// Picks one help topic for dynamic maps. Coming from the quick list takes priority, then a
    	// map with routing connections, then the general map topic.
    	if ("dynamic".equalsIgnoreCase(mPlace.type)) {
            if( b!=null && b.getBoolean("fromHitList", false) )
                helpManager.trigger("ch_tmpl_quicklist_map");
            else if( mapHasRouting() )
                helpManager.trigger("ch_tmpl_map_routing");
            else
                helpManager.trigger("ch_tmpl_maps");
    	}

    	String initialBoothServerId = null;
    	SharedPreferences prefs = ShellUtils.getSharedPreferences(getActivity(), "Prefs", Context.MODE_PRIVATE);

    	// Initial booth lookup order is initialBoothId, then a non-null initialBoothServerId, then
    	// the selectedBooth preference. For example, if the arguments hold neither key but the
    	// preference holds a booth saved by the search button, that booth is used and the child is
    	// asked to focus on it.
    	if (b.containsKey("initialBoothId"))
	    	initialBoothServerId = b.getString("initialBoothId");
        else if (b.containsKey("initialBoothServerId") && b.getString("initialBoothServerId") != null)
            initialBoothServerId = b.getString("initialBoothServerId");
        else if (prefs.contains("selectedBooth"))
	    	initialBoothServerId = prefs.getString("selectedBooth", null);

	    if (initialBoothServerId != null)
	    	mHasInitialBooth = true;
    }

    /**
     * The icon shows the selected state when the FM_Filters preferences contain FMPrimaryCategory.
     * The theme override tag records that state, and the bar is invalidated so the new drawable is
     * shown.
     */
    private void updateFilterIcon() {
        if(this.filter != null) {

            Drawable icon;
            if( ShellUtils.getSharedPreferences(activity, "FM_Filters", Context.MODE_PRIVATE).getString("FMPrimaryCategory", null) == null) {
                icon = Theming.getActionBarFilterUnSelectedDrawable(activity);
                filter.setTag(R.id.theme_override_key, false);
            } else {
                icon = Theming.getActionBarFilterSelectedDrawable(activity);
                filter.setTag(R.id.theme_override_key, true);
            }

            this.filter.setImageDrawable(icon);
            defaultBar.invalidateMenu();
        }
    }
    @Override
    protected void populateActionBarMenuItems(List<View> items) {
        if (mPlace != null && (
				mPlace.type == null || mPlace.type.equals("dynamic")
		)) {
			if (SyncEngine.isFeatureEnabled(activity, "showLocateScreen", true)) {
                this.menuIcon = new ImageView(activity);
                menuIcon.setClickable(true);
				Drawable menuDrawable = Theming.getActionBarDrawable(activity, R.drawable.menu_icon);
				menuIcon.setImageDrawable(menuDrawable);
                menuIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (filterMenu != null) {
                            filterMenu.show();
                        }
                    }
                });
				items.add(menuIcon);
                initFilterMenu();
			} else {
                if (SyncEngine.isFeatureEnabled(activity, "mapFilters", true)
                        && PlacesListFragment.getExhibitMapsCount(activity) == 1
                        && PlacesFilterSelectionFragment.hasCategories(activity)
                        && (mPlace.contentType == null || mPlace.contentType.equals("exhibits"))) {

                    filter = new ImageView(activity);
                    this.filter.setClickable(true);
                    updateFilterIcon();

                    filter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openFilter();
                        }
                    });
                    items.add(filter);

                } else if (SyncEngine.isFeatureEnabled(activity, "mapRouting", false)) {
					ImageView searchIcon = new ImageView(activity);

					searchIcon.setClickable(true);
					searchIcon.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.search_ab));

					searchIcon.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Fragment frag = new ExhibitorSearchFragment();
							// This is the fragment's own argument bundle, so the routing flag and
							// comingFromPlace written below also stay in mSavedArgs for later
							// child builds.
							Bundle b = getArguments();
							if (mCurrentFragment == null)
								return;

							// Routing mode is requested when a start booth exists and the user
							// picked a booth or has a current map location; the start booth is
							// then saved as selectedBooth so that loadPlace can restore it. An
							// interactive end location alone also turns routing on.
							if (mCurrentFragment.mInitialBoothWrapper != null &&
								(mCurrentFragment.mAnyBoothSelected || mCurrentFragment.mCurrentMapLocation != null)) {
								SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
								prefs.edit().putString("selectedBooth", mCurrentFragment.mInitialBoothWrapper.serverId).commit();
								b.putBoolean("routing", true);
							}
							else if(mCurrentFragment.mInteractiveEndLocation != null) {
								b.putBoolean("routing", true);
							}

							System.gc();
							b.putString("comingFromPlace", mCurrentFragment.mPlace.serverId);

							frag.setArguments(b);

							if (activity != null && activity instanceof FragmentLauncher)
								((PanesActivity) activity).addFragment(AcceleratedMapWrapperFragment.this, frag);
						}
					});

					items.add(searchIcon);
				}
			}
		}
    }

	public void setHidden(boolean hidden) {
		mIsHidden = hidden;
	}

	/**
	 * The child is built 1000 ms after the call and skipped if the fragment paused in between.
	 * Because removeWrappedFragment(false) always clears mCurrentFragment, every run builds a
	 * fresh child and gives it the stored camera, note-move id, route and initial-booth focus. A
	 * pending location selection is applied 500 ms later, when the child exists.
	 */
	private void createWrappedFragment() {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	try {
			        if (mIsPaused) {
					return;
				}

				removeWrappedFragment(false);

				if (mCurrentFragment  == null) {
					FragmentManager fragMan = getChildFragmentManager();
					FragmentTransaction fragTrans = fragMan.beginTransaction();
					mCurrentFragment = new AcceleratedMapFragment();
					mCurrentFragment.setArguments(mSavedArgs);
					if (mRestartX != null && mRestartY != null && mRestartCamSize != null)
						mCurrentFragment.setCameraRestart(mRestartX, mRestartY, mRestartCamSize);
					if (mMoveNoteId != null) {
						mCurrentFragment.setMoveNoteId(mMoveNoteId);
						mMoveNoteId = null;
                        Toast.makeText(getActivity(), SyncEngine.localizeString(getActivity(), "Move Note Explaination", "Tap a new location to move the note.", CAPTION_CONTEXT), Toast.LENGTH_LONG).show();
					}
					mCurrentFragment.setSavedRoute(mSavedRoute);
					if (mHasInitialBooth) {
						// Focus on the initial booth unless the arguments explicitly set
						// focusOnInitialBooth to false; the flag is cleared either way.
						if (mSavedArgs.getBoolean("focusOnInitialBooth", true))
							mCurrentFragment.setFocusOnInitialBooth();
						mHasInitialBooth = false;
					}

					// The child is added under its own fragment id so that removeWrappedFragment
					// can find it again by that tag.
					fragTrans.add(R.id.map_content, mCurrentFragment, mCurrentFragment.getFragmentId());
					fragTrans.commit();
				}

                handler.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        if (locationSelected != null) {
                            handleLocationSelected(locationSelected);
                            locationSelected = null;
                        }
                    }
                }, 500);

            }
            catch(Exception e) { e.printStackTrace(); FMApplication.handleSilentException(e); }
		    }
		}, 1000);
	}

	/**
	 * With checkPause false the child is always removed. With true it is removed only while the
	 * child is not paused. The reference is cleared only when the child is actually removed.
	 */
	private void removeWrappedFragment(boolean checkPause) {
		if (mCurrentFragment != null) {
			if (!checkPause || (checkPause && !mCurrentFragment.isPaused())) {
				FragmentManager fragMan = getChildFragmentManager();
				Fragment child = fragMan.findFragmentByTag(mCurrentFragment.getFragmentId());
				FragmentTransaction fragTrans = fragMan.beginTransaction();
				fragTrans.remove(child);
				fragTrans.commitAllowingStateLoss();
				mCurrentFragment = null;
			}
		}
	}

	protected boolean mapHasRouting() {
		// routing needs at least one route connection on this map
		return SyncEngine.isFeatureEnabled(activity, "mapRouting", false) &&
			FMDatabase.queryHasResults(activity, "SELECT rowid FROM routeConnections WHERE startPlaceId = ? OR endPlaceId = ? LIMIT 1",
				new String[] { mPlace.serverId, mPlace.serverId });
	}

	public void setSavedArgs(Bundle savedArgs) {
		mSavedArgs = savedArgs;
	}
	
	public void setSavedRoute(MapRoute route) {
		mSavedRoute = route;
	}

	/**
	 * Stored until the next child build, where all three are passed together as the camera restart
	 * position.
	 */
	public void setCameraDetails(float x, float y, float camSize) {
		mRestartX = x;
		mRestartY = y;
		mRestartCamSize = camSize;
	}

	public void setMoveNoteId(Long moveNoteId) {
		mMoveNoteId = moveNoteId;
	}

    /**
     * Starts the locate screen with the current endpoints. The start is the initial booth, or
     * failing that the route's start booth. The end is the destination booth, or failing that the
     * route's end booth. Keys are left out when nothing applies.
     */
    protected void openLocate() {

        Fragment frag = new LocateFragment();
        Bundle b = new Bundle();
        b.putBoolean("map", true);

        if (mCurrentFragment != null && mCurrentFragment.mInitialBoothWrapper != null) {
            b.putString("startLocation", mCurrentFragment.mInitialBoothWrapper.serverId);
        } else if (mCurrentFragment != null && mCurrentFragment.mRoute != null && mCurrentFragment.mRoute.startBoothWrapper != null) {
            b.putString("startLocation", mCurrentFragment.mRoute.startBoothWrapper.serverId);
        }

        if (mCurrentFragment != null && mCurrentFragment.mDestinationBoothWrapper != null) {
            b.putString("endLocation", mCurrentFragment.mDestinationBoothWrapper.serverId);
        } else if (mCurrentFragment != null && mCurrentFragment.mRoute != null && mCurrentFragment.mRoute.endBoothWrapper != null) {
            b.putString("endLocation", mCurrentFragment.mRoute.endBoothWrapper.serverId);
        }

        frag.setArguments(b);

        if (activity != null && activity instanceof FragmentLauncher)
            ((PanesActivity) activity).addFragment(this, frag);
    }

    /**
     * The filter screen receives the "Maps" context so that it can tell which screen opened it.
     */
    protected void openFilter() {

        Fragment fragment = new PlacesFilterSelectionFragment();
        Bundle args = new Bundle();
        args.putString("context", CAPTION_CONTEXT);
        fragment.setArguments(args);

        if (activity != null && activity instanceof FragmentLauncher)
            ((PanesActivity) activity).addFragment(this, fragment);
    }

    /**
     * Clears every FM_Filters entry, so the filter icon shows as unselected on its next update. It
     * also drops selectedBooth so that a later loadPlace will not restore the old start booth, and
     * then clears the child's routes and location.
     */
    protected void clear() {
        UserDatabase.logAction(activity, "MapClearRouting");

        FlexibleActionBarActivity activity = this.activity;
        ShellUtils.getSharedPreferences(activity, "FM_Filters", Context.MODE_PRIVATE).edit().clear().apply();

        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove("selectedBooth");
        prefsEditor.apply();

        if(mCurrentFragment != null) {
            mCurrentFragment.clearRoutesAndLocation();
        }
    }

    /**
     * Needs a non-null child map; the receiver and the delayed call in createWrappedFragment only
     * call it when one exists. Having both startId and endId sets a full route. A single id sets
     * that endpoint on the given place and focuses the map on it.
     */
    protected void handleLocationSelected(Bundle data) {
        if (data == null || data.isEmpty()) {
			return;
		}

		if (data.containsKey("startId") && data.containsKey("endId")) {
			mCurrentFragment.setRoute(data.getString("startId"), data.getString("endId"));
		} else if (data.containsKey("startId")) {
			mCurrentFragment.setStartBooth(data.getString("startId"), data.getString("placeId"));
			mCurrentFragment.setFocusOnInitialBooth();
		} else if (data.containsKey("endId")) {
			mCurrentFragment.setEndBooth(data.getString("endId"), data.getString("placeId"));
			mCurrentFragment.setFocusOnDestinationBooth();
		}
	}

    /**
     * Displays the popup's option labels in the menu_option_row layout and reuses row views
     * through a holder stored in the view tag. The item id is simply the position.
     */
    private class MenuOptionsAdapter extends BaseAdapter {
        Context ctx = activity;
        List<String> options;

        public MenuOptionsAdapter(List<String> options) {
            this.options = options;
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int i) {
            return options.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final ListViewHolder holder;

            if (view == null) {
                holder = new ListViewHolder();
                LayoutInflater inflater = LayoutInflater.from(ctx);
                view = inflater.inflate(R.layout.menu_option_row, null);

                holder.listTitle = (TextView) view.findViewById(androidx.work.R.id.title);

            } else {
                holder = (ListViewHolder) view.getTag();
            }

            final String option = options.get(i);

            holder.listTitle.setText(option);
            // Each row also handles its own taps with the same rules as the popup's item listener,
            // then dismisses the popup.
            holder.listTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (option.equals(locateLabel)) {
                        openLocate();
                    } else if (option.equals(clearLabel) && mCurrentFragment != null && (mCurrentFragment.hasRoute() ||
                            mCurrentFragment.mInitialBoothWrapper != null ||
                            mCurrentFragment.mDestinationBoothWrapper != null)) {
                        clear();
                    } else if (option.equals(filterLabel)) {
                        openFilter();
                    }

                    filterMenu.dismiss();
                }
            });

            // The Clear Routing row looks disabled while there is no child map or it has no route
            // and no initial or destination booth, the same test that allows clear() to run.
            if (option.equals(clearLabel)) {
                Theming.toggleDisabled(holder.listTitle,  mCurrentFragment == null || !(
                        mCurrentFragment.hasRoute() ||
                        mCurrentFragment.mInitialBoothWrapper != null ||
                        mCurrentFragment != null && mCurrentFragment.mDestinationBoothWrapper != null));
            } else {
                Theming.toggleDisabled(holder.listTitle,  false);
            }

            holder.data = locateLabel;

            view.setTag(holder);
            return view;
        }
    }


}
