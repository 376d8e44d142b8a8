/*
 * Lists the user's notes in one screen, built from four note tables merged into a single SQL query
 * on a background task and grouped into a "Recent Notes" section plus one section per note type.
 * Each reload goes through populateNoteList, then filterList, then a fresh NoteSearchTask, whose
 * doInBackground reads the shared filter selection and grows the list of known note types.
 * onPostExecute then installs the adapter and refreshes the filter popup. A "noteUpdated" local
 * broadcast triggers the same reload, and tapping a row opens the note, a handout viewer or an
 * Evernote dialog, while each row's button opens the object the note is attached to. The filter
 * popup is built in populateActionBarMenuItems, and onPostExecute expects it to exist before it
 * swaps the popup's adapter.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONObject;

public class GlobalNotesFragment extends TimedSearchableListFragment {

    public static final String TAG = "GlobalNotesFragment";

    /**
     * Either the single entry "all" or a set of specific note types and/or "recent". The popup
     * click handler keeps "all" from being mixed with other entries, and both doInBackground and
     * the filter adapter read this list.
     */
    private ArrayList<String>	selectedFilterTypes;

    private ListView notesListView;
    /**
     * Replaced by filterList whenever a reload starts, because an AsyncTask can only be executed
     * once.
     */
    NoteSearchTask noteSearchTask;
    /**
     * Written on the UI thread in onPreExecute and read in doInBackground; it is null when the
     * search box is empty.
     */
    private String searchTerm;
    private ImageView overflowMenuIcon;
    private ImageView filterMenuIcon;

    private ListPopupWindow filterPopup;
    /**
     * Backs the filter popup, whose click handler indexes it by row position, so it must match the
     * array given to the popup's adapter; onPostExecute rebuilds it when new note types show up.
     */
    private String[] availableFilterTypesArray = {"all", "recent"};
    /**
     * Starts with "all" and "recent" and only ever grows as doInBackground meets note types it has
     * not seen. Its size differing from the array's length is the signal that the popup needs
     * rebuilding.
     */
    private ArrayList<String> availableFilterTypes;

    /**
     * Saved in onPause and restored after each reload so the list does not jump back to the top.
     */
    private int previousScrollPosition = 0;

    private JSONObject listMetrics;

    {
        // Runs before any constructor, so the fixed filter entries exist before the first query
        // adds types.
        fragmentTag = "GlobalNotesFragment";
        availableFilterTypes = new ArrayList<>();
        availableFilterTypes.add("all");
        availableFilterTypes.add("recent");
    }

    public GlobalNotesFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must happen before onResume calls populateNoteList, since doInBackground calls contains
        // on this list.
        resetSelectedFilterTypes();

        // Paired with the unregister in onDestroy; every "noteUpdated" broadcast while the
        // fragment exists reloads the list.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("noteUpdated"));
    }

    @Override
    public void onResume() {
        super.onResume();
        setTimedAction("Notes List");
        setSearchBoxHint(SyncEngine.localizeString(activity, "Notes", "Notes"));
        setActionBarTitle(SyncEngine.localizeString(activity,"Notes", "Notes"));
        helpManager.trigger("ch_tmpl_note_list");
        // The list is rebuilt on every resume, so edits made in other screens show up when
        // returning here.
        populateNoteList();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list view is only assigned by the first onPostExecute, so it can still be null if
        // the fragment pauses before a load finishes.
        if (notesListView != null)
            previousScrollPosition = notesListView.getFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Runs one load: onPreExecute reads the search text and shows progress on the UI thread,
     * doInBackground queries and groups notes into a sectioned adapter, and onPostExecute installs
     * it and updates the filter menu.
     */
    protected class NoteSearchTask extends AsyncTask<Void, Integer, ListAdapter> {
        @Override
        protected void onPreExecute() {
            searchTerm = etSearchText.getText().toString();
            // Turning an empty string into null makes an empty box count as no search, so it is
            // neither logged nor turned into a filter.
            if (searchTerm != null && searchTerm.isEmpty())
                searchTerm = null;

            searchProgress.setVisibility(View.VISIBLE);
            searchCancel.setVisibility(View.VISIBLE);
            searchHelp.setVisibility(View.GONE);

            // log non-empty searches
            if (searchTerm != null)
                UserDatabase.logAction(activity, "LocalSearch", searchTerm, "Notes List");
        }

        @Override
        protected ListAdapter doInBackground(Void... params) {

            // All four note tables live in the user database, so one UNION ALL query can merge
            // them.
            SQLiteDatabase db = UserDatabase.getDatabase(activity);

            // user notes
            QueryBuilder userNotesqb = new QueryBuilder(
                    "SELECT rowid, " +
                            "linkedName, " +
                            "linkedId, " +
                            "date, " +
                            "evernoteRef, " +
                            "notes, " +
                            "noteType, " +
                            "'' AS handoutType, " +
                            "'' AS owningId, " +
                            " CASE noteType " +
                            "    WHEN 'exhibitor' THEN 0 " +
                            "    WHEN 'event' THEN 1 " +
                            "    WHEN 'map' THEN 2 " +
                            "    WHEN 'handout' THEN 3 " +
                            "    WHEN 'general' THEN 4 " +
                            "    WHEN 'lead' THEN 5 " +
                            "    WHEN 'meeting' THEN 6 " +
                            "    WHEN 'ar_meeting' THEN 7 " +
                            "    WHEN 'friend' THEN 8 " +
                            "END AS typeOrder ");
            // The CASE gives the section order; a noteType not listed there gets a NULL typeOrder,
            // which SQLite sorts before every number in ascending order.
            userNotesqb.addFrom("userNotes");

            // user map notes
            QueryBuilder mapNotesqb = new QueryBuilder(
                    "SELECT rowid, " +
                            "'' AS linkedName, " +
                            "placeId AS linkedId, " +
                            "date, " +
                            "evernoteRef, " +
                            "notes, " +
                            "'map' AS noteType, " +
                            "'' AS handoutType, " +
                            "'' AS owningId, " +
                            "2 AS typeOrder ");
            // Map notes get typeOrder 2, the same as 'map' rows in userNotes, so both land in one
            // "Map Notes" section.
            mapNotesqb.addFrom("userMapNotes");

            // user handout notes
            QueryBuilder handoutNotesqb = new QueryBuilder(
                    "SELECT rowid, " +
                            "'' AS linkedName, " +
                            "handoutId AS linkedId, " +
                            "date, " +
                            "NULL AS evernoteRef, " +
                            "notes, " +
                            "'handout' AS noteType, " +
                            "type AS handoutType, " +
                            "owningId, " +
                            "3 as typeOrder " );
            handoutNotesqb.addFrom("userHandoutNotes");

            // user slide notes
            QueryBuilder slideNotesqb = new QueryBuilder(
                    "SELECT rowid, " +
                            "'' AS linkedName, " +
                            "presentationId AS linkedId, " +
                            "date, " +
                            "NULL AS evernoteRef, " +
                            "notes, " +
                            "'presentation' AS noteType, " +
                            "'' AS handoutType, " +
                            "slideId AS owningId, " +
                            "9 as typeOrder " );
            slideNotesqb.addFrom("userSlideData");
            // Slide rows exist even without note text, so only rows that actually hold notes are
            // listed.
            slideNotesqb.appendAnd("notes IS NOT NULL");

            // Holds only the place ids bound to the map query's placeholders; the other search
            // clauses add no parameters here.
            List<String> qParams = new ArrayList<String>();

            BooleanSearch search = new BooleanSearch(activity);
            search.setSearchString(searchTerm);

            // Without search terms no clause is appended and every note in every table is
            // returned.
            if (search.getSearchTerms().size() > 0) {
                // Matching is done on lowercased values with IfNull, so a NULL name or note text
                // compares as an empty string instead of dropping the row; [[@]] marks where
                // getQuery puts each term.
                String notesClause = "(" +
                        "IfNull(lower(userNotes.linkedName), '') LIKE '%[[@]]%' OR " +
                        "IfNull(lower(userNotes.notes), '') LIKE '%[[@]]%'" +
                        ")";
                userNotesqb.append(search.getQuery(notesClause));

                notesClause = "(" +
                        "IfNull(lower(notes), '') LIKE '%[[@]]%'" +
                        ")";
                handoutNotesqb.append(search.getQuery(notesClause));

                notesClause = "(" +
                        "IfNull(lower(notes), '') LIKE '%[[@]]%'" +
                        ")";
                slideNotesqb.append(search.getQuery(notesClause));

                // Map notes store only a place id, so place names are searched separately and
                // matching ids are fed back in.
                List<String> placeIds = UniversalSearchFragment.searchMapNames(activity, search);

                if (placeIds.size() > 0) {
                    int len = placeIds.size();
                    // One placeholder per id keeps the SQL and the parameter array in step; three
                    // matching places give three placeholders and three bound values.
                    mapNotesqb.append("linkedId IN (" +  QueryBuilder.createQueryPlaceholders(len) + ") ");
                    QueryBuilder.addParams(qParams, placeIds.toArray(new String[len]));
                }

                notesClause = "(" +
                        "IfNull(lower(userMapNotes.notes), '') LIKE '%[[@]]%' " +
                        "OR IfNull(lower(linkedName), '') LIKE '%[[@]]%'" +
                        ")";
                // append joins with OR, so either a matching place id or a text match lists the
                // note.
                mapNotesqb.append(search.getQuery(notesClause));
            }

            Cursor notesCursor = null;
            ArrayList<UniversalNote> allNotes;

            try {
                // Ordering by typeOrder, then noteType, keeps every note type in one contiguous
                // run, which the section loop below relies on to start a new section only when the
                // type changes.
                String sql =
                        userNotesqb.getQuery() + " UNION ALL " +
                                handoutNotesqb.getQuery() + " UNION ALL " +
                                slideNotesqb.getQuery() + " UNION ALL " +
                                mapNotesqb.getQuery() + " ORDER BY typeOrder, noteType";

                String[] sqlParams = qParams.toArray(new String[qParams.size()]);
                notesCursor = db.rawQuery(sql, sqlParams);
                // buildNoteList also closes the cursor; the finally block makes sure it is closed
                // if building throws.
                allNotes = buildNoteList(notesCursor);
            } finally {
                if (notesCursor != null)
                    notesCursor.close();
            }

            SeparatedListAdapter sla = new SeparatedListAdapter(activity);

            resetPreviousSection();
            // Starting with "recent" means the first note always differs in type and opens the
            // first type section, without flushing anything since the list is still empty.
            String sectionType = "recent";
            String sectionTitle = SyncEngine.localizeString(activity, "Recent Notes", "Recent Notes");

            // The recent section works on a sorted copy, so allNotes keeps its SQL order for the
            // type sections; with 25 notes, the 10 newest by modified date are kept.
            ArrayList<UniversalNote> listData = new ArrayList<UniversalNote>(allNotes);
            Collections.sort(listData);
            if (listData.size() > 10) {
                listData = new ArrayList<UniversalNote>(listData.subList(0, 10));
            }

            // The recent section appears only when "all" or "recent" is selected, and never empty.
            if ((selectedFilterTypes.contains("all") || selectedFilterTypes.contains("recent")) && listData.size() > 0) sla.addSection(sectionTitle, new NoteListAdapter(activity, listData));

            listData = new ArrayList<UniversalNote>();

            // Walks the notes in type order, collecting consecutive notes of one type into
            // listData and flushing it as a section whenever the type changes.
            for (UniversalNote t : allNotes) {
                if (!t.noteType.equalsIgnoreCase(sectionType)) {
                    // New types found here become filter-menu entries; onPostExecute notices the
                    // larger list and rebuilds the popup.
                    if (!availableFilterTypes.contains(t.noteType))
                        availableFilterTypes.add(t.noteType);
                    if (listData.isEmpty() == false) {
                        // A finished section is only added if its type passes the filter, but its
                        // notes are discarded either way.
                        if (selectedFilterTypes.contains("all") || selectedFilterTypes.contains(sectionType)) sla.addSection(sectionTitle, new NoteListAdapter(activity, listData));
                        listData = new ArrayList<UniversalNote>();
                    }
                    sectionType = t.noteType;
                    // "ar_meeting" is titled like a meeting, giving "%%Meeting%% Notes", while
                    // "exhibitor" gives "%%Exhibitor%% Notes".
                    String displayType = WordUtils.capitalizeFully(t.noteType.equals("ar_meeting") ? "meeting"  : sectionType);
                    sectionTitle = SyncEngine.localizeString(activity, "%%" + displayType + "%% Notes");
                }
                listData.add(t);
            }
            // The loop only flushes on a type change, so the last run of notes must be added here.
            if (!listData.isEmpty() && (selectedFilterTypes.contains("all") || selectedFilterTypes.contains(sectionType)))
                sla.addSection(sectionTitle, new NoteListAdapter(activity, listData));

            return sla;
        }

        @Override
        protected void onPostExecute(ListAdapter listAdapter) {
            // Looked up again on every load, because the view comes from parentView rather than
            // being kept between loads.
            notesListView = (ListView) parentView.findViewById(android.R.id.list);
            notesListView.setAdapter(listAdapter);

            notesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    openNote(adapterView, position);
                }
            });

            // Since the type list only grows, a size mismatch means new types were found. For
            // example, finding exhibitor, event and map notes takes it from 2 entries to 5, and
            // the popup gets a new adapter over the copied array.
            if (availableFilterTypesArray.length != availableFilterTypes.size()) {
                availableFilterTypesArray = new String[availableFilterTypes.size()];
                for (int i = 0; i < availableFilterTypes.size(); i++) {
                    availableFilterTypesArray[i] = availableFilterTypes.get(i);
                }
                filterPopup.setAdapter(new NoteFilterOverflowAdapter(activity, R.layout.popout_menu_row, availableFilterTypesArray));
            }

            // Restores the first visible row saved in onPause; it is applied after the new adapter
            // so the position refers to the new rows.
            notesListView.setSelection(previousScrollPosition);

            searchProgress.setVisibility(View.GONE);
            searchCancel.setVisibility(View.GONE);
            searchHelp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each section of the separated adapter gets its own instance over just that section's notes.
     */
    public class NoteListAdapter extends BaseAdapter {
        Context ctx;
        List<UniversalNote> notes;
        LinearLayout.LayoutParams params;
        ContentDescriptionManager cdm;

        public NoteListAdapter(Context ctx, List<UniversalNote> notes) {
            this.ctx = ctx;
            this.notes = notes;
        }

        @Override
        public int getCount() {
            return notes.size();
        }

        @Override
        public Object getItem(int i) {
            return notes.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; row clicks use the position and getItem instead.
            return 0;
        }


        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Rows are recycled through the holder, so earlier settings such as caption text and
            // visibility carry over unless a branch below sets them again.
            View v = convertView;
            ListViewHolder holder;
            final UniversalNote currentNote = (UniversalNote) getItem(i);

            if (v == null) {
                v = ListUtils.getListLayout(ctx);
                holder = new ListViewHolder();
                holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
                holder.listDate = (TextView) v.findViewById(R.id.list_timestamp);
                holder.adornmentTimestamp = (ImageView)v.findViewById(R.id.adornmentTimestamp);

                holder.associatedObjectButton = (LinearLayout) v.findViewById(R.id.associated_object_button);
                holder.associatedObjectButtonTitle = (TextView) v.findViewById(R.id.associated_object_button_title);

                LinearLayout content = (LinearLayout)v.findViewById(R.id.content_cell);
                // Removes the top and bottom padding of the content cell once, when the row is
                // first inflated.
                content.setPadding(content.getPaddingLeft(), 0, content.getPaddingRight(), 0);

                v.setTag(holder);
            } else {
                holder = (ListViewHolder) v.getTag();
            }

            // General notes have no linked object, so a fixed localized title replaces the linked
            // name.
            if (currentNote.noteType.equals("general")) {
                holder.listTitle.setText(SyncEngine.localizeString(activity, "General Note", "General Note"));
            } else {
                holder.listTitle.setText(currentNote.linkedName);
            }

            holder.listDate.setVisibility(currentNote.modifiedDate != null ? View.VISIBLE : View.GONE);
            // Shows the full day name, abbreviated month, day of month and a 12-hour time with its
            // AM/PM marker; the date line is hidden when parsing gave no date.
            SimpleDateFormat df = new SimpleDateFormat("EEEE, MMM d hh:mm aaa");
            if (currentNote.modifiedDate != null)
                holder.listDate.setText("Modified:  " + df.format(currentNote.modifiedDate));

            // For presentation notes the caption is the title of the event the presentation
            // belongs to, which buildNoteList stored in linkedHandoutObjectName.
            if (currentNote.noteType.equals("presentation")) {
                if (currentNote.linkedHandoutObjectName != null) {
                    holder.listCaption.setText(currentNote.linkedHandoutObjectName);
                    holder.listCaption.setVisibility(View.VISIBLE);
                }
            } else if (currentNote.evernoteRef == null && currentNote.noteText != null && !currentNote.noteText.isEmpty()) {
                String textToDisplay = "";

                // show the first non-empty line, marked as truncated if more lines follow
                String[] lines = currentNote.noteText.split("\\n");
                // With text "\n\nHello\nWorld" the split gives "", "", "Hello", "World", so the
                // caption is "Hello..."; "Hello\n" shows "Hello" with no ellipsis, because split
                // drops trailing empty strings.
                for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                    if (!lines[lineIndex].isEmpty()) {
                        textToDisplay = lines[lineIndex];
                        if (lineIndex < lines.length - 1)
                            textToDisplay += "...";
                        break;
                    }
                }

                // The caption is set to fill the row's width before the preview text is shown.
                holder.listCaption.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                holder.listCaption.setText(textToDisplay);
                holder.listCaption.setVisibility(View.VISIBLE);
                holder.adornmentTimestamp.setVisibility(View.GONE);

            } else if (currentNote.evernoteRef != null && !currentNote.evernoteRef.isEmpty()) {
                // The note's text lives in Evernote, so a fixed caption and the Evernote badge
                // stand in for a preview.
                holder.listCaption.setText(SyncEngine.localizeString(activity, "Contents in Evernote", "Contents in Evernote"));
                holder.listCaption.setVisibility(View.VISIBLE);
                holder.adornmentTimestamp.setVisibility(View.VISIBLE);
                holder.adornmentTimestamp.setImageResource(R.drawable.evernote_adornment_icon);
            } else {
                holder.listCaption.setVisibility(View.GONE);
                holder.adornmentTimestamp.setVisibility(View.GONE);
            }

            String objectType = currentNote.handoutType.equals("event")?"event" : currentNote.handoutType;
            // Handouts attached to a product, event or exhibitor name that object. A "product"
            // handout shows "Product: <name>" and a button "Open Product", overriding any caption
            // set above.
            if (currentNote.noteType.equals("handout") && !currentNote.handoutType.equals("document")) {
                String formattedObjType = WordUtils.capitalizeFully(objectType);
                holder.listCaption.setText(SyncEngine.localizeString(activity, "%%" + formattedObjType + "%%") + ": " + currentNote.linkedHandoutObjectName);
                holder.associatedObjectButtonTitle.setText(SyncEngine.localizeString(activity, "Open", "Open") + " " + SyncEngine.localizeString(activity, "%%" + formattedObjType + "%%"));
            } else {
                // The button label matches what openAssociatedObject opens, which is why
                // presentation notes say "Open Event".
                String noteType = currentNote.noteType;
                if (currentNote.noteType.equals("ar_meeting"))
                    noteType = "meeting";
                else if (currentNote.noteType.equals("presentation"))
                    noteType = "event";

                String formattedObjType = WordUtils.capitalizeFully(noteType);
                holder.associatedObjectButtonTitle.setText(SyncEngine.localizeString(activity, "Open %%" + formattedObjType + "%%"));
            }

            ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);

            // Set on every bind, because a recycled row must open the note it now shows, not the
            // one it was first created for.
            holder.associatedObjectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAssociatedObject(currentNote);
                }
            });

            // General notes have nothing to open, so their button is hidden.
            if (currentNote.noteType.equals("general"))
                holder.associatedObjectButton.setVisibility(View.GONE);
            else
                holder.associatedObjectButton.setVisibility(View.VISIBLE);

            return v;
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any component that saves a note can send this action to refresh the list while the
            // fragment is alive.
            if (action.equals("noteUpdated")) {
                populateNoteList();
            }
        }
    };

    public void populateNoteList() {
        // Search UI settings are fetched again on each reload before the query starts.
        listMetrics = SyncEngine.getListMetrics(activity, "default");
        initSearchUI(listMetrics);

        filterList();
    }

    /**
     * After these two checks, execute always runs on a task that has never started. A newly
     * created task reports PENDING, so a task made on the first branch is also cancelled and
     * replaced, and a running one is cancelled so its result does not overwrite the new one.
     */
    @Override
    public void filterList() {
        if (noteSearchTask == null || noteSearchTask.getStatus() == AsyncTask.Status.FINISHED) {
            noteSearchTask = new NoteSearchTask();
        }
        if (noteSearchTask.getStatus() == AsyncTask.Status.RUNNING || noteSearchTask.getStatus() == AsyncTask.Status.PENDING) {
            noteSearchTask.cancel(true);
            noteSearchTask = new NoteSearchTask();
        }
        noteSearchTask.execute();
    }

    @Override
    public void cancelSearch() {
        super.cancelSearch();

        // Only running or pending tasks are cancelled; a finished task is left alone.
        if (noteSearchTask != null && (noteSearchTask.getStatus() == AsyncTask.Status.RUNNING || noteSearchTask.getStatus() == AsyncTask.Status.PENDING)) {
            noteSearchTask.cancel(true);
        }
    }

    /**
     * Creates a new list instead of clearing, so any reference taken earlier keeps its old
     * contents.
     */
    private void resetSelectedFilterTypes() {
        selectedFilterTypes = new ArrayList<>();
        selectedFilterTypes.add("all");
    }

    /**
     * Turns the merged rows into UniversalNote objects, joining in names from the content database
     * by type. Dates are stored in two forms: map and userNotes rows hold a yyMMddHHmm digit
     * string kept as a number, and handout and presentation rows hold epoch seconds.
     */
    private ArrayList<UniversalNote> buildNoteList(Cursor notesCursor) {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyMMddHHmm");
        dateformat.setTimeZone(TimeZone.getDefault());

        ArrayList<UniversalNote> result = new ArrayList<UniversalNote>();
        while (notesCursor.moveToNext()) {
            QueryResults data = null;

            UniversalNote note  = new UniversalNote();
            note.id = notesCursor.getInt(0);
            note.linkedName = notesCursor.getString(1);
            note.linkedId = notesCursor.getString(2);

            // Column 3 is read as a long for both date forms; it is parsed as digits or multiplied
            // to milliseconds depending on type, so 1000 seconds becomes 1,000,000 ms.
            Long modifiedDate = notesCursor.getLong(3);
            note.evernoteRef = notesCursor.getString(4);
            note.noteText = notesCursor.getString(5);
            note.noteType = notesCursor.getString(6);
            note.handoutType = notesCursor.getString(7);
            note.linkedHandoutObjectId = notesCursor.getString(8);

            // Map rows carry a places rowid as linkedId; when found, it is swapped for the place's
            // server id and name, which openAssociatedObject puts in the map URI.
            if (note.noteType.equals("map")) {
                data = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM places WHERE rowid = ?", new String[]{note.linkedId});
                if (data.moveToNext()) {
                    note.linkedName = data.getString(0);
                    note.linkedId = data.getString(1);
                }
                try {
                    // Parsing the digits of the stored number with the yyMMddHHmm pattern; a
                    // failure is printed and leaves modifiedDate null, which sorts the note last
                    // among the recent notes.
                    note.modifiedDate = dateformat.parse(modifiedDate.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (note.noteType.equals("handout")) {
                // The handout's own name becomes the row title, while the object it belongs to is
                // looked up separately below.
                note.linkedName = UserDatabase.getHandoutName(activity, note.linkedId, note.handoutType, FMDatabase.getDatabase(activity));
                note.modifiedDate = new Date(modifiedDate*1000);

                // Only event, product and exhibitor owners are looked up; other handout types
                // leave data null and linkedHandoutObjectName unset.
                switch (note.handoutType) {
                    case "event":
                        data = FMDatabase.getDatabase(activity).rawQuery("SELECT title, serverId FROM events WHERE serverId = ?", new String[]{note.linkedHandoutObjectId});
                        break;
                    case "product":
                        data = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM products WHERE serverId = ?", new String[]{note.linkedHandoutObjectId});
                        break;
                    case "exhibitor":
                        data = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM exhibitors WHERE serverId = ?", new String[]{note.linkedHandoutObjectId});
                        break;
                }

                if (data != null && data.moveToNext()) {
                    note.linkedHandoutObjectName = data.getString(0);
                    note.linkedHandoutObjectId = data.getString(1);
                }

            } else if (note.noteType.equals("presentation")) {
                // The LEFT JOIN keeps a presentation even without a matching event, in which case
                // the event title becomes an empty string and the event id may be null.
                data = FMDatabase.getDatabase(activity).rawQuery(
                        "SELECT p.title, e.title, e.serverId " +
                                "FROM presentations p " +
                                "LEFT JOIN events e " +
                                "ON p.eventId = e.serverId " +
                                "WHERE p.serverId = ?",
                        new String[]{note.linkedId}
                );
                if (data != null && data.moveToNext()) {
                    note.linkedName = data.isNull(0) ? "" : data.getString(0);
                    note.linkedHandoutObjectName = data.isNull(1) ? "" : data.getString(1);
                    note.linkedHandoutObjectId = data.getString(2);
                }
                note.modifiedDate = new Date(modifiedDate*1000);
            } else {
                try {
                    note.modifiedDate = dateformat.parse(modifiedDate.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A note without a linked name is titled with its localized type name, so no row is
            // left without a title.
            if (note.linkedName == null || note.linkedName.isEmpty()) {
                note.linkedName = SyncEngine.localizeString(activity, note.noteType, note.noteType);
            }

            result.add(note);
        }

        notesCursor.close();
        return result;
    }

    /**
     * Handout notes open the viewer or a combined notes page, Evernote-linked notes ask to open or
     * unlink, and every other note opens in NotesFragment.
     */
    private void openNote(AdapterView<?> adapterview, int i) {
        UserDatabase.logAction(activity, "Note opened from Notes List");
        final UniversalNote currentNote = (UniversalNote) adapterview.getAdapter().getItem(i);

        if (currentNote.noteType.equals("handout")) {
            try {
                // The cast fails with ClassCastException if the host is another activity type;
                // that is caught and the note still opens.
                ScreenRendererActivity rendererActivity = (ScreenRendererActivity) activity;
                rendererActivity.disableSplashScreen();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (PDFViewer.handoutExists(activity, currentNote.linkedId, currentNote.handoutType)) {
                PDFViewer.handlePDFAction(activity, currentNote.linkedId, currentNote.handoutType);
            } else {
                // Without a stored file, all notes for the handout are joined as HTML, so two
                // notes "a" and "b" become "a<br><br>b<br><br>".
                if (UserDatabase.handoutHasNotes(activity, currentNote.linkedId, currentNote.handoutType)) {
                    List<String> noteTexts = UserDatabase.getAllHandoutNoteText(activity, currentNote.linkedId, currentNote.handoutType);

                    Bundle notesExpanded = new Bundle();
                    notesExpanded.putString("title", currentNote.name);
                    String body = "";
                    for (String noteText : noteTexts) {
                        body += noteText;
                        body += "<br><br>";
                    }
                    notesExpanded.putString("text", body);

                    TimedFragment frag = new SimpleWebTextFragment();
                    frag.setArguments(notesExpanded);

                    if (activity != null && activity instanceof FragmentLauncher) ((PanesActivity) activity).addFragment(getCurrentFragment(), frag);
                }
            }
        } else if (NotesConveniences.useEvernote(activity) && currentNote.evernoteRef != null && !currentNote.evernoteRef.isEmpty()) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle(SyncEngine.localizeString(activity, "Open Evernote?", "Open Evernote?"));
            alertDialog.setMessage(SyncEngine.localizeString(activity, "Do you want to open this note, or unlink this Evernote from the app.  (The note will not be deleted from Evernote.)", "Do you want to open this note, or unlink this Evernote from the app.  (The note will not be deleted from Evernote.)"));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, SyncEngine.localizeString(activity, "OPEN", "OPEN"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            NotesConveniences.openEvernote(activity, null, currentNote.noteType, currentNote.linkedId, currentNote.linkedName, String.valueOf(currentNote.id), null, null);
                        }
                    });

            // Unlinking deletes the local row by rowid, from userMapNotes for map notes and
            // userNotes otherwise, then reloads; the Evernote note itself is not touched.
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, SyncEngine.localizeString(activity, "UNLINK EVERNOTE", "UNLINK EVERNOTE"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentNote.noteType.equals("map")) {
                                UserDatabase.getDatabase(activity).execSQL("DELETE FROM userMapNotes WHERE rowid = ?", new String[]{String.valueOf(currentNote.id)});
                            } else {
                                UserDatabase.getDatabase(activity).execSQL("DELETE FROM userNotes WHERE rowid = ?", new String[]{String.valueOf(currentNote.id)});
                            }
                            dialog.dismiss();
                            populateNoteList();
                        }
                    });

            alertDialog.show();
        } else {
            // Both mapNoteId and noteId carry the same rowid, so NotesFragment can find the note
            // whichever table it came from.
            NotesFragment notefrag = new NotesFragment();

            Bundle contentData  = new Bundle();
            contentData.putString("linkedId", currentNote.linkedId);
            contentData.putString("linkedName", currentNote.linkedName);
            contentData.putString("type", currentNote.noteType);
            contentData.putString("mapNoteId", String.valueOf(currentNote.id));
            contentData.putString("noteId", String.valueOf(currentNote.id));
            notefrag.setArguments(contentData);

            if (activity != null && activity instanceof FragmentLauncher) ((PanesActivity) activity).addFragment(this, notefrag);
        }
    }

    /**
     * Builds an app-scheme URI per note type and hands it to the URI launcher; lead notes open a
     * fragment directly, and types with no case, such as general, do nothing.
     */
    private void openAssociatedObject(UniversalNote note) {
        switch (note.noteType) {
            case "friend":
                PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://friend?id=" + note.linkedId), this);
                break;

            case "map":
                PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://map?map=" + note.linkedId), this);
                break;

            case "lead":
                Bundle b = new Bundle();
                b.putString("badgeId", note.linkedId);
                LeadDetailFragment ldt = new LeadDetailFragment();
                ldt.setArguments(b);
                addFragment(ldt);
                break;

            case "presentation":
                // Presentation notes open their parent event, using the event id found in
                // buildNoteList rather than the presentation id.
                PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://event?event=" + note.linkedHandoutObjectId), this);
                break;

            case "event":
                PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://event?event=" + note.linkedId), this);
                break;

            case "handout":
                // Document handouts open in the PDF viewer; other handouts open the product, event
                // or exhibitor that owns them.
                if (note.handoutType.equals("document")) {
                    PDFViewer.handlePDFAction(activity, note.linkedId, note.handoutType);
                    break;
                }
                // otherwise open the object the handout belongs to
                switch (note.handoutType) {
                    case "product":
                        PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://product?product=" + note.linkedHandoutObjectId), this);
                        break;
                    case "event":
                        PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://event?event=" + note.linkedHandoutObjectId), this);
                        break;
                    case "exhibitor":
                        PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + note.linkedHandoutObjectId), this);
                        break;
                }
                break;

            case "meeting":
                PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://meetingNote?meetingid=" + note.linkedId), this);
                break;

            case "ar_meeting":
                PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://arMeeting?meetingId=" + note.linkedId), this);
                break;

            case "exhibitor":
                PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + note.linkedId), this);
                break;
        }
    }

    /**
     * This is where filterPopup is created, using whatever filter types are known at that moment.
     */
    @Override
    protected void populateActionBarMenuItems(List<View> viewList) {
        viewList.add(getNotesOverflowMenu());
        viewList.add(getFilterOverflowPopupMenu(availableFilterTypesArray));
    }

    private ImageView getNotesOverflowMenu() {
        if (overflowMenuIcon == null)
            overflowMenuIcon = new ImageView(activity);

        ImageView menuButton = getBaseOverflowMenu(overflowMenuIcon,
                new String[]{SyncEngine.localizeString(activity, "Email My Show Summary", "Email My Show Summary"), SyncEngine.localizeString(activity, "Add Note", "Add Note")},
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Row 0 emails the show summary; any other row starts a new general note
                        // with empty ids.
                        if (position == 0) {
                            ShowSummary.emailShowSummary(activity);
                        } else {
                            NotesFragment notefrag = new NotesFragment();
                            Bundle contentData  = new Bundle();
                            contentData.putString("linkedId", "");
                            contentData.putString("linkedName", "");
                            contentData.putString("noteId", "");
                            contentData.putString("type", "general");
                            notefrag.setArguments(contentData);

                            if (activity != null && activity instanceof FragmentLauncher) ((PanesActivity) activity).addFragment(GlobalNotesFragment.this, notefrag);
                        }
                    }
                });
        menuButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.share));
        return menuButton;
    }

    /**
     * The icon is created once and reused, but a new popup is built on every call and replaces the
     * previous one.
     */
    private ImageView getFilterOverflowPopupMenu(String[] menuItems) {
        if (filterMenuIcon == null)
            filterMenuIcon = new ImageView(activity);

        // LinearLayout.LayoutParams takes pixel sizes, so the icon is 24 by 24 pixels on every
        // screen density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);
        filterMenuIcon.setLayoutParams(params);

        filterPopup = new ListPopupWindow(activity);
        filterPopup.setAdapter(new NoteFilterOverflowAdapter(activity, R.layout.popout_menu_row, menuItems));

        filterMenuIcon.setTag("FilterOverflow");
        filterMenuIcon.setImageDrawable(listPopoutMenuIcon);

        filterPopup.setAnchorView(filterMenuIcon);
        int overflowWidthDimension = activity.getResources().getDimensionPixelSize(R.dimen.overflow_width);
        filterPopup.setWidth(overflowWidthDimension);
        filterPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        filterPopup.setModal(true);
        filterPopup.setVerticalOffset(20);
        filterMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterPopup.show();
            }
        });

        filterPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Starting from ["all"], tapping "event" gives ["event"], tapping "map" gives
                // ["event", "map"], tapping "event" again gives ["map"], and tapping "all" resets
                // to ["all"].
                if (availableFilterTypesArray[position].equals("all")) {
                    // Replace filter list with [ "all" ]
                    selectedFilterTypes =  new ArrayList<>();
                    selectedFilterTypes.add("all");
                } else { // remove "all" from filter types
                    selectedFilterTypes.remove("all");

                    if (selectedFilterTypes.contains(availableFilterTypesArray[position])) {
                        selectedFilterTypes.remove(availableFilterTypesArray[position]);
                    } else {
                        selectedFilterTypes.add(availableFilterTypesArray[position]);
                    }
                }

                // The selection is logged comma-joined, such as "event,map".
                String filterDescription = "";
                for (int i = 0; i < selectedFilterTypes.size(); i++) {
                    filterDescription += selectedFilterTypes.get(i);
                    if (i != selectedFilterTypes.size() - 1)
                        filterDescription += ",";
                }
                UserDatabase.logAction(activity, "Notes List Filters Applied", filterDescription);

                // Redraws the check marks for the new selection before reloading the list with it.
                filterPopup.getListView().invalidateViews();
                filterList();
            }
        });
        return filterMenuIcon;
    }

    /**
     * Draws filter rows with a localized label and a check mark that reflects selectedFilterTypes.
     */
    private class NoteFilterOverflowAdapter extends ArrayAdapter<String> {
        private String[] objects;
        private Context ctx;
        private int resource;

        public NoteFilterOverflowAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
            this.ctx = context;
            this.resource = resource;
            this.objects = objects;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            String displayFilterName = null;
            ListViewHolder holder;

            if (v == null) {
                v = LayoutInflater.from(ctx).inflate(resource, parent, false);
                holder = new ListViewHolder();
                holder.listTitle = (TextView) v.findViewById(R.id.tvTitle);
                holder.listImage = (ImageView) v.findViewById(androidx.appcompat.R.id.checkbox);
                v.setTag(holder);
            } else {
                holder = (ListViewHolder) v.getTag();
            }

            // Fixed entries and "general" use their own name, "ar_meeting" shows as "Meeting", and
            // any other type is pluralised, so "event" looks up "%%events%%" with fallback
            // "events" and shows "Events".
            switch (objects[position].toLowerCase()) {
                case "general":
                case "all":
                case "recent":
                    displayFilterName = WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "%%" + objects[position] + "%%", objects[position]));
                    break;
                case "ar_meeting":
                    displayFilterName = WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "meeting", "meeting"));
                    break;
                default:
                    displayFilterName = WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "%%" + objects[position] + "s%%", objects[position] + "s"));
                    break;
            }

            holder.listTitle.setText(displayFilterName);

            // While "all" is selected only the "all" row is checked; otherwise a row is checked
            // exactly when its type is in the selection.
            if (selectedFilterTypes.contains("all")) { // filters are set to "all"
                if (objects[position].equals("all")) { // and this is the all row
                    holder.listImage.setImageResource(R.drawable.checked);
                } else { // but this particular item is not all
                    holder.listImage.setImageResource(R.drawable.unchecked);
                }

            } else {  // filters are not "all"
                if (selectedFilterTypes.contains(objects[position])) { // This is one of the filters
                    holder.listImage.setImageResource(R.drawable.checked);
                } else { // This particular item is not part of the filters
                    holder.listImage.setImageResource(R.drawable.unchecked);
                }
            }
            return v;
        }
    }

    /**
     * One row of the merged query, with names and dates added by buildNoteList and an ordering by
     * modified date used for the recent section.
     */
    private class UniversalNote extends SortableListData {
        public int id;
        public Date modifiedDate;
        public String noteText;
        public String noteType;
        public String linkedId;
        public String linkedHandoutObjectId;
        public String linkedHandoutObjectName;
        public String linkedName;
        public String evernoteRef;
        public String handoutType;

        @Override
        public int compareTo(SortableListData another) {
            // Newest first: the other note's date comes first in the comparison. Notes with a
            // null date sort last.
            if (another instanceof UniversalNote) {
                UniversalNote next = (UniversalNote) another;
                if (next.modifiedDate == null || this.modifiedDate == null)
                    return (next.modifiedDate == null ? 0 : 1) - (this.modifiedDate == null ? 0 : 1);
                // Comparing the other date against this one reverses the natural order, so a newer
                // note returns a negative value and comes first.
                return next.modifiedDate.compareTo(this.modifiedDate);
            } else {
                return super.compareTo(another);
            }
        }
    }
}
