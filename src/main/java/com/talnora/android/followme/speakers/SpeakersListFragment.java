/*
 * Shows speakers, grouped into titled sections, in a searchable list and opens a detail screen
 * when one is tapped. onActivityCreated gets the SpeakerViewModel first, then initView sets up
 * image loading, the search bar and the ListView. After that, initData connects the model to a
 * SpeakerRepository and observes its loading flag, type and speaker list. This order matters
 * because those observers use the list view and image config built in initView. Each speaker list
 * the model publishes is regrouped by setupListAdapter into a SeparatedListAdapter of per-section
 * SpeakersListAdapters.
 */
package com.talnora.android.followme.speakers;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.SeparatedListAdapter;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedSearchableListFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class SpeakersListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "SpeakersListFragment";
    private static final String CAPTION_CONTEXT = "Speakers";
    ListView listView;
    SpeakerViewModel model;
    SpeakerRepository repo;
    ImageLoadingConfig loadingConfig;
    JSONObject listMetrics;
    JSONObject tableMetrics;
    
    public SpeakersListFragment() {
        this.fragmentTag = SpeakersListFragment.TAG;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.setTimedAction(CAPTION_CONTEXT);

        ViewModelProvider.NewInstanceFactory factory = new ViewModelProvider.NewInstanceFactory();
        // NewInstanceFactory with this fragment as owner gives a SpeakerViewModel that outlives
        // configuration changes, which is why initData checks whether a type is already held.
        model = new ViewModelProvider(this, factory).get(SpeakerViewModel.class);
        initView(savedInstanceState);
        initData(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here and restored by setSelectionFromTop in initView when the view is rebuilt.
        scrollPosition = listView.getFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (repo != null) {
            // repo is set only in initData, so the null check covers a fragment destroyed before
            // its data was set up.
            repo.release();
        }
    }

    @Override
    public void cancelSearch() {
        super.cancelSearch();
        // Besides the inherited search reset, this stops any load the model has running.
        model.cancelLoad();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        // The outer adapter is the SeparatedListAdapter, which resolves the list position to the
        // speaker in its section; the detail fragment receives that speaker's server id under
        // "id".
        SortableSpeaker item = (SortableSpeaker) adapter.getAdapter().getItem(position);

        Fragment f = new SpeakerDetailFragment();
        Bundle args = new Bundle();
        args.putString("id", item.speaker.serverId);
        f.setArguments(args);
        this.addFragment(f);
    }

    @Override
    public void filterList() {
        String searchText = etSearchText.getText().toString();
        // Only non-empty queries are logged, but the model is searched either way, so clearing the
        // box also reruns the search.
        if (searchText != null && !searchText.isEmpty()) {
            UserDatabase.logAction(activity, "LocalSearch", searchText, "Products");
        }
        model.search(searchText);
    }

    private void initView(Bundle savedInstanceState) {
        // load list and table metrics
        listMetrics = SyncEngine.getListMetrics(activity, "default");
        // optJSONObject returns null when there is no table block, which skips the margin and
        // colour step below.
        tableMetrics = listMetrics.optJSONObject("table");

        // register image loading tasks
        loadingConfig = new ImageLoadingConfig(ImageLoader.getInstance(), ListUtils.getListDisplayImageOptions());
        // Registers display options built from the nopicture2 drawable under the "speaker" key
        // that SpeakersListAdapter passes to loadImage.
        loadingConfig.addDisplayOptions("speaker", ListUtils.getListDisplayImageOptions(R.drawable.nopicture2, R.drawable.nopicture2));
        loadingConfig.putPath("disclosure", SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure"));
        loadingConfig.putPath("defaultImage", SyncEngine.getThemeResourceUrl(activity, "user-icon-dark"));

		initSearchUI(listMetrics);
        ImageView arrow = (ImageView) searchLayout.findViewById(R.id.arrow);
        loadingConfig.displayImage("disclosure", arrow);
        searchHelp.setVisibility(View.VISIBLE);
        searchHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpManager.forceTrigger("ch_tmpl_search_local");
            }
        });
        
        // set up the content view which is just a list
        listView = (ListView) parentView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setSelectionFromTop(scrollPosition, 0);
        listView.setScrollingCacheEnabled(false);
        listView.setAnimationCacheEnabled(false);
        listView.setFastScrollEnabled(false);
        
	    if (tableMetrics != null) {
	        JSONObject padding = tableMetrics.optJSONObject("padding");
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (padding != null) {
                // optInt gives 0 for a missing side, so only the theme's top and bottom values
                // become margins and left and right stay 0.
                layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
            }
            listView.setLayoutParams(layoutParams);

			listView.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
        }
        helpManager.trigger("ch_tmpl_speakers_list");
    }

    private void initData(Bundle savedInstanceState) {
        repo = new SpeakerRepository(activity.getApplicationContext());
        model.init(repo);

        // Arguments only seed the type while the model holds none; a retained model already holds
        // its state.
        if (model.getType().getValue() == null) {
            // this is initialization for interface w/ args
            Bundle args = getArguments();
            // Without arguments the type is not set here, and setTitle shows the Speakers title
            // for a null type; speakerType wins when both keys are present.
            if (args != null) {
                if (args.containsKey("speakerType")) {
                    model.setType(args.getString("speakerType"));
                } else if (args.containsKey("speakerTypeId")) {
                    model.setTypeId(args.getString("speakerTypeId"));
                }
            }
        }
        initializationComplete();

        // proceed with an initial take
        searchProgress.setVisibility(View.VISIBLE);
        searchCancel.setVisibility(View.VISIBLE);
        searchHelp.setVisibility(View.GONE);

        model.getLoading().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loading) {
                // Progress and cancel controls are shown only while loading, and the help button
                // replaces them once loading ends.
                if (loading) {
                    searchProgress.setVisibility(View.VISIBLE);
                    searchCancel.setVisibility(View.VISIBLE);
                    searchHelp.setVisibility(View.GONE);
                } else {
                    searchProgress.setVisibility(View.GONE);
                    searchCancel.setVisibility(View.GONE);
                    searchHelp.setVisibility(View.VISIBLE);
                }
            }
        });

        // Sets the loading state to true when no speaker load has been started yet, so the
        // observer starts in the loading UI.
        if (model.speakers == null) {
            model.getLoading().setValue(true);
        }

        // set up the remaining observers
        model.getType().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String type) {
                setTitle(type);
            }
        });
        model.getSpeakers().observe(this, new Observer<List<SortableSpeaker>>() {
            @Override
            public void onChanged(List<SortableSpeaker> speakers) {
                // Every new list from the model rebuilds the whole sectioned adapter instead of
                // updating the old one.
                SeparatedListAdapter adapter = setupListAdapter(speakers);
                listView.setAdapter(adapter);
            }
        });
    }

    private SeparatedListAdapter setupListAdapter(List<SortableSpeaker> items) {
        // Clears the inherited section tracking so grouping starts fresh on each rebuild.
        resetPreviousSection();
        SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
        List<SortableSpeaker> speakerChunk = new LinkedList<>();
        if (!items.isEmpty()) {
            boolean displaySpeakerImages = model.getHasImages().getValue();
            for (SortableSpeaker speaker : items) {
                if (speaker.speaker.imageUrl != null) {
                    Uri cachedUri = ImageCaching.localURLForURL(activity, speaker.speaker.imageUrl, false); 
                    if (cachedUri != null) {
                        // image is already cached locally, cache it again
                        ImageCaching.cacheURL(activity, speaker.speaker.imageUrl, null);
                    }
                }

                currentSection = speaker.getSection();
                // When the inherited check reports a section change, the speakers gathered so far
                // become their own SpeakersListAdapter and a fresh chunk begins, which the current
                // speaker then joins. For sections A, A, B, if the check fires only on the change
                // from A to B, this gives adapters of [A, A] and [B].
                if (isListItemInNewSection()) {
                    adapter.addSection(getSectionTitle(), new SpeakersListAdapter(activity, speakerChunk, loadingConfig, displaySpeakerImages));

                    // start building the new section
                    speakerChunk = new LinkedList<SortableSpeaker>();
                }
                previousSection = currentSection;
                speakerChunk.add(speaker);
            }
            // Closes the last chunk, which the loop never adds itself; an empty list skips all of
            // this and returns an adapter with no sections.
            adapter.addSection(getSectionTitle(), new SpeakersListAdapter(activity, speakerChunk, loadingConfig, displaySpeakerImages));
        }
        return adapter;
    }

    private void setTitle(String type) {
        String titleString = SyncEngine.localizeString(activity, "Speakers", "Speakers", CAPTION_CONTEXT);
        // Turns the model type into a plural title: null gives Speakers, author gives Authors, a
        // type ending in s is used as it is, and any other type gets an s added, so Panelist
        // becomes Panelists. Each result is localized in the Speakers context.
        if (type != null && type.equals("author")) {
            titleString = SyncEngine.localizeString(activity, "Authors", "Authors", CAPTION_CONTEXT);
        } else if (type != null) {
            if (type.endsWith("s")) {
                titleString = SyncEngine.localizeString(activity, type, type, CAPTION_CONTEXT);
            } else {
                titleString = SyncEngine.localizeString(activity, type + "s", type + "s", CAPTION_CONTEXT);
            }
        }

        setActionBarTitle(titleString);
        // The same title feeds the search hint, as in "Search Speakers", and the "Searching" text
        // of the cancel banner.
        setSearchBoxHint(SyncEngine.localizeString(activity, "Search", "Search", CAPTION_CONTEXT) + " " + titleString);

        TextView cancelTitle = (TextView) searchLayout.findViewById(R.id.search_layout_title);
        // The title view may be missing from the search layout, in which case only the action bar
        // and the hint change.
        if (cancelTitle != null) {
        	cancelTitle.setText(SyncEngine.localizeString(activity, "Searching") + " " + titleString);
        }
    }
    
}
