/*
 * Shows the map places that hold booths of the user's bookmarked exhibitors, each with a count of
 * booths still to visit. On every resume a background task collects the bookmarked exhibitor ids
 * from the user database, counts distinct booths per place in the event database, then reruns that
 * count for visited exhibitors and copies it onto the matching places. The finished list goes into
 * placeList and is wrapped in an adapter whose first row is an instructions header. Tapping a
 * place opens the to-visit fragment for it, and a local "hitlistUpdated" broadcast rebuilds the
 * list.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class HitListPlacesFragment extends TimedFragment {

    public static final String TAG = "HitListPlacesFragment";
    /**
     * Latest places built by updatePlacesList; it is replaced as a whole, never edited in place.
     */
    public ArrayList<HitListPlace> placeList;
    String placeId;

    public HitListPlacesFragment() {
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.exhibitors_list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Hit List Places");
        // The shared list layout has a search field, which this screen does not use.
        findViewById(R.id.searchText).setVisibility(View.GONE);
        setHasOptionsMenu(true);
        // Registered here and removed only in onDestroy, so a broadcast that arrives while the
        // fragment is paused still reloads the list.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("hitlistUpdated"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up bookmarks and visits changed on other screens.
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    private void init() {
        new InitHitListPlaces().execute();
    }

    /**
     * Builds the id list that callers put inside SQL IN (...) clauses; handleHitListAction reads a
     * zero-length result as no bookmarks. Tags count when isDeleted is 0 or NULL.
     */
    public static String bookmarkedExhibitorServerIds(Context context) {
        Set<String> serverIds = new HashSet<String>();
        Cursor cursor = null;

        try {
            cursor = UserDatabase.getDatabase(context)
                    .rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted = 0 " +
                            "OR isDeleted IS NULL", null);
            // The set keeps each exhibitor once even if it was tagged more than once.
            while (cursor.moveToNext()) {
                String exhibitorServerId = cursor.getString(0);
                if (!serverIds.contains(exhibitorServerId)) {
                    serverIds.add(exhibitorServerId);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Product bookmarks only count when this feature flag is on; it defaults to off.
        if (SyncEngine.isFeatureEnabled(context, "quickListAddProductBookmarks", false)) {
            StringList productServerIds = new StringList();
            try {
                cursor = UserDatabase.getDatabase(context)
                        .rawQuery("SELECT serverId FROM userProductBookmarks WHERE " +
                                "isDeleted = 0 OR isDeleted IS NULL", null);
                while (cursor.moveToNext()) {
                    productServerIds.append(cursor.getString(0));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Skips the products query when there are no product bookmarks, so no empty IN list is
            // run.
            if (productServerIds.length() > 0) {
                // Maps each bookmarked product to its exhibitor, so an exhibitor with a bookmarked
                // product counts as bookmarked.
                QueryResults q = FMDatabase.getDatabase(context).rawQuery("SELECT exhibitorId FROM products WHERE serverId IN ( " + productServerIds.toString() + ")", null);
                while (q.moveToNext()) {
                    String exhibitorId = q.getString(0);
                    if (!serverIds.contains(exhibitorId)) {
                        serverIds.add(exhibitorId);
                    }
                }
            }
        }

        return new StringList(serverIds).toString();
    }

    /**
     * Runs on a background thread from both AsyncTasks. Pass one gives each place its number of
     * distinct booths for bookmarked exhibitors; pass two counts only visited exhibitors. If a
     * place has 5 such booths and 2 belong to visited exhibitors, it ends with booths = 5 and
     * visited = 2.
     */
    protected void updatePlacesList() {
        String sql = String.format("SELECT count(DISTINCT booths.serverId), places.name, places.serverId" +
                " FROM places" +
                " INNER JOIN booths" +
                " ON booths.placeId = places.serverId" +
                " INNER JOIN boothAssignments" +
                " ON boothAssignments.boothId = booths.serverId" +
                " INNER JOIN exhibitors" +
                " ON boothAssignments.assignedId = exhibitors.serverId" +
                " WHERE exhibitors.serverId IN (%s)" +
                " AND boothAssignments.assignedType = 'exhibitor'" +
                " GROUP BY places.name" +
                " ORDER BY places.sortText COLLATE NOCASE", bookmarkedExhibitorServerIds(activity));
        QueryResults placeCursor = FMDatabase.getDatabase(activity).rawQuery(sql, null);
        ArrayList<HitListPlace> placeList = new ArrayList<HitListPlace>();
        // Row columns are 0 = booth count, 1 = place name, 2 = place serverId, as HitListPlace
        // reads them.
        while (placeCursor.moveToNext()) {
            placeList.add(new HitListPlace(placeCursor));
        }
        // Same query, limited to visited exhibitors, so column 0 now counts visited booths per
        // place.
        String sql2 = String.format("SELECT count(DISTINCT booths.serverId), places.name, places.serverId" +
                " FROM places" +
                " INNER JOIN booths" +
                " ON booths.placeId = places.serverId" +
                " INNER JOIN boothAssignments" +
                " ON boothAssignments.boothId = booths.serverId" +
                " INNER JOIN exhibitors" +
                " ON boothAssignments.assignedId = exhibitors.serverId" +
                " WHERE exhibitors.serverId IN (%s)" +
                " AND boothAssignments.assignedType = 'exhibitor'" +
                " GROUP BY places.name" +
                " ORDER BY places.sortText COLLATE NOCASE", visitedExhibitorServerIds());
        QueryResults visitedCursor = FMDatabase.getDatabase(activity).rawQuery(sql2, null);
        // Matches by place serverId; a place with no visited row keeps visited = 0.
        while (visitedCursor.moveToNext()) {
            String serverId = visitedCursor.getString(2);
            for (HitListPlace p : placeList) {
                if (serverId.equals(p.serverId)) {
                    p.visited = visitedCursor.getInt(0);
                    break;
                }
            }
        }

        // Assigned only after both passes, so an adapter built afterwards never sees half-filled
        // counts.
        this.placeList = placeList;
    }

    /**
     * Returns visited exhibitors that are also bookmarked, each in single quotes, so the result
     * can go straight into an IN clause. The join also requires a tag row for the exhibitor.
     */
    public String visitedExhibitorServerIds() {
        Set<String> visitedServerIds = new HashSet<String>();
        Cursor cursor = null;

        try {
            cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT userExhibitorVisits.exhibitorServerId FROM userExhibitorVisits INNER JOIN userExhibitorTags ON userExhibitorVisits.exhibitorServerId = userExhibitorTags.exhibitorServerId WHERE userExhibitorVisits.exhibitorServerId IN ( " + bookmarkedExhibitorServerIds(activity) + ") AND (userExhibitorVisits.isDeleted = 0 or userExhibitorVisits.isDeleted is null)", null);
            while (cursor.moveToNext()) {
                visitedServerIds.add("'" + cursor.getString(0) + "'");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Set.toString gives "['12', '40']"; stripping the brackets leaves "'12', '40'" (order not
        // fixed). An empty set gives an empty string.
        return visitedServerIds.toString().replaceAll("\\[", "").replaceAll("]", "");
    }

    /**
     * Used for broadcast reloads; it only swaps the adapter and keeps the click listener set by
     * InitHitListPlaces.
     */
    private class UpdateHitListPlaces extends AsyncTask<Void, Void, ListAdapter> {
        @Override
        protected ListAdapter doInBackground(Void... params) {
            updatePlacesList();

            return new HitListAdapter();
        }

        public void onPostExecute(final ListAdapter adapter) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListView lv = (ListView) findViewById(android.R.id.list);
                    lv.setAdapter(adapter);
                }
            });
        }
    }

    /**
     * First load on each resume: sets the title, builds the list, then attaches the click handler
     * and fires the help trigger.
     */
    private class InitHitListPlaces extends AsyncTask<Void, Void, ListAdapter> {
        @Override
        protected ListAdapter doInBackground(Void... params) {
            setActionBarTitle(SyncEngine.localizeString(activity, "hitListPlaces", "Hit List Places"));
            updatePlacesList();

            return new HitListAdapter();
        }

        public void onPostExecute(final ListAdapter adapter) {
            ListView lv = (ListView) findViewById(android.R.id.list);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position goes through getItem, which subtracts one for the header; the
                    // header itself cannot be clicked because isEnabled(0) is false.
                    HitListToVisitFragment f = new HitListToVisitFragment();
                    Bundle b = new Bundle();
                    b.putString("placeId", ((HitListPlace) parent.getItemAtPosition(position)).serverId);
                    f.setArguments(b);
                    addFragment(f);
                }
            });
            // Shows the help content for this key once the list is on screen.
            helpManager.trigger("ch_tmpl_quicklist_initial");
        }
    }

    private class HitListAdapter extends BaseAdapter {
        // Each adapter keeps the list it was built with, so a later reload does not change it.
        private final ArrayList<HitListPlace> places = placeList;

        // Position 0 is the instructions header; places start at position 1.
        public int getCount() {
            return places.size() + 1;
        }

        public Object getItem(int i) {
            // Valid only for i of 1 or more; position 0 is the header and has no place.
            return places.get(i - 1);
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Disables the header row so it cannot be selected or clicked.
         */
        public boolean isEnabled(int i) {
            return i != 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Creates a row only when no recycled view is given.
            if (view == null) {
                view = ListUtils.getListLayout(activity);
            }
            TextView title = (TextView) view.findViewById(R.id.list_complex_title);
            TextView sub = (TextView) view.findViewById(R.id.list_complex_caption);

            if (position > 0) {
                HitListPlace place = places.get(position - 1);
                // Clamped at zero, so booths 3 with visited 4 shows 0 to visit.
                int toVisit = place.booths - place.visited;
                if (toVisit < 0) {
                    toVisit = 0;
                }
                title.setText(places.get(position - 1).name);
                title.setGravity(Gravity.NO_GRAVITY);
                sub.setVisibility(View.VISIBLE);
                // For booths 5 and visited 2 the text before localizing is "3 Out Of 5 %%Booths%%
                // To Visit".
                sub.setText(SyncEngine.localizeString(activity, toVisit + " Out Of " + place.booths + " %%Booths%% To Visit"));
            }
            else {
                // Header row: bold, centered, multi-line text on a grey background, with no
                // caption or arrow.
                title.setText(SyncEngine.localizeString(activity, "hitListInstructions", "Your bookmarked exhibitors can be viewed in an easy-to-follow order. Select a map below to begin."));
                title.setSingleLine(false);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setMaxLines(Integer.MAX_VALUE);
                title.setEllipsize(null);
                title.setGravity(Gravity.CENTER);
                title.setTextSize(14.0f);
                view.setBackgroundColor(0xffcccccc);
                sub.setVisibility(View.GONE);
                ((ImageView) view.findViewById(R.id.arrow)).setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Entry point from other screens. With bookmarks it opens the to-visit fragment when args has
     * a placeId, or else this list. Without bookmarks it shows a dialog and logs the action.
     */
    public static void handleHitListAction(Activity activity, HashMap<String, String> args, Fragment currentFragment) {
        String serverIds = bookmarkedExhibitorServerIds(activity);
        if (serverIds.length() > 0) {
            TimedFragment f;
            if (args.containsKey("placeId")) {
                f = new HitListToVisitFragment();
                Bundle b = new Bundle();
                b.putString("placeId", args.get("placeId"));
                f.setArguments(b);
            }
            else {
                f = new HitListPlacesFragment();
            }
            // Nothing opens unless the activity implements FragmentLauncher.
            if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity)activity).addFragment(currentFragment, f);
            }
        }
        else {
            // Explains that bookmarks are needed, with a single OK button that just closes the
            // dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(SyncEngine.localizeString(activity, "Hit List"));
            builder.setMessage(SyncEngine.localizeString(activity, "hitListNoExhibitorsInstructions", "The Hit List allows you to find your bookmarked exhibitors in an easy-to-follow order. You must have bookmarked exhibitors in order to use this feature."));
            builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), null);
            builder.show();
            UserDatabase.logAction(activity, "Hit List No Exhibitors");
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "hitlistUpdated" action is registered, so this check matches the
            // registration.
            if (intent.getAction().equals("hitlistUpdated")) {
                new UpdateHitListPlaces().execute();
            }
        }
    };

    /**
     * One place row: booths is the distinct booth count for bookmarked exhibitors; visited starts
     * at 0 and is filled in by the second query in updatePlacesList.
     */
    class HitListPlace {
        public String name;
        public int visited;
        public int booths;
        public String serverId;

        public HitListPlace(QueryResults placeCursor) {
            serverId = placeCursor.getString(2);
            name = placeCursor.getString(1);
            booths = placeCursor.getInt(0);
            visited = 0;
        }
    }
}
