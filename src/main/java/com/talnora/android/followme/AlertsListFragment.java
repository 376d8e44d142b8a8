/*
 * Shows the user's alerts as a list grouped by day, built off the UI thread by
 * InitializeAlertsTask. That task produces a sectioned adapter plus a map from list position to
 * alert, and onPostExecute swaps both in together. Tapping a row marks that alert read, opens a
 * detail fragment and reloads the list. The action bar button asks for confirmation, then
 * MarkAllAlertsReadTask writes read flags to the user database and reloads once it finishes.
 * scrollPosition is captured before each of these reloads so the rebuilt list can return to the
 * same spot.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.talnora.android.followme.Conveniences.AlertConveniences;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.GeofenceAlert;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays a list of alerts and allows the user to click on them for further
 * detail.
 *
 * @see AlertDetailFragment
 */
public class AlertsListFragment extends TimedFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "AlertsListFragment";
    private static final String CAPTION_CONTEXT = "Alerts";
    /**
     * Maps a raw ListView position, header rows included, to the alert shown there. Each load's
     * onPostExecute replaces it whole, and onItemClick reads it.
     */
    private HashMap<Integer, Alert> rowIdMap;
    /**
     * First visible row, captured before a reload and restored after it; 0 means no restore is
     * attempted.
     */
    public int scrollPosition = 0;

    /**
     * Registers TAG as the fragment tag used by the TimedFragment base.
     */
    public AlertsListFragment() {
        super();
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates alerts_list through the base class overload that takes a layout id.
        return this.onCreateView(inflater, container, savedInstanceState, R.layout.alerts_list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction(CAPTION_CONTEXT);
        init();
    }

    /**
     * Each call creates a fresh task because an AsyncTask can execute only once. This is the
     * single reload path used at start, after a click and after mark-all.
     */
    private void init() {
        InitializeAlertsTask task = new InitializeAlertsTask();
        task.execute();
    }

    // when the user taps an alert, mark it as read, bring up a new view
    // with details and refresh this list so the read state shows
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the raw ListView position, which is why the rowIdMap keys count the section
        // header rows.
        Alert clickedAlert = rowIdMap.get(position);
        clickedAlert.markAsRead(activity); // Flag as read so user knows they've already seen this.
        // Saved before init() so the rebuilt list returns to this row.
        scrollPosition = ((ListView)parentView.findViewById(R.id.alertsList)).getFirstVisiblePosition();

        Fragment newFragment = new AlertDetailFragment();

        Bundle arguments = new Bundle();
        // The detail fragment receives only the server id and the type string derived from the
        // alert.
        arguments.putString("id", clickedAlert.serverId);
        arguments.putString("type", AlertConveniences.getAlertType(clickedAlert));
        newFragment.setArguments(arguments);

        if (activity != null && activity instanceof FragmentLauncher) {
            ((PanesActivity) activity).addFragment(this, newFragment);
        }

        init(); // Refresh to get the "this has been read" change to show.
    }

    /**
     * Adds one white text button whose tap opens the mark-all confirmation dialog.
     */
    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        // Allow user to mark all alerts as read.
        TextView markAllButton = new TextView(activity);
        markAllButton.setText(SyncEngine.localizeString(
            activity,
            "Mark All as Read",
            "Mark All as Read",
            CAPTION_CONTEXT
        ));
        markAllButton.setTextColor(Color.WHITE);
        markAllButton.setClickable(true);
        markAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                markAllAlertsAsRead();
            }
        });

        menuItems.add(markAllButton);
    }

    /**
     * Only asks the question. The work happens in markAllAsRead when Yes is chosen; No closes the
     * dialog without changes.
     */
    protected void markAllAlertsAsRead() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(
            activity, "Mark All Read", "Mark All Read", CAPTION_CONTEXT
        ));
        builder.setMessage(SyncEngine.localizeString(
            activity,
            "markAllReadMessage",
            "Would you like to mark all alerts as read?",
            CAPTION_CONTEXT
        ));
        builder.setPositiveButton(SyncEngine.localizeString(
                activity, "Yes", "Yes", CAPTION_CONTEXT
            ),
            new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    markAllAsRead();
                }
        });
        builder.setNegativeButton(SyncEngine.localizeString(
                activity, "No", "No", CAPTION_CONTEXT
            ),
            new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) { }
        });
        builder.show();
    }

    public void markAllAsRead() {
        // Saved before the background work so the reload in allAlertsRead can restore it.
        scrollPosition = ((ListView)parentView.findViewById(R.id.alertsList)).getFirstVisiblePosition();

        // init runs from the task's onPostExecute, so the list reloads on the UI thread only after
        // both database passes have finished.
        MarkAllAlertsReadTask markAlertsRead = new MarkAllAlertsReadTask(new OnAllALertsReadListener() {
            @Override
            public void allAlertsRead() {
                init();
            }
        });
        markAlertsRead.execute();
    }

    private interface OnAllALertsReadListener {
        void allAlertsRead();
    }

    /**
     * Runs both mark-read passes in the background and then notifies the listener on the UI
     * thread.
     */
    private class MarkAllAlertsReadTask extends AsyncTask<Void, Void, Boolean> {
        OnAllALertsReadListener listener;

        public MarkAllAlertsReadTask(OnAllALertsReadListener onAllReadListener) {
            listener = onAllReadListener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            markAllConferenceAlertsRead();
            markAllGeofencedAlertsRead();

            // The Boolean is always true, and onPostExecute ignores it.
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // With a null listener the flags are still written but no reload happens.
            if (listener != null) listener.allAlertsRead();
        }

        /**
         * Records a read flag for each conference alert whose date has already passed; alerts
         * dated in the future are left unread.
         */
        private void markAllConferenceAlertsRead() {
            boolean didOpenConfAlert = false;
            ShowDatabase sdb = FMDatabase.getDatabase(activity);
            SQLiteDatabase udb = UserDatabase.getDatabase(activity);

            // search the show database for alerts that are before current time
            QueryResults qr = sdb.rawQuery(
                    "SELECT serverId FROM conferenceAlerts WHERE date < ?",
                    new String[] {Long.toString(new Date().getTime()/1000)}
            );

            // search the user database for alerts that are read
            Cursor result = udb.rawQuery(
                    "SELECT alertServerId FROM userReadAlerts WHERE read = 1",
                    null
            );

            // insert alerts not yet marked as read into the user database
            while (qr.moveToNext()) {
                // don't insert duplicates
                if (!UserDatabase.queryHasResults(activity,
                        "SELECT rowId FROM userReadAlerts WHERE read = 1 AND alertServerId = ?",
                        new String[]{qr.getString(0)})) {

                    UserDatabase.getDatabase(activity).execSQL(
                            "INSERT INTO userReadAlerts (alertServerId, read) VALUES (?,1)",
                            new String[]{qr.getString(0)});
                    // Records that at least one new row was written.
                    didOpenConfAlert = true;
                }
            }

            result.close();

            // The dashboard refresh is queued only when something new was inserted.
            if (didOpenConfAlert) ScreenRendererFragment.queueDashboardRefresh(activity);
        }

        /**
         * First marks each triggered geofence alert read through its own markAsRead, then runs the
         * same past-alert insert pass as the conference method, without the dashboard refresh.
         */
        private void markAllGeofencedAlertsRead() {
            ArrayList<GeofenceAlert> trigAlerts = AlertConveniences.getTriggeredGeofencedAlerts(activity);
            for (int i = 0; i < trigAlerts.size(); i++) {
                trigAlerts.get(i).markAsRead(activity);
            }

            ShowDatabase sdb = FMDatabase.getDatabase(activity);
            SQLiteDatabase udb = UserDatabase.getDatabase(activity);

            // search the show database for alerts that are before current time
            QueryResults qr = sdb.rawQuery(
                    "SELECT serverId FROM conferenceAlerts WHERE date < ?",
                    new String[] {Long.toString(new Date().getTime()/1000)}
            );

            // search the user database for alerts that are read
            Cursor result = udb.rawQuery("SELECT alertServerId FROM userReadAlerts WHERE read = 1",
                    null);

            // insert alerts not yet marked as read into the user database
            while (qr.moveToNext()) {
                // don't insert duplicates
                if (!UserDatabase.queryHasResults(activity,
                        "SELECT rowId FROM userReadAlerts WHERE read = 1 AND alertServerId = ?",
                        new String[]{qr.getString(0)})) {

                    UserDatabase.getDatabase(activity).execSQL(
                            "INSERT INTO userReadAlerts (alertServerId, read) VALUES (?,1)",
                            new String[]{qr.getString(0)});
                }
            }

            result.close();
        }
    }

    /**
     * Builds the alert list, grouped into one section per day, in the
     * background and shows it when done.
     */
    private class InitializeAlertsTask extends AsyncTask<Void, Void, ListAdapter> {
        /**
         * Day-level format whose output both labels each section and decides, in
         * isCurrentAlertOnNewDay, whether two alerts share a day.
         */
        SimpleDateFormat separatorFormat;
        SimpleDateFormat captionFormat;
        String nothingText;
        private Date previousAlertDate = null;
        private Date currentAlertDate = null;
        int index = 0;
        /**
         * Filled in the background and published to rowIdMap only in onPostExecute, so a click
         * never sees a half-built map.
         */
        private HashMap<Integer, Alert> newRowIdMap;

        @Override
        protected ListAdapter doInBackground(Void... voids) {
            separatorFormat = Temporal.getDateFormat(activity);
            // The time zone comes from FMDatabase, so day boundaries follow that zone rather than
            // the formatter's default.
            separatorFormat.setTimeZone(FMDatabase.getTimeZone(activity));
            setActionBarTitle(SyncEngine.localizeString(activity,
                    "Alerts", "Alerts", "Alerts"));

            // Grouping only compares neighbours, so it relies on this list being ordered by date;
            // same-day alerts that are not adjacent would form separate sections.
            ArrayList<Alert> alertsList = AlertConveniences.getAllAlerts(activity);

            captionFormat = Temporal.getDateTimeFormat(activity);
            captionFormat.setTimeZone(FMDatabase.getTimeZone(activity));

            SeparatedListAdapter adapter = new SeparatedListAdapter(activity);

            ArrayList<Alert> newSectionAlerts = new ArrayList<Alert>();
            newRowIdMap = new HashMap<Integer, Alert>();

            // If there are no alerts to display then return null so the
            // empty text is shown instead.
            if (alertsList.size() > 0) {
                // There is at least one alert so render the list.
                Alert alert = alertsList.get(0);
                currentAlertDate = alert.date;

                newSectionAlerts.add(alert);
                previousAlertDate = currentAlertDate;

                // The rowIdMap is used so that we can maintain a
                // position-to-alert
                // map for when the user clicks a list item.
                newRowIdMap.put(1, alert);

                // rowId is the list position of each alert, counting the
                // section headers as well.
                int rowId = 2;
                // Loop over the alerts and if a new day happens create a new
                // section. The first alert has already been handled so
                // skip it and begin with the second one.
                for (int i = 1; i < alertsList.size(); i++) {
                    alert = alertsList.get(i);
                    currentAlertDate = alert.date;
                    // Example: A and B fall on day one and C on day two. A maps to 1 and B to 2. C
                    // opens a new section, so rowId moves from 3 to 4 for the header at position
                    // 3, and C maps to 4.
                    if (isCurrentAlertOnNewDay()) {
                        // Render the previous day's group
                        adapter.addSection(separatorFormat.format(previousAlertDate), new NewAlertAdapter(activity, newSectionAlerts));
                        // Re-initialize the list
                        newSectionAlerts = new ArrayList<Alert>();
                        // Increment the list index by one since there is
                        // now a header. This is how we account for the
                        // extra item.
                        rowId++;
                    }
                    // Advanced for every alert, so each comparison is with the immediately
                    // preceding alert.
                    previousAlertDate = currentAlertDate;
                    newSectionAlerts.add(alert);
                    newRowIdMap.put(new Integer (rowId), alert);
                    rowId++;
                }
                // render the last day's group
                adapter.addSection(separatorFormat.format(previousAlertDate),
                        new NewAlertAdapter(activity, newSectionAlerts));
                // The last day is added after the loop because only a change of day flushes a
                // section inside it.
                return adapter;
            } else {
                // Nothing to show.
                return null;
            }
        }

        @Override
        public void onPostExecute(ListAdapter adapter) {
            // Assigned even when adapter is null, which leaves an empty map.
            rowIdMap = newRowIdMap;
            TextView empty = (TextView) parentView.findViewById(android.R.id.empty);
            ListView alertsList = (ListView) parentView.findViewById(R.id.alertsList);

            if (adapter != null) {
                alertsList.setAdapter(adapter);
                empty.setVisibility(View.GONE);
                alertsList.setOnItemClickListener(AlertsListFragment.this);

                // Restored only when non-zero, since a freshly set list already starts at the top.
                if (scrollPosition > 0) {
                    alertsList.setSelectionFromTop(scrollPosition, 0);
                }
            } else {
                empty.setText(nothingText);
                empty.setVisibility(View.VISIBLE);
            }

            // The action bar menu is rebuilt after every load.
            AlertsListFragment.this.rebuildActionBarMenuItems();
        }

        /**
         * Returns false while there is no previous date. Otherwise the alerts are on different
         * days when their separatorFormat strings differ, so 23:30 and 00:10 the next morning
         * split into separate sections even though they are 40 minutes apart.
         */
        public boolean isCurrentAlertOnNewDay() {
            boolean value;
            if (previousAlertDate == null) {
                value = false;
            } else {
                // Compare the current alert's date to the previous alert
                // date. If both dates are in the same day then return false,
                // otherwise return true.
                value = (separatorFormat.format(currentAlertDate).compareTo(
                        separatorFormat.format(previousAlertDate)) != 0);
            }
            return value;
        }

        /**
         * Row adapter for one day's section. It formats captions with the enclosing task's
         * captionFormat, which doInBackground sets before any of these adapters is built.
         */
        private class NewAlertAdapter extends BaseAdapter {
            LayoutInflater mLayoutInflater;
            Context ctx;
            ArrayList<Alert> alerts;
            ContentDescriptionManager cdm;

            public NewAlertAdapter(Context context, ArrayList<Alert> alerts) {
                init(context);
                this.alerts = alerts;
            }

            /**
             * Alternate input form: keeps only the value stored under "alert" in each map, in list
             * order.
             */
            public NewAlertAdapter(Context context, List<Map<String, Alert>> list) {
                init(context);
                this.alerts = new ArrayList<Alert>();
                for (int i = 0; i < list.size(); i++) { // Pull just the alerts.
                    this.alerts.add(list.get(i).get("alert"));
                }
            }

            private void init(Context context) {
                ctx = context;
                mLayoutInflater = LayoutInflater.from(ctx);
            }

            @Override
            public int getCount() {
                return alerts.size();
            }

            @Override
            public Object getItem(int i) {
                return alerts.get(i);
            }

            @Override
            public long getItemId(int i) {
                // Ids are positions within this section only, not within the whole list.
                return i;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a row only when there is no recycled view to reuse.
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.generic_list_row, null);
                }

                // A new manager is created on each bind for this row view. It receives the title,
                // the formatted date and a localized read label before complete() is called.
                cdm = new ContentDescriptionManager(ctx, convertView);

                Alert a = (Alert) getItem(position);

                TextView titleText = (TextView) convertView.findViewById(R.id.list_complex_title);

                ImageView button = (ImageView) convertView.findViewById(R.id.button);
                button.setVisibility(View.VISIBLE);
                cdm.add(a.title);
                cdm.add(captionFormat.format(a.date));

                // Both branches set the typeface and the image because a recycled view would
                // otherwise keep the previous row's bold state and icon.
                if (!a.read) {
                    titleText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    Drawable unRead = ctx.getResources().getDrawable(R.raw.unreadindicator);
                    button.setImageDrawable(unRead);
                    cdm.addLocalized("Alert Unread");
                } else {
                    titleText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    Drawable isRead = ctx.getResources().getDrawable(R.raw.blankalert);
                    button.setImageDrawable(isRead);
                    cdm.addLocalized("Alert Read");
                }

                titleText.setText(a.title);

                TextView captionText = (TextView) convertView.findViewById(R.id.list_complex_caption);
                captionText.setText(captionFormat.format(a.date));
                captionText.setVisibility(View.VISIBLE);

                cdm.complete();

                // The size limits are applied after the text is set on each field.
                ListUtils.enforceTextSizeLimits(ctx, titleText);
                ListUtils.enforceTextSizeLimits(ctx, captionText);

                return convertView;
            }
        }
    }
}
