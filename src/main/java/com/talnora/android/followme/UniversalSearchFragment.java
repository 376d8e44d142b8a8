/*
 * Runs one free-text search across the show database and the user database, then lists the ranked
 * matches of many kinds of content. Each edit to the search box restarts a Timer. When the Timer
 * fires, performSearch starts a UniversalSearchThread. The thread builds one SQL SELECT per
 * content kind, all with the same nine-column layout, runs them, and turns each row into an
 * FMSearchResult with a score and a colored type label. It then posts the list to the UI thread,
 * where FMSearchResultsAdapter sorts and shows it. Only the thread held in ust may publish, so a
 * newer search or cancelSearch drops an older one's results; onStop cancels a running search and
 * onStart reruns it.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.abstracts.AbstractAction;
import com.talnora.android.followme.abstracts.AbstractDetailFragment;
import com.talnora.android.followme.attendee.PersonDetailFragment;
import com.talnora.android.followme.events.EventDetailFragment;
import com.talnora.android.followme.exhibitor.ExhibitorDetailFragment;
import com.talnora.android.followme.exhibitor.ExhibitorsListFragment;
import com.talnora.android.followme.localplaces.LocalPlaceDetailFragment;
import com.talnora.android.followme.product.ProductDetailFragment;
import com.talnora.android.followme.speakers.SpeakerDetailFragment;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Fragment that is also the text watcher of its own search box and the click listener of its
 * result list. init fills in most fields below and needs the views that onCreateView looked up, so
 * the order is onCreateView, then onActivityCreated.
 */
public class UniversalSearchFragment extends TimedFragment implements TextWatcher, AdapterView.OnItemClickListener {

    /**
     * Assigned to fragmentTag in the constructor, so the pane host can tell this screen apart by
     * this name.
     */
    public final static String TAG = "UniversalSearchFragment";

    /**
     * Prefix for the action bar title while a result count is shown; the searched text is appended
     * in quotes after it.
     */
    String actionBarSearchString;
    /**
     * Title shown when no search is active; resetSearch and the UI-thread result handler restore
     * it.
     */
    String defaultActionBarTitle;
    /**
     * Seconds since the epoch, set at the start of each search run and bound as the hold and
     * remove cut-off for handout matches in the exhibitor and event queries.
     */
    String currentTimestamp;
    /**
     * Image options and disclosure icon URL that getView loads into the arrow of each newly
     * inflated result row.
     */
    DisplayImageOptions imageDisplayOptions;
    String disclosureIconPath;
    ImageLoader imageLoader;

    /**
     * Theme list metrics: the row separator sets the list dividers and the bar under the search
     * field, and the table entry sets list margins and background.
     */
    JSONObject listMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;
    JSONObject separatorMetrics;

    /**
     * Language passed to Translation when titles are read in the QueryResults overload of
     * scoreResults.
     */
    String language;

    /**
     * These two flags widen the abstracts SQL filter and also raise the divisor used when abstract
     * scores are averaged, so both must be read before a search thread builds its queries.
     */
    boolean abstractsSearchAuthor;
    boolean abstractsSearchBody;
    /**
     * Handout flags, default true; each adds a handouts join to its SQL and a per-row handout
     * title query while scoring.
     */
    boolean searchExhibitorHandouts;
    boolean searchSessionHandouts;
    boolean searchExhibitorCategorySubcategories;
    boolean searchProductHandouts;
    /**
     * Milliseconds the debounce Timer waits after the last edit before it acts on the text.
     */
    int searchAutoStartDelay;
    /**
     * Minimum length the text must reach when the debounce Timer fires for a search to start;
     * shorter text clears the results.
     */
    int searchAutoStartLength;

    /**
     * Views switched together: during a search the progress bar and cancel button show and the
     * help button hides, and every finish path reverses this.
     */
    TextView tvSearchResultCount;
    ProgressBar searchProgress;
    TextView searchCancel;
    ImageView searchHelp;
    EditText etSearchText;
    private ProgressDialog pd;

    /**
     * Type keys matched against column 1 (typeText) of each result row; daily and document come
     * from the documents table's own type column.
     */
    private static final String DOCUMENT = "document";
    private static final String ALERT = "alert";
    private static final String LOCALPLACE = "localplace";
    private static final String SCREEN = "screen";
    private static final String BOOK = "book";
    private static final String DAILY = "daily";
    private static final String PLACE = "place";
    private static final String PRODUCT = "product";
    private static final String CATEGORY = "category";
    private static final String NOTE = "note";
    private static final String EXHIBITOR = "exhibitor";
    private static final String SPEAKER = "speaker";
    private static final String PAPER = "paper";
    private static final String PERSON = "person";
    private static final String EVENT = "event";

    private Date lastSearch;

    /**
     * Debounce timer; each text change cancels the previous one and makes a new one, so only the
     * last pending edit fires.
     */
    private Timer timer;

    /**
     * List shown by the adapter and indexed by onItemClick. It is replaced as a whole on the UI
     * thread when a search is published, never appended to.
     */
    private ArrayList<FMSearchResult> searchResults;

    /**
     * The current search thread. The UI update checks it, so only this thread's results reach the
     * list; cancelSearch sets it to null.
     */
    private UniversalSearchThread ust;

    // The query of a search that onStop cut off, run again by onStart.
    private String stoppedQuery;

    /**
     * Sets the tag before any lifecycle call, so the fragment carries its name from creation.
     */
    public UniversalSearchFragment() {
        fragmentTag = TAG;
    }

