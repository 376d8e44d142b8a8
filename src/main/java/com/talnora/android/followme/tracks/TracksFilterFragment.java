/*
 * Shows the track types a user can filter sessions by, with a first row for browsing by day, and
 * moves on either to a deeper track list or straight to the events list. onActivityCreated gets
 * the ViewModel, builds the view in initView and then binds data in initData. That order matters
 * because the observers in initData use listView and loadingConfig, which initView sets. The
 * filter state (session type, parent track and the map of tracks already chosen) lives in
 * TracksFilterViewModel, and each navigation step passes it on in the arguments of the next
 * fragment.
 */
package com.talnora.android.followme.tracks;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.events.EventsListFragment;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TracksFilterFragment extends TimedFragment {

    /**
     * Localisation context for captions, and also the caption used as the title when no session
     * type is set.
     */
    public static final String CAPTION_CONTEXT = "Events";

    public static final String TAG = "TracksFilterFragment";
    /**
     * Track type name that marks the top-level track; it is also the fallback for a parent track's
     * type when the repository returns none.
     */
    public static final String NULL_TRACK_TYPE = "track";

    /**
     * First visible row, stored when the fragment pauses.
     */
    int scrollPosition = 0;

    JSONObject rowMetrics;
    JSONObject menuMetrics;
    Map<String, ThemeVariable> variables;
    ImageLoadingConfig loadingConfig;

    ListView listView;

    /**
     * Obtained from a ViewModelProvider scoped to this fragment, so it is kept across
     * configuration changes while initData binds the repository again.
     */
    TracksFilterViewModel model;
    TrackRepository repo;


    public TracksFilterFragment() {
        this.fragmentTag = TAG;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.tracks);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // NewInstanceFactory uses the no-argument constructor, so the model starts empty and is
        // filled later by init or update in initData.
        ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();
        model = new ViewModelProvider(this, factory).get(TracksFilterViewModel.class);

        initView(savedInstanceState);
        initData(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // listView is set in initView, so this relies on onActivityCreated having run first.
        scrollPosition = listView.getFirstVisiblePosition();
    }


    private void initView(Bundle savedInstanceState) {

        listView = parentView.findViewById(android.R.id.list);

        variables = SyncEngine.getThemeVariables(activity);

        menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
        // optJSONObject gives null when the menu metrics have no row object, and that value is
        // passed as is to setMenuRowSeparator.
        rowMetrics = menuMetrics.optJSONObject("row");

        /*
         * Init image loading for menu icons
         */
        loadingConfig = new ImageLoadingConfig(ImageLoader.getInstance(), ListUtils.getListDisplayImageOptions());
        // Registers the disclosure arrow image under the key that both list adapters pass to
        // displayImage.
        loadingConfig.putPath("disclosure",
                SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure"));


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the Browse by Day row that the adapter adds, so it maps to null. Other
                // rows are shifted down by one because the adapter's getItem indexes the track
                // list directly; for example, tapping row 3 selects trackTypes entry 2.
                TrackType trackType = (position > 0) ? (TrackType) parent.getItemAtPosition(position - 1) : null;
                selectTrack(trackType);
            }
        });

        ListUtils.setMenuRowSeparator(activity, listView, rowMetrics);

        // This screen shows only the list, so the header, day browsing, background and menu views
        // of the shared tracks layout are hidden.
        parentView.findViewById(R.id.list_header_title).setVisibility(View.GONE);
        parentView.findViewById(R.id.browseByDay).setVisibility(View.GONE);
        parentView.findViewById(R.id.background).setVisibility(View.GONE);
        parentView.findViewById(R.id.menuLayout).setVisibility(View.GONE);

        helpManager.trigger("ch_tmpl_sessions_menu");
    }


    private void initData(final Bundle savedInstanceState) {

        repo = new TrackRepository(activity.getApplicationContext());

        String trackType;
        String parentTrack;
        String sessionType;
        HashMap<String, String> selectedTracks = null;

        // Filter values are read from the arguments on a fresh start, and also after a restore
        // when the model holds no selections.
        if (savedInstanceState == null || model.selectedTracks == null) {
            // get data from arguments or activity parent, if fragment starts with activity
            Bundle bundle = this.getArguments();

            // Only a bundle that is non-null and empty falls back to the parent activity's intent
            // extras; null arguments leave every filter null.
            if (bundle != null && bundle.isEmpty()) {
                Activity parent = activity.getParent();
                if (parent != null)
                    bundle = parent.getIntent().getExtras();
            }

            if (bundle != null) {
                trackType = bundle.getString("trackType");
                parentTrack = bundle.getString("parentTrack");
                sessionType = bundle.getString("type");
                selectedTracks = (HashMap<String, String>) bundle.getSerializable("selectedTracks");
            } else {
                trackType = null;
                parentTrack = null;
                sessionType = null;
            }

            // A missing map becomes an empty one, so later code can copy and query it without null
            // checks.
            if (selectedTracks == null)
                selectedTracks = new HashMap<>();

            model.init(repo, trackType, parentTrack, sessionType, selectedTracks);

        } else {
            // After a restore the retained model already holds its filter state (a new model is
            // initialised above). Only the repository is bound again, to the new context.
            model.update(repo);
        }

        // Registered before getTrackTypes, so the loading LiveData already exists when the first
        // load sets it to true.
        model.getLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loading) {
                if (loading)
                    showProgressDialog();
                else
                    dismissProgressDialog();
            }
        });

        // getTrackTypes starts a load only on its first call for this model; after recreation the
        // new observer receives the last list again without a new query.
        model.getTrackTypes().observe(getViewLifecycleOwner(), new Observer<List<TrackType>>() {
            @Override
            public void onChanged(List<TrackType> trackTypes) {

                setTitle();

                // creates adapter
                listView.setAdapter(new TracksFilterListAdapter(activity, loadingConfig, trackTypes));

                // An empty result skips this screen and opens the events list with the current
                // selections and no track type.
                if (trackTypes.size() == 0) {
                    // move to sessions list if there are no tracks
                    openEventsList(null, model.selectedTracks);
                }
            }
        });
    }


    /**
     * With a session type, the caption key is the key in the show record's session_types whose
     * value equals it, or the session type itself when none matches; without a session type it is
     * CAPTION_CONTEXT. For example, with session_types {"wk":"workshop"} and sessionType
     * "workshop" the key is "wk". The key is then passed to localizeString as its own default
     * text.
     */
    private void setTitle() {
        String captionKey;
        String title;

        if (model.sessionType != null) {
            captionKey = model.sessionType;

            // use the session type key as caption if one maps to the current session type
            JSONObject sessionTypes = SyncEngine.getShowRecord(activity).optJSONObject("session_types");
            if (sessionTypes == null)
                sessionTypes = new JSONObject();

            for (Iterator<String> iterator = sessionTypes.keys(); iterator.hasNext(); ) {
                String key = iterator.next();

                if (sessionTypes.optString(key).equals(model.sessionType)) {
                    captionKey = key;
                    break;
                }
            }

        } else {
            captionKey = CAPTION_CONTEXT;
        }

        title = captionKey;

        title = SyncEngine.localizeString(activity, captionKey, title, CAPTION_CONTEXT);

        setActionBarTitle(title);
    }


    /**
     * A null track type stands for the Browse by Day row. Otherwise the number of subtracks under
     * the chosen type decides the next screen: none opens the events list filtered by that type;
     * exactly one is either drilled into, when it has more than one subtrack of its own, or added
     * to the selections before the events list opens; more than one opens a TracksListFragment.
     */
    private void selectTrack(TrackType trackType) {
        String trackTypeName;

        if (trackType == null) {
            trackTypeName = null;
            UserDatabase.logAction(activity, "Session Browse By", "Day");

            openEventsList(null, model.selectedTracks);

        } else {
            trackTypeName = trackType.trackType;

            String actionName;

            // The top level track is not called a 'type', or a 'subtype'.
            if (NULL_TRACK_TYPE.equals(trackTypeName) || "track".equals(trackTypeName)) {
                actionName = model.parentTrack != null ? "Subtrack" : "Track";
                UserDatabase.logAction(activity, "Session Browse By", actionName);
            } else {
                actionName = model.parentTrack != null ? "Subtype" : "Type";
                UserDatabase.logAction(activity, "Session Browse By", actionName, trackTypeName);
            }


            // makes a copy of selected filters and add new
            HashMap<String, String> newSelectedTracks = new HashMap<>(model.selectedTracks);

            List<String> subtracks = repo.getSubtracks(trackTypeName, model.sessionType, model.parentTrack, model.selectedTracks);
            String singleSubtrack = subtracks.size() == 1 ? subtracks.get(0) : null;

            if (subtracks.size() == 0) {
                openEventsList(trackTypeName, model.selectedTracks);
            } else if (singleSubtrack != null) {
                // Looks one level below the single subtrack, and shows another list only when that
                // level offers a real choice; a chain with just one option is skipped.
                if (repo.getSubtracks(trackTypeName, model.sessionType, singleSubtrack, model.selectedTracks).size() > 1) {
                    Bundle bundle = new Bundle();
                    bundle.putString("type", model.sessionType);
                    bundle.putString("trackType", trackTypeName);
                    bundle.putSerializable("selectedTracks", newSelectedTracks);
                    bundle.putString("parentTrack", singleSubtrack);

                    Fragment nextFragment = new TracksListFragment();
                    nextFragment.setArguments(bundle);
                    addFragment(nextFragment);
                } else {
                    // With no further choice, the single subtrack becomes the selection for this
                    // type; for example, type "room" with only subtrack "A" adds {"room":"A"}.
                    newSelectedTracks.put(trackTypeName, singleSubtrack);

                    openEventsList(null, newSelectedTracks);
                }
            } else {
                // The type of the current parent track, or NULL_TRACK_TYPE when there is no parent
                // or the repository returns null.
                String nullTrackTypeName = model.parentTrack != null ? repo.getParentTrackType(model.parentTrack) : null;
                if (nullTrackTypeName == null) {
                    nullTrackTypeName = NULL_TRACK_TYPE;
                }

                Bundle bundle = new Bundle();
                bundle.putString("type", model.sessionType);
                bundle.putString("trackType", trackTypeName);
                bundle.putSerializable("selectedTracks", newSelectedTracks);
                // The parent track is carried over only when the chosen type is the top-level
                // track at the root, or is the same type as the parent track; any other type
                // starts its list without a parent.
                if ((trackTypeName.equals(NULL_TRACK_TYPE) && model.parentTrack == null)
                        || trackTypeName.equals(nullTrackTypeName)) {
                    bundle.putString("parentTrack", model.parentTrack);
                }

                Fragment nextFragment = new TracksListFragment();
                nextFragment.setArguments(bundle);
                addFragment(nextFragment);
            }
        }
    }

    /**
     * Adds only the values that are set, so the events list finds missing keys rather than null or
     * empty entries. selectedTracks must be a HashMap for the cast; the maps passed here are built
     * in initData or selectTrack as HashMaps.
     */
    private void openEventsList(String trackType, Map<String, String> selectedTracks) {
        Bundle bundle = new Bundle();

        if (model.sessionType != null)
            bundle.putString("type", model.sessionType);
        if (selectedTracks != null && selectedTracks.size() > 0)
            bundle.putSerializable("selectedTracks", (HashMap) selectedTracks);
        if (trackType != null)
            bundle.putString("trackType", trackType);

        Fragment nextFragment = new EventsListFragment();
        nextFragment.setArguments(bundle);
        addFragment(nextFragment);
    }
}
