/*
 * Shows one level of a track drill-down as a list and routes each pick to the next screen. The
 * fragment arguments set up a retained TracksViewModel, and its loading flag and track list are
 * observed to drive a progress dialog and the adapter. A click adds the chosen track to a copy of
 * the selection map, then opens the events list, another TracksListFragment, or
 * TracksFilterFragment. The layout must be inflated before onActivityCreated, which needs initView
 * before initData.
 */
package com.talnora.android.followme.tracks;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.events.EventsListFragment;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TracksListFragment extends TimedFragment implements View.OnClickListener {
    public static final String TAG = "TracksListFragment";
    public static final String CAPTION_CONTEXT = "Events";
    /**
     * Key under which a pick is stored when no trackType is set; the title logic and selectTrack
     * also treat it as the plain, unlayered track type.
     */
    public static final String NULL_TRACK_TYPE = "track";

    /**
     * First visible row saved in onPause and reapplied once when the next list arrives, then reset
     * to 0 so later reloads start at the top; a saved row of 0 needs no restore.
     */
    int scrollPosition = 0;

    ListView listView;
    TextView browseBy;
    TextView browseByDay;
    JSONObject rowMetrics;
    Map<String, ThemeVariable> variables;
    ImageLoadingConfig loadingConfig;
    JSONObject menuMetrics;
    TracksViewModel model;
    TrackRepository repo;

    public TracksListFragment() {
        super();
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.tracks);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // NewInstanceFactory builds the model through its no-argument constructor, so its data
        // comes from init or update in initData; scoping to this fragment keeps it across
        // configuration changes.
        ViewModelProvider.Factory vmFactory = new ViewModelProvider.NewInstanceFactory();
        model = new ViewModelProvider(this, vmFactory).get(TracksViewModel.class);
        // initView runs first because the observers set up in initData use listView and
        // loadingConfig.
        initView(savedInstanceState);
        initData(savedInstanceState);
    }

    @Override public void onPause() {
        super.onPause();
        // listView is only set by initView, so this relies on onActivityCreated having run.
        scrollPosition = listView.getFirstVisiblePosition();
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the "Browse by Day" header is registered with this listener; it passes the current
        // selection unchanged, without any new pick.
        UserDatabase.logAction(activity, "Session Browse By", "Day");
        Fragment fragment = new EventsListFragment();
        Bundle args = new Bundle();
        if (model.sessionType != null) {
            args.putString("type", model.sessionType);
        }
        if (model.trackType != null) {
            args.putString("trackType", model.trackType);
        }
        // The cast holds because initData always stores a HashMap in the model, either from the
        // arguments or a new empty one.
        args.putSerializable("selectedTracks", (HashMap<String, String>) model.selectedTracks);
        fragment.setArguments(args);
        addFragment(fragment);
    }

    private void initView(Bundle savedInstance) {
        listView = (ListView) parentView.findViewById(android.R.id.list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Items come from TracksListAdapter, which is built from a List<TrackData>.
                TrackData track = (TrackData) parent.getItemAtPosition(position);
                UserDatabase.logAction(activity, "Track Click", track.serverId);
                selectTrack(track);
            }
        });

        browseBy = (TextView) parentView.findViewById(R.id.list_header_title);
        browseByDay = (TextView) parentView.findViewById(R.id.list_complex_title);
        browseByDay.setOnClickListener(this);

        variables = SyncEngine.getThemeVariables(activity);

        menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
        // optJSONObject gives null when the menu metrics have no "row" entry, and that null is
        // passed on to setMenuRowSeparator.
        rowMetrics = menuMetrics.optJSONObject("row");

        loadingConfig = new ImageLoadingConfig(
                ImageLoader.getInstance(), ListUtils.getListDisplayImageOptions());
        loadingConfig.putPath("disclosure", SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure"));

        Bundle args = getArguments();
        // Bundle.getBoolean returns false when the key is absent, and the fragment must have
        // arguments or this line throws.
        Boolean singleTrack = args.getBoolean("singleTrack");
        // A parentTrack argument marks a sub-track level, which changes the header wording.
        if (args.getString("parentTrack") != null) {
            browseBy.setText(SyncEngine.localizeString(activity,
                                                       "Browse by %%Sub-Track%%",
                                                       "Browse by %%Sub-Track%%",
                                                       CAPTION_CONTEXT));
        } else {
            browseBy.setText(SyncEngine.localizeString(activity,
                                                       "Browse by %%Track%%",
                                                       "Browse by %%Track%%",
                                                       CAPTION_CONTEXT));
        }

        ImageView background = (ImageView) parentView.findViewById(R.id.background);
        if (background != null) {
            background.setBackgroundColor(Color.WHITE);
        }

        browseByDay.setText(SyncEngine.localizeString(activity,
                                                      "Browse by Day",
                                                      "Browse by Day",
                                                      CAPTION_CONTEXT));

        LinearLayout menuLayout = (LinearLayout) parentView.findViewById(R.id.menuLayout);
        // Outside single-track mode the header, the "Browse by Day" link, the background and the
        // menu are all hidden.
        if (!singleTrack) {
            browseByDay.setVisibility(View.GONE);
            browseBy.setVisibility(View.GONE);
            parentView.findViewById(R.id.background).setVisibility(View.GONE);
            menuLayout.setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams params;
            // Reuses the layout params from the XML when present, otherwise starts from full width
            // and wrapped height.
            if (menuLayout.getLayoutParams() != null) {
                params = (LinearLayout.LayoutParams) menuLayout.getLayoutParams();
            } else {
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            ListUtils.applyMenuLayout(activity, menuLayout, params);
        }
        ListUtils.setMenuRowSeparator(activity, listView, rowMetrics);

        helpManager.trigger("ch_tmpl_sessions_menu");
    }

    private void initData(Bundle savedInstance) {
        // A new repository is built on each creation from the application context, and the model
        // gets it through init or update.
        repo = new TrackRepository(activity.getApplicationContext());
        // Arguments are read on first creation and whenever the ViewModel is new; after a restore
        // a retained ViewModel still holds them, and only the repository is made new.
        if (savedInstance == null || model.selectedTracks == null) {
            Bundle args = getArguments();
            String trackType = args.getString("trackType");
            String parentTrack = args.getString("parentTrack");
            String sessionType = args.getString("type");
            Boolean singleTrack = args.getBoolean("singleTrack");
            // Without a passed selection the level starts from an empty map, so nothing is
            // filtered yet.
            HashMap<String, String> selected = args.containsKey("selectedTracks")
                    ? (HashMap<String, String>) args.getSerializable("selectedTracks")
                    : new HashMap<>();

            model.init(repo, trackType, parentTrack, sessionType, singleTrack, selected);
        } else {
            model.update(repo);
        }

        // A single-track screen with exactly one pick stored under the plain key shows that
        // track's title; a real track type such as "room" shows its translated name; anything else
        // shows "Tracks".
        if (model.singleTrack && model.selectedTracks.size() == 1 && model.selectedTracks.get(NULL_TRACK_TYPE) != null) {
            setActionBarTitle(repo.getTrackTitle(model.selectedTracks.get(NULL_TRACK_TYPE), ""));

        } else if (model.trackType != null && !model.trackType.equals(NULL_TRACK_TYPE)) {
            setActionBarTitle(SyncEngine.localizeString(activity,
                                                        Translation.getTrackTypeTranslation(activity, model.trackType),
                                                        Translation.getTrackTypeTranslation(activity, model.trackType),
                                                        CAPTION_CONTEXT));
        } else {
            setActionBarTitle(SyncEngine.localizeString(
                    activity, "Tracks", "Tracks", CAPTION_CONTEXT));
        }

        // Bound to the view lifecycle, so updates stop when the view is destroyed while the model
        // lives on.
        model.getLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isLoading) {
                if (isLoading) {
                    showProgressDialog();
                } else {
                    dismissProgressDialog();
                }
            }
        });
        // getTracks starts a load only on its first call, so a retained model hands back its last
        // list instead of reloading.
        model.getTracks().observe(getViewLifecycleOwner(), new Observer<List<TrackData>>() {
            @Override
            public void onChanged(List<TrackData> tracks) {
                listView.setAdapter(new TracksListAdapter(activity, loadingConfig, tracks));
                if (scrollPosition > 0) {
                    listView.setSelectionFromTop(scrollPosition, 0);
                    scrollPosition = 0;
                }
                // An empty result skips this level and opens the events list straight away. This
                // uses the "type" key, as other paths do.
                if (tracks.size() == 0 && activity != null) {
                    Fragment fragment = new EventsListFragment();
                    Bundle args = new Bundle();
                    args.putString("type", model.sessionType);
                    args.putSerializable("selectedTracks",
                            (HashMap<String, String>) model.selectedTracks);
                    fragment.setArguments(args);
                    addFragment(fragment);
                }
            }
        });
    }

    private void selectTrack(TrackData track) {
        // The pick goes into a copy so this level's model keeps its own selection if the user
        // comes back.
        HashMap<String, String> selected = new HashMap<>(model.selectedTracks);
        // With a null trackType the selection is stored under the plain track key.
        selected.put(model.trackType != null ? model.trackType : NULL_TRACK_TYPE, track.serverId);

        /**
         * 1. Track with sub-tracks:
         *    - Only the plain track type left and no filtered tracks? open events list
         *    - No unselected track types left? open track list screen
         *    - All remaining tracks share the same events? open events list
         *    - Otherwise open the filter screen (or track list screen in single track mode)
         * 2. Track without sub-tracks:
         *    - Single track? open events list
         *    - Otherwise open the filter screen (or track list screen in single track mode)
         */
        boolean isMenuLayout = false;
        boolean isEventsList = false;
        if (repo.hasSubTracks(track.serverId)) {
            TrackCacher cacher = new TrackCacher(activity, selected, track.serverId, model.sessionType, model.trackType);
            String filterTrackType  = null;

            // When the only type left is the plain one, the events list opens only if no filtered
            // tracks remain; otherwise it falls through to the filter screen.
            if (cacher.unselectedTrackTypes.size() == 1 &&
                    cacher.unselectedTrackTypes.get(0).equals(NULL_TRACK_TYPE)) {
                // just one level
                filterTrackType = cacher.unselectedTrackTypes.get(0);
                List<String> filteredTracks = TrackCacher.getFilteredTracks(activity, filterTrackType, model.sessionType, track.serverId, selected);
                if (filteredTracks.size() < 1) {
                    isEventsList = true;
                }
            } else if (cacher.unselectedTrackTypes.size() == 0) {
                // just one level below here
                isMenuLayout = true;
            } else if (cacher.allRemainingTracksHaveSameEvents(activity)) {
                isEventsList = true;
            }

            if (isEventsList) {
                Fragment fragment = new EventsListFragment();
                Bundle args = new Bundle();
                args.putSerializable("selectedTracks", selected);
                if (model.sessionType != null) {
                    args.putString("type", model.sessionType);
                }
                fragment.setArguments(args);
                addFragment(fragment);
            } else {
                // The picked track becomes the parent, so the next screen lists its sub-tracks; a
                // true menu flag picks TracksListFragment over TracksFilterFragment.
                openFilterScreen(selected, track.serverId, model.singleTrack || isMenuLayout);
            }

        } else if (repo.isSingleTrack(model.trackType, model.parentTrack,
                                      model.sessionType, selected, model.singleTrack)) {
            Fragment fragment = new EventsListFragment();
            Bundle args = new Bundle();
            if (model.sessionType != null) {
                args.putString("type", model.sessionType);
            }
            if (selected.size() > 0) {
                args.putSerializable("selectedTracks", new HashMap<>(selected));
                // A title is only passed when this pick is the whole selection, such as a
                // first-level choice.
                if (selected.size() == 1) {
                    args.putString("title", track.title);
                }
            }
            fragment.setArguments(args);
            addFragment(fragment);
        } else {
            // No parent is passed, so the next screen stays at the same track level with the
            // larger selection.
            openFilterScreen(selected, null, model.singleTrack);
        }
    }

    private void openFilterScreen(HashMap<String, String> selected, String parent, boolean menu) {
        Bundle args = new Bundle();
        args.putSerializable("selectedTracks", selected);
        if (model.sessionType != null) {
            args.putString("type", model.sessionType);
        }
        if (model.trackType != null) {
            args.putString("trackType", model.trackType);
        }
        if (parent != null) {
            args.putString("parentTrack", parent);
        }
        // The flag is only written when true, which matches the false default of getBoolean in the
        // receiving fragment.
        if (model.singleTrack) {
            args.putBoolean("singleTrack", model.singleTrack);
        }
        Fragment fragment;
        // The menu flag picks a plain track list, otherwise the filter screen, both getting the
        // same arguments.
        if (menu) {
            fragment = new TracksListFragment();
        } else {
            fragment = new TracksFilterFragment();
        }
        fragment.setArguments(args);
        addFragment(fragment);
    }
}