    /**
     * Inflates the search_results layout through the TimedFragment helper and keeps the views that
     * init and the search thread switch later.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.search_results);

        etSearchText = (EditText) parentView.findViewById(R.id.searchText);
        tvSearchResultCount = (TextView) parentView.findViewById(R.id.resultCount);
        searchProgress = (ProgressBar) parentView.findViewById(R.id.searchProgress);
        searchCancel = (TextView) parentView.findViewById(R.id.search_cancel_button);
        searchHelp = (ImageView) parentView.findViewById(R.id.search_help_button);

        return parentView;
    }

    /**
     * init runs here, not in onCreateView, because it reads the activity for settings, theme and
     * the soft keyboard service.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Universal Search Screen");
        init();
    }

    @Override
    public void onStart() {
        // performSearch is called with skip set to true, but onStop has already nulled ust through
        // cancelSearch, so the stopped query always runs again.
        super.onStart();
        if (stoppedQuery != null) {
            performSearch(stoppedQuery, true);
            stoppedQuery = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any running search when the screen leaves view, so no later UI update is posted to
        // it; onStart runs it again.
        stoppedQuery = (ust != null && ust.isAlive()) ? ust.getQuery() : null;
        cancelSearch();
    }

    @Override
    public void onBackPressed(boolean backPressed) {
        // While the search field has focus, the first back press only drops focus and hides the
        // keyboard; the next one reaches the superclass.
        if ((etSearchText != null) && (etSearchText.hasFocus())) {
            etSearchText.clearFocus();
            hideKeyboard();
        } else {
            super.onBackPressed(backPressed);
        }
    }

    /**
     * Loads localized titles, feature flags and theme metrics, wires the listeners, then starts or
     * clears a search. It ends by focusing the field and asking for the soft keyboard.
     */
    private void init() {
        defaultActionBarTitle = SyncEngine.localizeString(activity, "Search");
        actionBarSearchString = SyncEngine.localizeString(activity, "Search for");
        setActionBarTitle(defaultActionBarTitle);

        language = SyncEngine.getLanguage(activity);

        abstractsSearchAuthor = SyncEngine.isFeatureEnabled(activity, "abstractsSearchAuthor", false);
        abstractsSearchBody = SyncEngine.isFeatureEnabled(activity, "abstractsSearchBody", false);

        // Set when a startup query has already launched a search, so the check at the end of init
        // does not start a second one.
        boolean searchStarted = false;

        Bundle startupArguments = getArguments();
        if (startupArguments != null) {
            // The text watcher is attached only later in init, so this setText does not also
            // schedule a debounced search. setSelection puts the caret after the text.
            if (startupArguments.containsKey("query")) {
                String query = startupArguments.getString("query");
                etSearchText.setText(query);
                etSearchText.setSelection(query.length());
                // The thread posts its results through runOnUiThread, and init is running on the
                // UI thread, so that update lands only after init has finished setting up the
                // list.
                performSearch(query, true);
                searchStarted = true;
            }
        }

        // optJSONObject gives null for a missing key; tableMetrics is checked for null below,
        // while rowMetrics is used directly.
        listMetrics = SyncEngine.getListMetrics(activity, "default");
        tableMetrics = listMetrics.optJSONObject("table");
        rowMetrics = listMetrics.optJSONObject("row");
        separatorMetrics = listMetrics.optJSONObject("section-header");

        imageLoader = ImageLoader.getInstance();
        imageDisplayOptions = ListUtils.getListDisplayImageOptions();
        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

        // Both values come from ListUtils and control the debounce in handleTextChange.
        searchAutoStartLength = ListUtils.getSearchAutoStartLength(activity);
        searchAutoStartDelay = ListUtils.getSearchAutoStartDelay(activity);

        etSearchText.setHint(SyncEngine.localizeString(activity, "Search"));
        etSearchText.addTextChangedListener(this);

        // The keyboard's search action hides the keyboard and searches at once. The no-argument
        // performSearch also cancels any pending debounce, so the same text is not searched twice.
        etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        searchHelp.setVisibility(View.VISIBLE);
        // The help button is shown while no search runs; tapping it calls forceTrigger with the
        // same help key that init passes to trigger at its end.
        searchHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                helpManager.forceTrigger("ch_tmpl_search_global");
            }
        });

        searchCancel.setText(SyncEngine.localizeString(activity, "Cancel"));
        // The cancel button interrupts the running thread and resets the progress views. The list
        // keeps whatever it showed before.
        searchCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                cancelSearch();
            }
        });

        // Read after the startup search may already have started, so a search begun from the query
        // argument can see the field defaults.
        searchExhibitorHandouts = SyncEngine.isFeatureEnabled(activity, "exhibitorsSearchHandouts", true);
        searchSessionHandouts = SyncEngine.isFeatureEnabled(activity, "sessionsSearchHandouts", true);
        searchProductHandouts = SyncEngine.isFeatureEnabled(activity, "productsSearchHandouts", true);
        searchExhibitorCategorySubcategories = SyncEngine.isFeatureEnabled(activity, "categorySearchIncludeSubcategories", true);

        // The search bar view is looked up by an AppCompat id in the inflated layout and styled
        // from theme metrics.
        LinearLayout bar = (LinearLayout) parentView.findViewById(androidx.appcompat.R.id.search_bar);
        ListUtils.applySearchBarMetrics(activity, bar);

        ListView lv = (ListView) findViewById(android.R.id.list);
        // Disable fast scroll on the list view
        lv.setFastScrollEnabled(false);
        // A theme row separator colors the list dividers and the bar under the search field.
        // Thickness is given in dp and turned into pixels, and the color string goes through
        // Color.parseColor. If the bar has no LayoutParams, a MATCH_PARENT by 1 pair is made and
        // its height overwritten.
        if (rowMetrics.has("separator")) {
            JSONObject separator = rowMetrics.optJSONObject("separator");
            lv.setDivider(new ColorDrawable(Color.parseColor(separator.optString("color"))));
            lv.setDividerHeight(Graphics.dpToPx(activity, separator.optInt("thickness")));

            View rowSeparator = parentView.findViewById(R.id.searchbar_separator);
            LinearLayout.LayoutParams lp = null;
            if (rowSeparator.getLayoutParams() != null) {
                lp = (LinearLayout.LayoutParams) rowSeparator.getLayoutParams();
            } else {
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            }
            lp.height = Graphics.dpToPx(activity, separator.optInt("thickness"));
            rowSeparator.setLayoutParams(lp);
            rowSeparator.setBackgroundColor(Color.parseColor(separator.optString("color")));
        }

        // The table padding becomes the list's top and bottom margins, and its background color
        // fills the list.
        if (tableMetrics != null) {
            JSONObject padding = tableMetrics.optJSONObject("padding");
            LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            listParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
            lv.setLayoutParams(listParams);
            lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
        }

        // With no startup query, text already in the field is searched at once. An empty field
        // runs cancelSearch, which leaves the progress and cancel views hidden and help visible.
        if (!searchStarted) {
            if (getSearchText().length() > 0) {
                performSearch();
            } else {
                cancelSearch();
            }            
        }

        // Focuses the field and asks for the soft keyboard with SHOW_IMPLICIT, so the user can
        // type straight away.
        etSearchText.requestFocus();
        ((InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).showSoftInput(etSearchText, InputMethodManager.SHOW_IMPLICIT);

        helpManager.trigger("ch_tmpl_search_global");
    }

    @Override
    public void afterTextChanged(final Editable s) {
        handleTextChange();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Debounce: a new Timer replaces the old one, so only the last edit within
     * searchAutoStartDelay ms acts. Example with delay 400 and length 3: typing a, b, c quickly
     * cancels the first two timers, and the third fires 400 ms later and searches "abc". Deleting
     * back to "ab" fires a reset instead.
     */
    private void handleTextChange() {
        if (timer != null) {
            timer.cancel();
        }
        // The Editable is live and checked when the timer fires, untrimmed. searchText is a
        // trimmed copy taken now, and that copy is what gets searched.
        final Editable editable = etSearchText.getText();
        final String searchText = getSearchText();
        timer =  new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // This runs on the Timer's own thread. performSearch only creates and starts a
                // thread, so it can be called from here, but view changes are posted through
                // runOnUiThread.
                if (editable.toString().length() >= searchAutoStartLength) {
                    performSearch(searchText, false);                    
                } else {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            cancelSearch();
                            resetSearch();
                        }
                    });
                }
            }
        }, searchAutoStartDelay);
    }

    /**
     * Returns the screen to its idle state: default title, no result count and an empty list. Must
     * run on the UI thread.
     */
    private void resetSearch() {
        setActionBarTitle(defaultActionBarTitle);
        tvSearchResultCount.setVisibility(View.GONE);
        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setAdapter(null);
    }

    /**
     * Cancels the pending debounce so the Timer does not fire the same text again. Passing false
     * forces a new thread even when the query is unchanged.
     */
    private void performSearch() {
        if (timer != null) {
            timer.cancel();
        }
        performSearch(getSearchText(), false);
    }

    /**
     * Starts a search on a new UniversalSearchThread, interrupting a running one.
     *
     * @param query - String to search for
     * @param skipIfSameQuery - If true, nothing is done when the current search thread already has this query
     *
     */
    public void performSearch(String query, boolean skipIfSameQuery) {
        // A null query does nothing; getSearchText and startup arguments are the usual sources.
        if (query == null) {
            return;
        }
        try {
            // The duplicate check compares only with the thread in ust. After cancelSearch ust is
            // null, so the same text runs again.
            if (ust != null && ust.getQuery().equals(query)) {
                if (skipIfSameQuery) {
                    return;
                }
            }
            // The previous thread is interrupted. Even if it still finishes, its UI update is
            // dropped because ust no longer points to it.
            if (ust != null) {
                if (!ust.isInterrupted() && ust.isAlive()) {
                    ust.interrupt();
                }
            }

            ust = new UniversalSearchThread(query);
            ust.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the progress views at once and drops ust. Callers are on the UI thread: the cancel
     * button, onStop, init and the debounce's runOnUiThread block.
     */
    private void cancelSearch() {
        searchProgress.setVisibility(View.GONE);
        searchCancel.setVisibility(View.GONE);
        searchHelp.setVisibility(View.VISIBLE);

        if (ust != null) {
            if (ust.isAlive()) {
                if (!ust.isInterrupted()) {
                    ust.interrupt();
                }
            }
            ust = null;
        }
    }

    /**
     * Trimmed, so text of only spaces counts as empty when init and the keyboard search action
     * check it.
     */
    private String getSearchText() {
        return etSearchText.getText().toString().trim();
    }

    /**
     * position indexes searchResults directly. This works because the adapter sorted that same
     * list in place. Every target gets the result id as "id", and types with no branch leave the
     * target null, so the tap does nothing.
     */
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        FMSearchResult sResult = searchResults.get(position);
        String type = sResult.type;
        String entityId = sResult.id;
        Fragment targetFragment = null;
        Bundle arguments = new Bundle();
        arguments.putString("id", entityId);
        if (type.equals(EXHIBITOR)) {
            targetFragment = new ExhibitorDetailFragment();
        } else if (type.equals(EVENT)) {
            targetFragment = new EventDetailFragment();
        } else if (type.equals(SPEAKER)) {
            targetFragment = new SpeakerDetailFragment();
        } else if (type.equals(LOCALPLACE)) {
            targetFragment = new LocalPlaceDetailFragment();
        } else if (type.equals(PAPER)) {
            targetFragment = new AbstractDetailFragment();
        } else if(type.equals(PERSON)) {
            targetFragment = new PersonDetailFragment();
        } else if (type.equals(PRODUCT)) {
            // A product gets a fresh Bundle holding only its id.
            arguments = new Bundle();
            arguments.putString("id", entityId);
            targetFragment = new ProductDetailFragment();
            targetFragment.setArguments(arguments);
        } else if (type.equals(PLACE)) {
            // A place tap is handed to PlacesListFragment.handlePlacesAction; the null check below
            // covers a null return.
            targetFragment = PlacesListFragment.handlePlacesAction(activity, entityId);
        } else if (type.equals(BOOK)) {
            targetFragment = new BookFragment();
        } else if (type.equals(ALERT)) {
            // Alerts open as a full pane; inSidebar is set to false.
            targetFragment = new AlertDetailFragment();
            arguments.putBoolean("inSidebar", false);
        } else if (type.equals(DAILY) || type.equals(DOCUMENT)) {
            targetFragment = new ShowDocumentsFragment();
        } else if (type.equals(NOTE)) {
            // Handout notes open the handout's PDF directly and push no fragment. Notes with an
            // Evernote reference open in Evernote when that is enabled. Any other note opens
            // NotesFragment, with the note's rowid as both mapNoteId and noteId.
            if (sResult.noteType.equals("handout")) {
                PDFViewer.handlePDFAction(activity, sResult.linkedId, sResult.handoutType);
            } else if (NotesConveniences.useEvernote(activity) && sResult.evernoteRef != null && !sResult.evernoteRef.isEmpty()) {
                NotesConveniences.openEvernote(activity, null, sResult.noteType, sResult.linkedId, sResult.name, String.valueOf(sResult.id), null, null);
            } else {
                targetFragment = new NotesFragment();
                arguments.putString("linkedId", sResult.linkedId);
                arguments.putString("linkedName", sResult.name);
                arguments.putString("type", sResult.noteType);
                arguments.putString("mapNoteId", entityId);
                arguments.putString("noteId", entityId);
            }
        } else if (type.equals(SCREEN)) {
            // linkedId holds the screen's name from the custom screen query. It is the name
            // argument and also the tag suffix, so each custom screen gets its own tag.
            arguments.putString("name", sResult.linkedId);
            ScreenRendererFragment screenFragment = new ScreenRendererFragment();
            screenFragment.fragmentTag = "ScreenRendererFragment_" + sResult.linkedId;
            targetFragment = screenFragment;
        } else if (type.equals(CATEGORY)) {
            arguments.putString("categoryId", entityId);
            targetFragment = new ExhibitorsListFragment();
        }

        // The check is on FragmentLauncher, but the call goes through PanesActivity.addFragment
        // with this fragment as the source.
        if ((targetFragment != null) && (activity != null) && (activity instanceof FragmentLauncher)) {
            targetFragment.setArguments(arguments);
            ((PanesActivity) activity).addFragment(this, targetFragment);
        }
    }

    /**
     * Builds a search screen from a map of action parameters. Only the "query" key is carried
     * over, and init searches it straight away; without it the screen opens empty.
     */
    public static UniversalSearchFragment handleSearchFragmentAction(Context context, HashMap<String, String> query) {
        UniversalSearchFragment searchFragment = new UniversalSearchFragment();
        if (query.containsKey("query")) {
            Bundle arguments = new Bundle();
            arguments.putString("query", query.get("query"));
            searchFragment.setArguments(arguments);
        }
        return searchFragment;
    }

    /**
     * Returns serverIds of places whose upper-cased name contains any of the terms. Each term
     * becomes a bound %term% LIKE value, and only the column is upper-cased. Example: terms
     * ["HALL","A"] give "(UPPER(name) LIKE ?)  OR (UPPER(name) LIKE ?) " bound to "%HALL%" and
     * "%A%".
     */
    public static List<String> searchMapNames(List<String> searchTerms, Context context) {
        List<String> searchResult = new ArrayList<String>();
        StringBuilder search = new StringBuilder("SELECT serverId FROM places WHERE ");
        String[] queryArray = new String[searchTerms.size()];
        for (int i = 0; i < searchTerms.size(); i++) {
            queryArray[i] = "%" + searchTerms.get(i) + "%";
            search.append("(UPPER(name) LIKE ?) ");
            if (i != searchTerms.size() - 1) search.append(" OR ");
        }

        ShowDatabase db = FMDatabase.getDatabase(context);

        // The parameter array has exactly one entry per LIKE clause, in the same order.
        QueryResults res = db.rawQuery(search.toString(), queryArray);
        while (res.moveToNext()) {
            searchResult.add(res.getString(0));
        }

        return searchResult;
    }

    /**
     * Returns place rowids, not serverIds, as strings; getMapNotesQuery matches them against
     * userMapNotes.placeId. The terms go into the SQL text through the BooleanSearch template,
     * where [[@]] marks each term's position, so no bind values are passed.
     */
    public static List<String> searchMapNames(Context context, BooleanSearch searchQuery) {
        List<String> searchResult = new ArrayList<String>();
        QueryBuilder qb = new QueryBuilder("SELECT rowid");
        qb.addFrom("places");

        if (searchQuery.getSearchTerms().size() > 0) {
            StringBuilder subQuery = new StringBuilder();
            subQuery.append("(");
            subQuery.append("IfNull(lower(name), '') LIKE '%[[@]]%'");
            subQuery.append(")");
            qb.append(searchQuery.getQuery(subQuery.toString()));
        }

        ShowDatabase db = FMDatabase.getDatabase(context);

        QueryResults res = db.rawQuery(qb.getQuery(), null);
        while (res.moveToNext()) {
            searchResult.add(res.getString(0));
        }

        return searchResult;
    }

    /**
     * Reads the outer searchResults list rather than a copy. Sorting it in place in the
     * constructor keeps list positions and onItemClick positions the same.
     */
    public class FMSearchResultsAdapter extends BaseAdapter {
        public FMSearchResultsAdapter() {
            // FMSearchResult.compareTo orders by score, highest first, with ties broken by name.
            Collections.sort(searchResults);
        }

        public int getCount() {
            return searchResults.size();
        }

        public Object getItem(int pos) {
            return searchResults.get(pos);
        }

        /**
         * The position doubles as the row id; results have no numeric id of their own here.
         */
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Uses a view holder. The disclosure icon is loaded only when a row is first inflated,
         * because every row shows the same icon. The caption hides for a null description; an
         * empty one, as for screens, stays visible but blank.
         */
        public View getView(int pos, View view, ViewGroup parent) {
            ListViewHolder holder;
            if (view == null) {
                holder = new ListViewHolder();
                view = ListUtils.getSearchResultLayout(activity);
                holder.listTitle = (TextView) view.findViewById(androidx.work.R.id.title);
                holder.listCaption = (TextView) view.findViewById(R.id.caption);
                holder.arrow = (ImageView) view.findViewById(R.id.arrow);
                imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
                view.setTag(holder);
            } else {
                holder = (ListViewHolder) view.getTag();
            }
            FMSearchResult searchResult = searchResults.get(pos);
            holder.listTitle.setText(searchResult.name);
            if (searchResult.description != null) {
                holder.listCaption.setText(searchResult.description);
                holder.listCaption.setVisibility(View.VISIBLE);
            } else {
                holder.listCaption.setVisibility(View.GONE);
            }

            // The type label is looked up on each call rather than kept in the holder, and takes
            // the result's localized type text and theme color.
            TextView type = (TextView) view.findViewById(R.id.type);
            type.setText(searchResult.typeText);
            type.setTextColor(searchResult.typeColor);

            return view;
        }
    }

    /**
     * One thread per query, started by performSearch. run builds each section's SQL with
     * searchParser, runs it, and scores rows into one list. queryParams carries bind values from
     * the query builders to the code that runs the query, so each query must be built just before
     * it runs.
     */
    protected class UniversalSearchThread extends Thread implements DialogInterface.OnCancelListener {
        private String query;
        private FMSearchResultsAdapter adapter;
        boolean cancelled = false;
        BooleanSearch searchParser;
        /**
         * Bind values gathered while a get*Query method builds its SQL, in the order of its ?
         * marks. It is reset before each query is built.
         */
        List<String> queryParams;
        String entityQuery;

        /**
         * The search string is not parsed here; run sets it, so the parsing happens on this
         * thread.
         */
        public UniversalSearchThread(String query) {
            this.query = query;
            searchParser = new BooleanSearch(activity);
        }

        /**
         * Returns the empty string for a null query, so the equals check in performSearch and the
         * read in onStop never see null.
         */
        public String getQuery() {
            return query == null ? "" : query;
        }

        /**
         * Sections run in a fixed order: exhibitors, events, speakers, persons and products each
         * as their own show-database query, then the union of the other show sections, then notes
         * and screens from the user database. Each section is checked for a feature lock and for
         * cancellation before it starts. Inside scoreResults the row loop also stops early,
         * keeping the rows scored so far.
         */
        public void run() {
            cancelled = false;
            try {
                // If the activity is gone or finishing, nothing runs and the progress views are
                // never shown.
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            searchProgress.setVisibility(View.VISIBLE);
                            searchCancel.setVisibility(View.VISIBLE);
                            searchHelp.setVisibility(View.GONE);
                        }
                    });
                    // Must come before any get*Query call, because each builder reads
                    // searchParser's terms.
                    searchParser.setSearchString(query);
                    // In seconds, matching the holdUntil and removeAfter columns it is compared
                    // with.
                    currentTimestamp = Long.toString(new Date().getTime() / 1000);

                    UserDatabase.logAction(activity, "UniversalSearch", query);
                    ArrayList<FMSearchResult> results = new ArrayList<FMSearchResult>();
                    if (!SyncEngine.isFeatureLocked(activity, "exhibitors", false)) {
                        if (!cancelled && !interrupted()) {
                            queryParams = new ArrayList<String>();
                            performQuery(getExhibitorQuery(), results);
                        }
                    }
                    if (!SyncEngine.isFeatureLocked(activity, "events", false)) {
                        if (!cancelled && !interrupted()) {
                            queryParams = new ArrayList<String>();
                            performQuery(getEventQuery(), results);
                        }
                    }

                    if (!SyncEngine.isFeatureLocked(activity, "speakers", false)) {
                        if (!cancelled && !interrupted()) {
                            queryParams = new ArrayList<String>();
                            performQuery(getSpeakerQuery(), results);
                        }
                    }

                    if (!SyncEngine.isFeatureLocked(activity, "persons", false)) {
                        if (!cancelled && !interrupted()) {
                            queryParams = new ArrayList<String>();
                            performQuery(getPeopleQuery(), results);
                        }
                    }

                    if (!SyncEngine.isFeatureLocked(activity, "products", false)) {
                        if (!cancelled && !interrupted()) {
                            queryParams = new ArrayList<String>();
                            performQuery(getProductsQuery(), results);
                        }
                    }

                    // This union runs without a lock check here; getEntityQuery checks each
                    // section's lock or flag itself.
                    if (!cancelled && !interrupted()) {
                        queryParams = new ArrayList<String>();
                        performQuery(getEntityQuery(), results);
                    }
                    // The user data query is always built, and it fills queryParams with place
                    // rowids, but it runs only if not cancelled. The array is taken after building
                    // so it holds what getMapNotesQuery added.
                    queryParams = new ArrayList<String>();
                    String searchQuery = getUserDataQuery();
                    int queryParamsSize = queryParams.size();
                    String[] parameters = (queryParamsSize > 0) ? queryParams.toArray(new String[queryParamsSize]) : null;
                    Cursor userCursor = null;
                    if (!cancelled && !interrupted()) {
                        // The user database returns a Cursor, so the Cursor overload of
                        // scoreResults handles these rows. That overload is the one with a branch
                        // for custom screens.
                        userCursor = UserDatabase.getDatabase(activity).rawQuery(searchQuery, parameters);
                    }

                    if (!cancelled && !interrupted()) {
                        if (userCursor != null) {
                            scoreResults(userCursor, results);
                        }
                    }

                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // Results are published only if this thread was not cancelled
                                    // and is still the current one. A thread replaced by a newer
                                    // search still runs its queries, but its list is thrown away
                                    // here.
                                    if (!cancelled && ust == UniversalSearchThread.this) {
                                        searchResults = results;
                                        if (adapter == null) {
                                            adapter = new FMSearchResultsAdapter();
                                        } else {
                                            adapter.notifyDataSetChanged();
                                        }
                                        ListView lv = (ListView) findViewById(android.R.id.list);
                                        lv.setAdapter(adapter);
                                        lv.setOnItemClickListener(UniversalSearchFragment.this);
                                        lv.setFastScrollEnabled(false);

                                        // The result count and the quoted title appear only when
                                        // entityQuery holds text; otherwise the default title and
                                        // a hidden count are shown.
                                        if ((entityQuery != null) && (entityQuery.length() > 0)) {
                                            tvSearchResultCount.setText(SyncEngine.localizeString(activity, "Your search returned") + " " + adapter.getCount() + " " + SyncEngine.localizeString(activity, "results") + ".");
                                            tvSearchResultCount.setVisibility(View.VISIBLE);
                                            setActionBarTitle(actionBarSearchString + " \"" + entityQuery + "\"");
                                        } else {
                                            tvSearchResultCount.setVisibility(View.GONE);
                                            setActionBarTitle(defaultActionBarTitle);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Runs whether or not the results were published, so the progress
                                // views always return to idle after a search.
                                searchProgress.setVisibility(View.GONE);
                                searchCancel.setVisibility(View.GONE);
                                searchHelp.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        searchProgress.setVisibility(View.GONE);
                        searchCancel.setVisibility(View.GONE);
                        searchHelp.setVisibility(View.VISIBLE);
                    }
                });
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        searchProgress.setVisibility(View.GONE);
                        searchCancel.setVisibility(View.GONE);
                        searchHelp.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        /**
         * Turns queryParams into an array, or null when the SQL has no ? marks, and runs the query
         * on the show database. The cursor's static type QueryResults picks the matching overload
         * of scoreResults.
         */
        protected void performQuery(String query, ArrayList<FMSearchResult> results) {
            int queryParamsSize = queryParams.size();
            String[] parameters = (queryParamsSize > 0) ? queryParams.toArray(new String[queryParamsSize]) : null;
            QueryResults cursor = null;
            if (!cancelled && !interrupted()) {
                cursor = FMDatabase.getDatabase(activity).rawQuery(query, parameters);
            }

            if (!cancelled && !interrupted()) {
                if (cursor != null) {
                    scoreResults(cursor, results);
                }
            }
        }

        /**
         * Scores user-database rows. Column layout of every section: 0 id, 1 type, 2 name, 3
         * description, 4 date in seconds, 5 to 8 meta1 to meta4. Type labels and colors are loaded
         * on each call, and getThemeColor supplies a default color for each.
         */
        public void scoreResults(Cursor cursor, List<FMSearchResult> results) {
            SimpleDateFormat shortFormatter = Temporal.getDateTimeFormat(activity);
            shortFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

            Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(activity);

            String exhibitorText = SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", "Exhibitors").toUpperCase();
            int exhibitorColor = SyncEngine.getThemeColor(activity, "label-color-exhibitor", "#6B6BC7", themeVariables);

            String boothString = SyncEngine.localizeString(activity, "Booths", "Booths", "Exhibitors");
            String categoryText = SyncEngine.localizeString(activity, "Exhibitor Category", "Exhibitor Category", "Maps").toUpperCase();
            int categoryColor = SyncEngine.getThemeColor(activity, "label-color-exhibitor-categories", "#bf3636", themeVariables);

            String eventText = SyncEngine.localizeString(activity, "Event", "Event", "Events").toUpperCase();
            int eventColor = SyncEngine.getThemeColor(activity, "label-color-event", "#597DE7", themeVariables);

            String speakerText = SyncEngine.localizeString(activity, "Speaker", "Speaker", "Speakers").toUpperCase();
            int speakerColor = SyncEngine.getThemeColor(activity, "label-color-speaker", "#428F92", themeVariables);

            String localplaceText = SyncEngine.localizeString(activity, "Local Place", "Local Place", "LocalPlaces").toUpperCase();
            int localplaceColor = SyncEngine.getThemeColor(activity, "label-color-localplace", "#3FDADA", themeVariables);

            String abstractText = SyncEngine.localizeString(activity, "Abstract", "Abstract", "Abstracts").toUpperCase();
            int abstractColor = SyncEngine.getThemeColor(activity, "label-color-abstract", "#428F92", themeVariables);

            String attendeeText = SyncEngine.localizeString(activity, "Attendee", "Attendee", "People").toUpperCase();
            int attendeeColor = SyncEngine.getThemeColor(activity, "label-color-person", "#FA8072", themeVariables);

            String productText = SyncEngine.localizeString(activity, "Product").toUpperCase();
            int productColor = SyncEngine.getThemeColor(activity, "label-color-product", "#E660E6", themeVariables);

            String placeText = SyncEngine.localizeString(activity, "Map", "Map", "Maps").toUpperCase();
            int placeColor = SyncEngine.getThemeColor(activity, "label-color-place", "#6CCC6C", themeVariables);

            String bookText = SyncEngine.localizeString(activity, "Book").toUpperCase();
            int bookColor = SyncEngine.getThemeColor(activity, "label-color-book", "#DB7D33", themeVariables);

            String alertText = SyncEngine.localizeString(activity, "Alert", "Alert", "Alerts").toUpperCase();
            int alertColor = SyncEngine.getThemeColor(activity, "label-color-alert", "#DB537B", themeVariables);

            String dailyText = SyncEngine.localizeString(activity, "Show Daily").toUpperCase();
            int dailyColor = SyncEngine.getThemeColor(activity, "label-color-daily", "#DB7D33", themeVariables);

            String docText = SyncEngine.localizeString(activity, "Show Document").toUpperCase();
            int docColor = SyncEngine.getThemeColor(activity, "label-color-showdocument", "#DB7D33", themeVariables);

            String noteText = SyncEngine.localizeString(activity, "note").toUpperCase();
            int noteColor = SyncEngine.getThemeColor(activity, "label-color-note", "#000000", themeVariables);

            String screenText = SyncEngine.localizeString(activity, "Screen", "Screen").toUpperCase();
            int screenColor = SyncEngine.getThemeColor(activity, "label-color-screen", "#808080", themeVariables);

            String localizedLanguage = SyncEngine.getLanguage(activity);
            String onDemandText = SyncEngine.localizeString(activity, "On Demand");

            // The loop ends early on cancel or interrupt, and the rows scored so far stay in the
            // list.
            while (cursor.moveToNext() && !cancelled && !interrupted()) {
                FMSearchResult result = new FMSearchResult();

                result.id = cursor.getString(0);
                result.type = cursor.getString(1);
                // The title goes through Translation with the row id, so a localized title can
                // replace the stored one.
                result.name = Translation.getTranslation(activity, "title", cursor.getString(2), localizedLanguage, result.id);
                result.description = cursor.getString(3);

                // The description is stored as HTML and reduced to plain text before it is scored
                // or shown.
                if ((result.description != null) && (!result.description.isEmpty())) {
                    result.description = Html.fromHtml(result.description).toString();
                }

                // Metadata scores are added up and divided by wordsIndexed, and then the title
                // score is added on top. scoreTitle weights by 200 and scoreMetaData by 50.
                // titleScore is cut to an int before it is added.
                boolean shouldAdd = true;
                int wordsIndexed = 0;
                int titleScore = (int) scoreTitle(result.name);
                // The exhibitor description is scored before it is overwritten, and the booth
                // numbers are scored with the title weight. Example: description 50, booths 0, one
                // handout 50 gives (50+0+50)/3 ≈ 33.3, plus the title score.
                if (result.type.equals(EXHIBITOR)) {
                    wordsIndexed = 2;
                    result.typeText = exhibitorText;
                    result.typeColor = exhibitorColor;
                    result.score += scoreMetaData(result.description);
                    result.score += scoreTitle(cursor.getString(5));
                    if (!cursor.isNull(5)) {
                        result.description = boothString + ": " + cursor.getString(5);
                    } else {
                        result.description = null;
                    }
                    if (searchExhibitorHandouts) {
                        try {
                            QueryResults exhibitorHandoutsCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM handouts WHERE assignedId = ? AND assignedType = 'exhibitor'", new String[] {result.id});
                            while (exhibitorHandoutsCursor.moveToNext()) {
                                result.score += scoreMetaData(exhibitorHandoutsCursor.getString(0));
                                wordsIndexed++;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FMApplication.handleSilentException(e);
                        }
                    }
                } else if (result.type.equals(EVENT)) {
                    wordsIndexed = 2;
                    result.typeText = eventText;
                    // meta3 is events.onDemand. A value of 1 shows the on-demand label; otherwise
                    // the date column, in seconds, is formatted in the show's time zone.
                    boolean onDemand = ((!cursor.isNull(7)) && (cursor.getInt(7) == 1));
                    if (onDemand) {
                        result.description = onDemandText;
                    } else {
                        result.description = shortFormatter.format(new Date(cursor.getLong(4) * 1000));
                    }
                    result.typeColor = eventColor;
                    result.score += scoreMetaData(cursor.getString(5));
                    result.score += scoreMetaData(cursor.getString(6));
                    // Each handout title found adds one to the divisor, so many weak handout
                    // matches pull the average down.
                    if (searchSessionHandouts) {
                        try {
                            QueryResults sessionHandoutsCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM handouts sh INNER JOIN events e ON e.serverId = sh.assignedId WHERE e.serverId = ? AND sh.assignedType = 'event'", new String[] {result.id});
                            while (sessionHandoutsCursor.moveToNext()) {
                                result.score += scoreMetaData(sessionHandoutsCursor.getString(0));
                                wordsIndexed++;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FMApplication.handleSilentException(e);
                        }
                    }
                } else if (result.type.equals(SPEAKER)) {
                    wordsIndexed = 2;
                    result.typeText = speakerText;
                    result.typeColor = speakerColor;
                    result.score += scoreMetaData(cursor.getString(5));
                    result.score += scoreMetaData(cursor.getString(6));
                } else if (result.type.equals(LOCALPLACE)) {
                    wordsIndexed = 3;
                    result.typeText = localplaceText;
                    result.typeColor = localplaceColor;
                    result.score += scoreMetaData(cursor.getString(5));
                    result.score += scoreMetaData(cursor.getString(6));
                    result.score += scoreMetaData(cursor.getString(7));
                } else if (result.type.equals(PAPER)) {
                    wordsIndexed = 1;
                    result.typeText = abstractText;
                    result.typeColor = abstractColor;
                    result.score += scoreMetaData(cursor.getString(5));
                    // keywords
                    if (abstractsSearchBody) {
                        wordsIndexed++;
                        result.score += scoreMetaData(cursor.getString(6));
                    }
                    if (abstractsSearchAuthor) {
                        wordsIndexed++;
                        result.score += scoreMetaData(cursor.getString(7));
                        try {
                            QueryResults authorsCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT speakers.name FROM abstracts " +
                                    "LEFT JOIN abstractAuthors ON abstracts.serverId = abstractAuthors.abstractId " +
                                    "LEFT OUTER JOIN speakers ON speakers.serverId = abstractAuthors.speakerId " +
                                    "WHERE abstracts.serverId = ? " +
                                    "AND NOT (embargoType = 'all' AND isEmbargoed == 1)", new String[] {result.id});
                            while (authorsCursor.moveToNext()) {
                                result.score += scoreMetaData(authorsCursor.getString(0));
                                wordsIndexed++;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FMApplication.handleSilentException(e);
                        }
                    }
                } else if (result.type.equals(PERSON)) {
                    wordsIndexed = 2;
                    result.typeText = attendeeText;
                    result.typeColor = attendeeColor;
                    result.score += scoreMetaData(cursor.getString(5));
                    result.score += scoreMetaData(cursor.getString(6));
                } else if (result.type.equals(PRODUCT)) {
                    wordsIndexed = 1;
                    result.typeText = productText;
                    result.typeColor = productColor;
                    result.score += scoreMetaData(cursor.getString(5));
                    if (searchProductHandouts) {
                        try {
                            QueryResults productHandoutsCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM handouts WHERE assignedId = ? AND assignedType = 'product'", new String[] {result.id});
                            while (productHandoutsCursor.moveToNext()) {
                                result.score += scoreMetaData(productHandoutsCursor.getString(0));
                                wordsIndexed++;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FMApplication.handleSilentException(e);
                        }
                    }
                } else if (result.type.equals(PLACE)) {
                    result.typeText = placeText;
                    result.typeColor = placeColor;
                } else if (result.type.equals(BOOK)) {
                    wordsIndexed = 2;
                    result.typeText = bookText;
                    result.typeColor = bookColor;
                    result.score += scoreMetaData(cursor.getString(5));
                    result.score += scoreMetaData(cursor.getString(6));
                } else if (result.type.equals(ALERT)) {
                    // Alerts whose date is later than now are dropped even if the SQL matched
                    // them. Past alerts show their formatted date as the caption.
                    Date alertDate = new Date(cursor.getLong(4) * 1000);
                    if (alertDate.getTime() <= (new Date().getTime())) {
                        wordsIndexed = 1;
                        result.typeText = alertText;
                        result.typeColor = alertColor;
                        result.score += scoreMetaData(cursor.getString(5));
                        result.description = shortFormatter.format(alertDate);
                    } else {
                        shouldAdd = false;
                    }
                } else if (result.type.equals(DAILY)) {
                    // wordsIndexed starts at 0, so this makes the divisor 1.
                    wordsIndexed++;
                    result.typeText = dailyText;
                    result.typeColor = dailyColor;
                    result.score += scoreMetaData(cursor.getString(5));
                } else if (result.type.equals(DOCUMENT)) {
                    wordsIndexed++;
                    result.typeText = docText;
                    result.typeColor = docColor;
                    result.score += scoreMetaData(cursor.getString(5));
                } else if (result.type.equals(NOTE)) {
                    wordsIndexed = 2;
                    result.typeText = noteText;
                    // meta1 to meta4 hold the note type, linked id, handout type and Evernote
                    // reference, as the three note queries lay them out.
                    result.noteType = cursor.getString(5);
                    result.linkedId = cursor.getString(6);
                    result.handoutType = cursor.getString(7);
                    result.evernoteRef = cursor.getString(8);

                    // The place is looked up by rowid here. titleScore was already taken from the
                    // original name, such as the constant 'map', so the new name is scored again
                    // inside the averaged part.
                    if (result.noteType.equals("map")) {
                        ShowDatabase db = FMDatabase.getDatabase(activity);

                        QueryResults placesCursor = db.rawQuery("SELECT name, serverId FROM places WHERE rowid = ?", new String[] {result.linkedId});

                        if (placesCursor.moveToNext()) {
                            result.name = placesCursor.getString(0);
                        }
                    } else if (result.noteType.equals("handout")) {
                        result.name = UserDatabase.getHandoutName(activity, result.linkedId, result.handoutType, FMDatabase.getDatabase(activity));
                    }

                    // A note with no text but with an Evernote reference gets a fixed caption
                    // instead of an empty one.
                    if ((result.description == null || result.description.isEmpty()) && (result.evernoteRef != null && !result.evernoteRef.isEmpty())) {
                        result.description = "Saved in Evernote";
                    }

                    result.typeColor = noteColor;
                    result.score += scoreTitle(result.name);
                    result.score += scoreMetaData(result.description);
                } else if (result.type.equals(SCREEN)) {
                    result.typeText = screenText;
                    result.name = cursor.getString(2);
                    result.linkedId = cursor.getString(6);
                    result.description = "";
                    result.typeColor = screenColor;
                    result.score += scoreTitle(result.name);
                    result.score += scoreMetaData(cursor.getString(5));
                    wordsIndexed = 2;
                } else if (result.type.equals(CATEGORY)) {
                    result.typeText = categoryText;
                    result.typeColor = categoryColor;
                    wordsIndexed = 0;
                }

                // Example: a speaker with bio 50 and company 0 gets (50+0)/2 = 25, plus a title
                // score of 0, which is 25 and is kept. A row whose final score is 0 is dropped
                // even though the SQL matched it.
                if (shouldAdd) {
                    if (wordsIndexed > 0) {
                        result.score = result.score / wordsIndexed;
                    }
                    result.score += titleScore;
                    if (result.score > 0) {
                        results.add(result);
                    }
                }
            }
            // Only this Cursor overload closes its cursor after the loop.
            cursor.close();
        }

        /**
         * Scores show-database rows from performQuery with the same column layout and formula as
         * the Cursor overload. Here colors are parsed straight from the theme variables map, and
         * book, document and note labels all take the show document color key. It has no branch
         * for custom screens.
         */
        public void scoreResults(QueryResults cursor, List<FMSearchResult> results) {
            SimpleDateFormat shortFormatter = Temporal.getDateTimeFormat(activity);
            shortFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

            Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(activity);

            String exhibitorText = SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", "Exhibitors").toUpperCase();
            int exhibitorColor = Color.parseColor(themeVariables.get("label-color-exhibitor").value);

            String boothString = SyncEngine.localizeString(activity, "Booths", "Booths", "Exhibitors");
            String categoryText = SyncEngine.localizeString(activity, "Exhibitor Category", "Exhibitor Category", "Maps").toUpperCase();
            int categoryColor;
            if (themeVariables.containsKey("event-calendar-time-bar-text-color")) {
                categoryColor = Color.parseColor(themeVariables.get("label-color-exhibitor-categories").value);
            } else {
                categoryColor = Color.parseColor("#BF3636");
            }

            String eventText = SyncEngine.localizeString(activity, "Event", "Event", "Events").toUpperCase();
            int eventColor = Color.parseColor(themeVariables.get("label-color-event").value);

            String speakerText = SyncEngine.localizeString(activity, "Speaker", "Speaker", "Speakers").toUpperCase();
            int speakerColor = Color.parseColor(themeVariables.get("label-color-speaker").value);

            String localplaceText = SyncEngine.localizeString(activity, "Local Place", "Local Place", "LocalPlaces").toUpperCase();
            int localplaceColor = Color.parseColor(themeVariables.get("label-color-localplace").value);

            String abstractText = SyncEngine.localizeString(activity, "Abstract", "Abstract", "Abstracts").toUpperCase();
            int abstractColor = Color.parseColor(themeVariables.get("label-color-abstract").value);

            String attendeeText = SyncEngine.localizeString(activity, "Attendee", "Attendee", "People").toUpperCase();
            int attendeeColor = Color.parseColor(themeVariables.get("label-color-person").value);

            String productText = SyncEngine.localizeString(activity, "Product").toUpperCase();
            int productColor = Color.parseColor(themeVariables.get("label-color-product").value);

            String placeText = SyncEngine.localizeString(activity, "Map", "Map", "Maps").toUpperCase();
            int placeColor = Color.parseColor(themeVariables.get("label-color-place").value);

            String bookText = SyncEngine.localizeString(activity, "Book").toUpperCase();
            int bookColor = Color.parseColor(themeVariables.get("label-color-showdocument").value);

            String alertText = SyncEngine.localizeString(activity, "Alert", "Alert", "Alerts").toUpperCase();
            int alertColor = Color.parseColor(themeVariables.get("label-color-alert").value);

            String dailyText = SyncEngine.localizeString(activity, "Show Daily").toUpperCase();
            int dailyColor = Color.parseColor(themeVariables.get("label-color-daily").value);

            String docText = SyncEngine.localizeString(activity, "Show Document").toUpperCase();
            int docColor = Color.parseColor(themeVariables.get("label-color-showdocument").value);

            String noteText = SyncEngine.localizeString(activity, "note").toUpperCase();
            int noteColor = Color.parseColor(themeVariables.get("label-color-showdocument").value);

            String onDemandText = SyncEngine.localizeString(activity, "On Demand");

            while (cursor.moveToNext() && !cancelled && !interrupted()) {
                FMSearchResult result = new FMSearchResult();

                //serverId as _id, type as typeText, name as name, description, date as date, meta datas as meta1-4
                result.id = cursor.getString(0);
                result.type = cursor.getString(1);
                // Uses the language field read in init, where the Cursor overload asks SyncEngine
                // for the language again.
                result.name = Translation.getTranslation(activity, "title", cursor.getString(2), language, result.id);
                result.description = cursor.getString(3);

                if ((result.description != null) && (!result.description.isEmpty())) {
                    result.description = Html.fromHtml(result.description).toString();
                }

                boolean shouldAdd = true;
                int wordsIndexed = 0;
                int titleScore = (int) scoreTitle(result.name);
                if (result.type.equals(EXHIBITOR)) {
                    wordsIndexed = 2;
                    result.typeText  = exhibitorText;
                    result.typeColor = exhibitorColor;
                    result.score += scoreMetaData(result.description);
                    result.score += scoreTitle(cursor.getString(5));
                    if (!cursor.isNull(5)) {
                        result.description = boothString + ": " + cursor.getString(5);
                    } else {
                        result.description = null;
                    }
                    if (searchExhibitorHandouts) {
                        try {
                            QueryResults exhibitorHandoutsCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM handouts WHERE assignedId = ? AND assignedType = 'exhibitor'", new String[] {result.id});
                            // Each per-row handout query is null-checked before reading. Any
                            // exception is reported silently, and scoring goes on with what was
                            // added so far.
                            if (exhibitorHandoutsCursor != null) {
                                while (exhibitorHandoutsCursor.moveToNext()) {
                                    result.score += scoreMetaData(exhibitorHandoutsCursor.getString(0));
                                    wordsIndexed++;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FMApplication.handleSilentException(e);
                        }
                    }
                } else if (result.type.equals(EVENT)) {
                    wordsIndexed = 2;
                    result.typeText = eventText;
                    boolean onDemand = ((!cursor.isNull(7)) && (cursor.getInt(7) == 1));
                    if (onDemand) {
                        result.description = onDemandText;
                    } else {
                        result.description = shortFormatter.format(new Date(cursor.getLong(4) * 1000));
                    }
                    result.typeColor = eventColor;

                    result.score += scoreMetaData(cursor.getString(5));
                    result.score += scoreMetaData(cursor.getString(6));

                    if (searchSessionHandouts) {
                        try {
                            QueryResults sessionHandoutsCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM handouts WHERE handouts.assignedId = ? AND assignedType = 'event'", new String[] {result.id});
                            if (sessionHandoutsCursor != null) {
                                while (sessionHandoutsCursor.moveToNext()) {
                                    result.score += scoreMetaData(sessionHandoutsCursor.getString(0));
                                    wordsIndexed++;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FMApplication.handleSilentException(e);
                        }
                    }
                } else if (result.type.equals(SPEAKER)) {
                    wordsIndexed = 2;
                    result.typeText = speakerText;
                    result.typeColor = speakerColor;
                    result.score += scoreMetaData(cursor.getString(5));
                    result.score += scoreMetaData(cursor.getString(6));
                } else if (result.type.equals(LOCALPLACE)) {
                    wordsIndexed = 3;
                    result.typeText = localplaceText;
                    result.typeColor = localplaceColor;

                    result.score += scoreMetaData(cursor.getString(5));
                    result.score += scoreMetaData(cursor.getString(6));
                    result.score += scoreMetaData(cursor.getString(7));
                } else if (result.type.equals(PAPER)) {
                    wordsIndexed = 1;
                    result.typeText = abstractText;
                    result.typeColor = abstractColor;
                    result.score += scoreMetaData(cursor.getString(5));
                    if (abstractsSearchBody) {
                        wordsIndexed++;
                        result.score += scoreMetaData(cursor.getString(6));
                    }
                    if (abstractsSearchAuthor) {
                        wordsIndexed++;
                        result.score += scoreMetaData(cursor.getString(7));
                        try {
                            QueryResults authorsCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT speakers.name FROM abstracts " +
                                    "LEFT JOIN abstractAuthors ON abstracts.serverId = abstractAuthors.abstractId " +
                                    "LEFT OUTER JOIN speakers ON speakers.serverId = abstractAuthors.speakerId " +
                                    "WHERE abstracts.serverId = ? " +
                                    "AND NOT (embargoType = 'all' AND isEmbargoed == 1)", new String[] {result.id});
                            if (authorsCursor != null) {
                                while (authorsCursor.moveToNext()) {
                                    result.score += scoreMetaData(authorsCursor.getString(0));
                                    wordsIndexed++;
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            FMApplication.handleSilentException(e);
                        }
                    }
                } else if (result.type.equals(PERSON)) {
                    wordsIndexed = 2;
                    result.typeText = attendeeText;
                    result.typeColor = attendeeColor;
                    result.score += scoreMetaData(cursor.getString(5));
                    result.score += scoreMetaData(cursor.getString(6));
                } else if (result.type.equals(PRODUCT)) {
                    wordsIndexed = 1;
                    result.typeText = productText;
                    result.typeColor = productColor;
                    result.score += scoreMetaData(cursor.getString(5));
                    if (searchProductHandouts) {
                        try {
                            QueryResults productHandoutsCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM handouts WHERE assignedId = ? AND assignedType = 'product'", new String[] {result.id});
                            if (productHandoutsCursor != null) {
                                while (productHandoutsCursor.moveToNext()) {
                                    result.score += scoreMetaData(productHandoutsCursor.getString(0));
                                    wordsIndexed++;
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            FMApplication.handleSilentException(e);
                        }
                    }
                } else if (result.type.equals(PLACE)) {
                    result.typeText = placeText;
                    result.typeColor = placeColor;
                } else if (result.type.equals(BOOK)) {
                    wordsIndexed = 2;
                    result.typeText = bookText;
                    result.typeColor = bookColor;

                    result.score += scoreMetaData(cursor.getString(5));
                    result.score += scoreMetaData(cursor.getString(6));
                } else if (result.type.equals(ALERT)) {
                    Date alertDate = new Date(cursor.getLong(4) * 1000);
                    if (alertDate.getTime() <= (new Date().getTime())) {
                        wordsIndexed = 1;
                        result.typeText = alertText;
                        result.typeColor = alertColor;
                        result.score += scoreMetaData(cursor.getString(5));
                        result.description = shortFormatter.format(alertDate);
                    } else {
                        shouldAdd = false;
                    }
                } else if (result.type.equals(DAILY)) {
                    wordsIndexed++;
                    result.typeText = dailyText;
                    result.typeColor = dailyColor;
                    result.score += scoreMetaData(cursor.getString(5));
                } else if (result.type.equals(DOCUMENT)) {
                    wordsIndexed++;
                    result.typeText = docText;
                    result.typeColor = docColor;
                    result.score += scoreMetaData(cursor.getString(5));
                } else if (result.type.equals(NOTE)) {
                    wordsIndexed = 2;
                    result.typeText = noteText;
                    result.noteType = cursor.getString(5);
                    result.linkedId = cursor.getString(6);
                    result.handoutType = cursor.getString(7);
                    result.evernoteRef = cursor.getString(8);

                    if (result.noteType.equals("map")) {
                        ShowDatabase db = FMDatabase.getDatabase(activity);

                        // In this overload the map note's place is looked up by serverId.
                        QueryResults placesCursor = db.rawQuery("SELECT name, serverId FROM places WHERE serverId = ?", new String[] {result.linkedId});

                        if (placesCursor != null) {
                            if (placesCursor.moveToNext()) {
                                result.name = placesCursor.getString(0);
                            }
                        }
                    } else if (result.noteType.equals("handout")) {
                        result.name = UserDatabase.getHandoutName(activity, result.linkedId, result.handoutType, FMDatabase.getDatabase(activity));
                    }

                    if ((result.description == null || result.description.isEmpty()) && (result.evernoteRef != null && !result.evernoteRef.isEmpty())) {
                        result.description = "Saved in Evernote";
                    }

                    result.typeColor = noteColor;
                    result.score += scoreTitle(result.name);
                    result.score += scoreMetaData(result.description);
                } else if (result.type.equals(CATEGORY)) {
                    result.typeText = categoryText;
                    result.typeColor = categoryColor;
                    wordsIndexed = 0;
                }

                if (shouldAdd) {
                    if (wordsIndexed > 0) {
                        result.score = result.score / wordsIndexed;
                    }
                    result.score += titleScore;
                    if (result.score > 0) {
                        results.add(result);
                    }
                }
            }
        }

        /**
         * Joins the enabled sections with UNION ALL, adding the separator only once something
         * precedes it. Every SELECT must keep the same nine columns in the same order for the
         * union and for scoreResults. None of these sections add bind values. Alerts use an
         * enabled check defaulting to true, abstracts their own unlock check, the rest a lock
         * check.
         */
        public String getEntityQuery() {
            StringBuilder searchQuery = new StringBuilder();

            if (!SyncEngine.isFeatureLocked(activity, "localPlaces", false)) {
                if (searchQuery.length() > 0) {
                    searchQuery.append(" UNION ALL ");
                }
                searchQuery.append(getLocalPlaceQuery());
            }
            if (AbstractAction.areAbstractsUnlocked(activity)) {
                if (searchQuery.length() > 0) {
                    searchQuery.append(" UNION ALL ");
                }
                searchQuery.append(getAbstractsQuery());
            }
            if (!SyncEngine.isFeatureLocked(activity, "places", false)) {
                if (searchQuery.length() > 0) {
                    searchQuery.append(" UNION ALL ");
                }
                searchQuery.append(getPlacesQuery());
            }
            if (!SyncEngine.isFeatureLocked(activity, "books", false)) {
                if (searchQuery.length() > 0) {
                    searchQuery.append(" UNION ALL ");
                }
                searchQuery.append(getBooksQuery());
            }
            if (SyncEngine.isFeatureEnabled(activity, "alerts", true)) {
                if (searchQuery.length() > 0) {
                    searchQuery.append(" UNION ALL ");
                }
                searchQuery.append(getAlertsQuery());
            }
            if (!SyncEngine.isFeatureLocked(activity, "documents", false)) {
                if (searchQuery.length() > 0) {
                    searchQuery.append(" UNION ALL ");
                }
                searchQuery.append(getDocumentsDailiesQuery());
            }
            if (!SyncEngine.isFeatureLocked(activity, "exhibitors", false)) {
                if (searchQuery.length() > 0) {
                    searchQuery.append(" UNION ALL ");
                }
                searchQuery.append(getExhibitorCategoryQuery());
            }
            return searchQuery.toString();
        }

        /**
         * Map notes, plain notes and handout notes always run; custom screens only when enabled.
         * Map notes may add place rowids to queryParams, so run turns the params into an array
         * only after this returns.
         */
        public String getUserDataQuery() {
            StringBuilder searchQuery = new StringBuilder();
            searchQuery.append(getMapNotesQuery());
            searchQuery.append(" UNION ALL ");
            searchQuery.append(getNotesQuery());
            searchQuery.append(" UNION ALL ");
            searchQuery.append(getHandoutNotesQuery());

            if (SyncEngine.isFeatureEnabled(activity, "globalSearchCustomScreens", true)) {
                searchQuery.append(" UNION ALL ");
                searchQuery.append(getCustomScreensQuery());
            }

            return searchQuery.toString();
        }

        /**
         * Sets the flag that every check between queries reads, interrupts the thread, and stops
         * the UI update from publishing.
         */
        public void onCancel(DialogInterface dialog) {
            cancelled = true;
            this.interrupt();
        }

        /**
         * Each subquery is a template in which [[@]] marks where a term goes;
         * searchParser.getQuery turns it into the WHERE condition for the parsed terms. The
         * handouts join can give several rows per exhibitor, and DISTINCT folds them back to one.
         */
        public String getExhibitorQuery() {
            QueryBuilder qb = new QueryBuilder("SELECT DISTINCT e.serverId as _id, 'exhibitor' as typeText, e.name as name, e.description as description, 0 as date, e.boothNumbers as meta1, 0 as meta2, 0 as meta3, 0 as meta4");
            qb.addFrom("exhibitors e");

            if (searchParser.getSearchTerms().size() > 0) {
                StringBuilder subQuery = new StringBuilder();
                subQuery.append("(");

                subQuery.append("IfNull(lower(e.name), '') LIKE '%[[@]]%' OR IfNull(lower(e.description), '') LIKE '%[[@]]%' OR IfNull(lower(e.boothNumbers), '') LIKE '%[[@]]%'");

                if (searchExhibitorHandouts) {
                    qb.addJoin("LEFT OUTER JOIN handouts eh ON eh.assignedId = e.serverId");
                    subQuery.append(" OR (");
                    subQuery.append("IfNull(lower(eh.title), '') LIKE '%[[@]]%'");
                    subQuery.append(" AND (eh.holdUntil IS NULL OR eh.holdUntil < ?)");
                    subQuery.append(" AND (eh.removeAfter IS NULL OR eh.removeAfter > ?)");
                    subQuery.append(")");
                    // The handout clause has two ? marks, the hold and remove cut-offs, and both
                    // are bound to currentTimestamp.
                    QueryBuilder.addParam(queryParams, currentTimestamp, 2);
                }

                subQuery.append(")");

                qb.append(searchParser.getQuery(subQuery.toString()));
            }

            return qb.getQuery();
        }

        public String getEventQuery() {
            QueryBuilder qb = new QueryBuilder("SELECT DISTINCT events.serverId as _id, 'event' as typeText, events.title as name, events.description," +
                    " events.date as date, events.description as meta1, events.locationDescription as meta2, events.onDemand as meta3, 0 as meta4");
            qb.addFrom("events");

            if (searchParser.getSearchTerms().size() > 0) {
                // Unlisted events are left out unless they belong to an exhibitor; this filter is
                // added only when there are search terms.
                qb.appendAnd("(events.unlisted = 0 OR events.unlisted IS NULL OR events.exhibitorId IS NOT NULL)");
                StringBuilder subQuery = new StringBuilder();
                subQuery.append("(");

                subQuery.append("IfNull(lower(events.title), '') LIKE '%[[@]]%' OR IfNull(lower(events.description), '') LIKE '%[[@]]%' OR IfNull(lower(events.locationDescription), '') LIKE '%[[@]]%'");

                // Session handouts count only while visible, with holdUntil before now and
                // removeAfter after now.
                if (searchSessionHandouts) {
                    qb.addJoin("LEFT OUTER JOIN handouts ON events.serverId = handouts.assignedId");
                    subQuery.append(" OR (");
                    subQuery.append("IfNull(lower(handouts.title), '') LIKE '%[[@]]%'");
                    subQuery.append(" AND (handouts.holdUntil IS NULL OR handouts.holdUntil < ?)");
                    subQuery.append(" AND (handouts.removeAfter IS NULL OR handouts.removeAfter > ?)");
                    subQuery.append(")");
                    QueryBuilder.addParam(queryParams, currentTimestamp, 2);
                }

                subQuery.append(")");

                qb.appendAnd(searchParser.getQuery(subQuery.toString()));
            }

            return qb.getQuery();
        }

        public String getSpeakerQuery() {
            QueryBuilder qb = new QueryBuilder("SELECT DISTINCT s.serverId as _id, 'speaker' as typeText, s.name as name, s.company as description, 0 as date, s.bio as meta1, s.company as meta2, 0 as meta3, 0 as meta4 ");
            qb.addFrom("speakers s");

            if (searchParser.getSearchTerms().size() > 0) {
                StringBuilder subQuery = new StringBuilder();
                subQuery.append("(");
                subQuery.append("IfNull(lower(s.name), '') LIKE '%[[@]]%' OR IfNull(lower(s.bio), '') LIKE '%[[@]]%' OR IfNull(lower(s.company), '') LIKE '%[[@]]%'");
                subQuery.append(")");
                qb.append(searchParser.getQuery(subQuery.toString()));
            }

            return qb.getQuery();
        }

        public String getLocalPlaceQuery() {
            QueryBuilder qb = new QueryBuilder("SELECT DISTINCT lp.serverId as _id, 'localplace' as typeText, lp.name as name, lp.description, 0 as date, lp.type as meta1, lp.subType as meta2, lp.address as meta3, 0 as meta4 ");
            qb.addFrom("localPlaces lp");

            if (searchParser.getSearchTerms().size() > 0) {
                StringBuilder subQuery = new StringBuilder();
                subQuery.append("(");

                subQuery.append("IfNull(lower(lp.name), '') LIKE '%[[@]]%' OR IfNull(lower(lp.type), '') LIKE '%[[@]]%' OR IfNull(lower(lp.subType), '') LIKE '%[[@]]%' OR IfNull(lower(lp.address), '') LIKE '%[[@]]%'");

                subQuery.append(")");
                qb.append(searchParser.getQuery(subQuery.toString()));
            }

            return qb.getQuery();
        }

        /**
         * Authors are matched both by the stored author text and by joined speaker names, and only
         * when author search is on. The embargo filter is added outside the term check, so it
         * applies even with no terms.
         */
        public String getAbstractsQuery() {
            QueryBuilder qb = new QueryBuilder("SELECT DISTINCT abstracts.serverId as _id, 'paper' as typeText, abstracts.name as name, '' as description, 0 as date, abstracts.keywords as meta1, abstracts.body as meta2, abstracts.authors as meta3, 0 as meta4");
            qb.addFrom("abstracts");

            if (searchParser.getSearchTerms().size() > 0) {
                StringBuilder subQuery = new StringBuilder();
                subQuery.append("(");
                subQuery.append("IfNull(lower(abstracts.name), '') LIKE '%[[@]]%' OR IfNull(lower(abstracts.keywords), '') LIKE '%[[@]]%'");

                if (abstractsSearchAuthor) {
                    qb.addJoin("LEFT OUTER JOIN abstractAuthors ON abstracts.serverId = abstractAuthors.abstractId");
                    qb.addJoin("LEFT OUTER JOIN speakers ON speakers.rowId = abstractAuthors.speakerId");
                    subQuery.append(" OR IfNull(lower(abstracts.authors), '') LIKE '%[[@]]%'");
                    subQuery.append(" OR IfNull(lower(speakers.name), '') LIKE '%[[@]]%'");
                }

                if (abstractsSearchBody) {
                    subQuery.append(" OR IfNull(lower(abstracts.body), '') LIKE '%[[@]]%'");
                }
                subQuery.append(")");

                qb.appendAnd(searchParser.getQuery(subQuery.toString()));
            }
            qb.appendAnd("NOT (abstracts.embargoType = 'all' AND abstracts.isEmbargoed == 1)");
            return qb.getQuery();
        }

        /**
         * FROM is part of the opening string here, so no addFrom call is made.
         */
        public String getPeopleQuery() {
            QueryBuilder qb = new QueryBuilder("SELECT DISTINCT p.serverId as _id, 'person' as typeText, p.name as name, p.companyName as description, 0 as date, p.bio as meta1, p.companyName as meta2, 0 as meta3, 0 as meta4 FROM persons p");

            if (searchParser.getSearchTerms().size() > 0) {
                StringBuilder subQuery = new StringBuilder();
                subQuery.append("(");
                subQuery.append("IfNull(lower(p.name), '') LIKE '%[[@]]%' OR IfNull(lower(p.bio), '') LIKE '%[[@]]%' OR IfNull(lower(p.companyName), '') LIKE '%[[@]]%'");
                subQuery.append(")");
                qb.appendAnd(searchParser.getQuery(subQuery.toString()));
            }

            return qb.getQuery();
        }

        /**
         * Places give only a name; the other columns are constants, so scoring sees only the
         * title.
         */
        public String getPlacesQuery() {
            QueryBuilder qb = new QueryBuilder("SELECT DISTINCT pl.serverId as _id,'place' as typeText, name as name, '' as description, 0 as date, 0 as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM places pl");

            if (searchParser.getSearchTerms().size() > 0) {
                StringBuilder subQuery = new StringBuilder();
                subQuery.append("(");
                subQuery.append("IfNull(lower(pl.name), '') LIKE '%[[@]]%'");
                subQuery.append(")");
                qb.appendAnd(searchParser.getQuery(subQuery.toString()));
            }

            return qb.getQuery();
        }

        public String getProductsQuery() {
            QueryBuilder qb = new QueryBuilder("SELECT DISTINCT pr.serverId as _id, 'product' as typeText, pr.name as name, pr.description, 0 as date, pr.description as meta1, 0 as meta2, 0 as meta3, 0 as meta4");
            qb.addFrom("products pr");

            if (searchParser.getSearchTerms().size() > 0) {
                StringBuilder subQuery = new StringBuilder();
                subQuery.append("(");
                subQuery.append("IfNull(lower(pr.name), '') LIKE '%[[@]]%' OR IfNull(lower(pr.description), '') LIKE '%[[@]]%'");

                // Product handouts are matched with no hold or remove time check and no bind
                // values.
                if (searchProductHandouts) {
                    qb.addJoin("LEFT OUTER JOIN handouts ON pr.serverId = handouts.assignedId");
                    subQuery.append("OR IfNull(lower(handouts.title), '') LIKE '%[[@]]%'");
                }

                subQuery.append(")");
                qb.appendAnd(searchParser.getQuery(subQuery.toString()));
            }

            return qb.getQuery();
        }

        public String getBooksQuery() {
            QueryBuilder qb = new QueryBuilder("SELECT DISTINCT b.serverId as _id, 'book' as typeText, b.name as name, b.description, 0 as date, b.description as meta1, b.type as meta2, 0 as meta3, 0 as meta4 FROM books b");

            if (searchParser.getSearchTerms().size() > 0) {
                StringBuilder subQuery = new StringBuilder();
                subQuery.append("(");
                subQuery.append("IfNull(lower(b.name), '') LIKE '%[[@]]%' OR IfNull(lower(b.description), '') LIKE '%[[@]]%' OR IfNull(lower(b.type), '') LIKE '%[[@]]%'");
                subQuery.append(")");
                qb.append(searchParser.getQuery(subQuery.toString()));
            }

            return qb.getQuery();
        }

        /**
         * Future alerts are not filtered here; scoreResults drops them by their date.
         */
        public String getAlertsQuery() {
            QueryBuilder qb = new QueryBuilder("SELECT DISTINCT ca.serverId as _id, 'alert' as typeText, ca.title as name, ca.description, ca.date as date, ca.description as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM conferenceAlerts ca");

            if (searchParser.getSearchTerms().size() > 0) {
                StringBuilder subQuery = new StringBuilder();
                subQuery.append("(");
                subQuery.append("IfNull(lower(ca.title), '') LIKE '%[[@]]%' OR IfNull(lower(ca.description), '') LIKE '%[[@]]%'");
                subQuery.append(")");
                qb.append(searchParser.getQuery(subQuery.toString()));
            }

            return qb.getQuery();
        }

        /**
         * Search documents (Show Documents) and 'dailies' (Show Dailies)
         */
        public String getDocumentsDailiesQuery() {
            QueryBuilder qb = new QueryBuilder("SELECT DISTINCT doc.serverId as _id, doc.type as typeText, doc.name as name, '' as description, 0 as date, doc.url as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM documents doc");

            if (searchParser.getSearchTerms().size() > 0) {
                StringBuilder subQuery = new StringBuilder();
                subQuery.append("(");
                subQuery.append("IfNull(lower(doc.name), '') LIKE '%[[@]]%'");
                subQuery.append(")");
                qb.append(searchParser.getQuery(subQuery.toString()));
            }

            return qb.getQuery();
        }

        /**
         * Plain notes: the rowid is the id, the linked name is the title, and the note text is the
         * description. meta1 and meta2 give the note type and linked id that onItemClick uses to
         * reopen the note.
         */
        public String getNotesQuery() {
            QueryBuilder qb = new QueryBuilder("SELECT DISTINCT un.rowid as _id, 'note' as typeText, un.linkedName as name, un.notes as description, un.date as date, un.noteType as meta1, un.linkedId as meta2, 0 as meta3, un.evernoteRef as meta4");
            qb.addFrom("userNotes un");

            if (searchParser.getSearchTerms().size() > 0) {
                StringBuilder subQuery = new StringBuilder();
                subQuery.append("(");
                subQuery.append("IfNull(lower(un.linkedName), '') LIKE '%[[@]]%' OR IfNull(lower(un.notes), '') LIKE '%[[@]]%'");
                subQuery.append(")");
                qb.append(searchParser.getQuery(subQuery.toString()));
            }

            return qb.getQuery();
        }

        /**
         * Map notes have the constant name and type 'map' and the placeId as linked id. They match
         * on their own text or on any place whose name matches the terms, through the rowid list
         * from searchMapNames.
         */
        public String getMapNotesQuery() {
            QueryBuilder qb = new QueryBuilder("SELECT DISTINCT umn.rowid as _id, 'note' as typeText, 'map' as name, umn.notes as description, umn.date as date, 'map' as meta1, umn.placeId as meta2, 0 as meta3, umn.evernoteRef as meta4");
            qb.addFrom("userMapNotes umn");

            if (searchParser.getSearchTerms().size() > 0) {
                StringBuilder subQuery = new StringBuilder();
                subQuery.append("(");
                List<String> mapNamesResult = searchMapNames(activity, searchParser);
                if (mapNamesResult.size() > 0) {
                    // One placeholder is added per matching place. The bound values must line up
                    // with this count, once for each search term, as getQuery repeats the clause
                    // per term.
                    subQuery.append("umn.placeId IN (" + QueryBuilder.createQueryPlaceholders(mapNamesResult.size()) + ") OR ");
                    for (int i = 0; i < searchParser.getSearchTerms().size(); i++) {
                        queryParams.addAll(mapNamesResult);
                    }
                }
                subQuery.append("IfNull(lower(umn.notes), '') LIKE '%[[@]]%'");
                subQuery.append(")");
                qb.append(searchParser.getQuery(subQuery.toString()));
            }

            return qb.getQuery();
        }

        /**
         * Handout notes have an empty name, which scoring replaces with the handout's name. The
         * handout id and type go in meta2 and meta3, and owningId fills the meta4 slot.
         */
        public String getHandoutNotesQuery() {
            QueryBuilder qb = new QueryBuilder("SELECT DISTINCT uhn.rowid as _id, 'note' as typeText, '' as name, uhn.notes as description, uhn.date as date, 'handout' as meta1, uhn.handoutId as meta2, uhn.type as meta3, uhn.owningId as meta4");
            qb.addFrom("userHandoutNotes uhn");

            if (searchParser.getSearchTerms().size() > 0) {
                StringBuilder subQuery = new StringBuilder();
                subQuery.append("(");
                subQuery.append("IfNull(lower(uhn.notes), '') LIKE '%[[@]]%'");
                subQuery.append(")");
                qb.append(searchParser.getQuery(subQuery.toString()));
            }

            return qb.getQuery();
        }

        /**
         * meta1 is the screen body, scored as metadata, and meta2 is the screen name, used to open
         * it.
         */
        public String getCustomScreensQuery() {
            QueryBuilder qb = new QueryBuilder("SELECT DISTINCT scr.serverId as _id, 'screen' as typeText, scr.title as name, '' as description, 0 as date, scr.body as meta1, scr.name as meta2, 0 as meta3, 0 as meta4");
            qb.addFrom("customScreenCache scr");

            if (searchParser.getSearchTerms().size() > 0) {
                StringBuilder subQuery = new StringBuilder();
                subQuery.append("(");
                subQuery.append("IfNull(lower(scr.title), '') LIKE '%[[@]]%'");
                subQuery.append("OR IfNull(lower(scr.body), '') LIKE '%[[@]]%'");
                subQuery.append(")");
                qb.append(searchParser.getQuery(subQuery.toString()));
            }

            return qb.getQuery();
        }

        /**
         * Subcategories are excluded when the flag is off, and that filter applies only with
         * terms. Empty, hidden and non-exhibitor categories are always excluded.
         */
        public String getExhibitorCategoryQuery() {
            QueryBuilder qb = new QueryBuilder("SELECT DISTINCT c.serverId as _id, 'category' as typeText, c.name as name, '' as description, 0 as date, 0 as meta1, 0 as meta2, 0 as meta3, 0 as meta4");
            qb.addFrom("categories c");

            if (searchParser.getSearchTerms().size() > 0) {
                StringBuilder subQuery = new StringBuilder();
                subQuery.append("(");
                subQuery.append("IfNull(lower(c.name), '') LIKE '%[[@]]%'");
                subQuery.append(")");
                qb.append(searchParser.getQuery(subQuery.toString()));

                if (!searchExhibitorCategorySubcategories) {
                    qb.appendAnd("c.parentId = 0");
                }
            }

            qb.appendAnd("c.itemCount > 0");
            qb.appendAnd("c.hidden = 0");
            qb.appendAnd("c.categoryType = 'exhibitor'");

            return qb.getQuery();
        }

        /**
         * Weight 200 for titles, four times the metadata weight, so a title match outweighs an
         * averaged metadata match.
         */
        private double scoreTitle(String titleToScore) {
            return searchParser.score(titleToScore, 200);
        }

        /**
         * Weight 50; these scores are added up and averaged over wordsIndexed in scoreResults.
         */
        private double scoreMetaData(String metaData) {
            return searchParser.score(metaData, 50);
        }
    }

    /**
     * One result row. id and type come from the SQL, typeText and typeColor from the label tables,
     * and the note fields only for notes and screens.
     */
    private class FMSearchResult implements Comparable<FMSearchResult> {
        String id, type, name, description, typeText, evernoteRef;
        int typeColor;
        double score = 0;
        String noteType;
        String linkedId;
        String handoutType;

        public int compareTo(FMSearchResult b) {
            // Compares b's score with this one, so higher scores sort first. Example: scores 120
            // and 80 put the 120 result first.
            int scoreInt = Double.valueOf(b.score).compareTo(score);
            // Ties sort by trimmed name in reverse alphabetical order, since b's name is compared
            // with this one; a null name sorts after any named result.
            if (scoreInt == 0) {
                if (b.name == null) {
                    return -1;
                }

                if (name == null) {
                    return 1;
                }
                return b.name.trim().compareTo(name.trim());
            }
            return scoreInt;
        }
    }
}
