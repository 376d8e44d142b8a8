/*
 * Shows every beacon alert in the local store as read-only rows. updateList loads the alerts on an
 * AsyncTask, then either shows a fresh BeaconAlertAdapter while keeping the scroll position, or
 * shows the empty label. Swipe-to-refresh is wired up but disabled, so a swipe cannot start a
 * reload and the list loads in onCreate. Rows reuse the beacon debug row layout: BeaconAlertHolder
 * maps its text views to alert fields, and the three unused views are hidden.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class BeaconMessagesList extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    List<IBeaconAlert> beaconAlertList;

    SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");

    ListView listView;
    SwipeRefreshLayout swipeRefresh;
    TextView empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.generic_list_with_search);

        defaultBar.setTitle("Beacon Messages List");

        findViewById(androidx.appcompat.R.id.search_bar).setVisibility(ListView.GONE);

        listView =  (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        empty =  (TextView) findViewById(android.R.id.empty);
        empty.setText("No beacon alerts in database");

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshView);
        swipeRefresh.setOnRefreshListener(this);
        // With the layout disabled, a swipe never calls onRefresh. The listener stays attached but
        // has no effect.
        swipeRefresh.setEnabled(false);
        // Because refresh is disabled, this is the screen's load path.
        updateList();

    }

    @Override
    public void onRefresh() {
        updateList();
    }
    protected void updateList() {
        new AsyncTask<Void, Void, List<IBeaconAlert>>() {

            @Override
            public List<IBeaconAlert> doInBackground(Void... notUsed) {
                // The result is also stored in beaconAlertList. This write happens on the
                // background thread.
                beaconAlertList = IBeaconManger.getAllBeaconAlerts(BeaconMessagesList.this, false, false);
                return beaconAlertList;
            }

            @Override
            public void onPostExecute(List<IBeaconAlert> list) {
                // list must be non-null, because size() is called on it directly.
                if (list.size() > 0 ){
                    empty.setVisibility(ListView.GONE);
                    listView.setVisibility(ListView.VISIBLE);
                    // The first visible row is carried over to the new adapter.
                    int position = listView.getFirstVisiblePosition();
                    listView.setAdapter(new BeaconAlertAdapter(BeaconMessagesList.this, list));
                    listView.setSelectionFromTop(position, 0);
                } else {
                    listView.setVisibility(ListView.GONE);
                    empty.setVisibility(ListView.VISIBLE);
                }
                // Clearing the refresh state is harmless here, since a refresh cannot be started
                // while the layout is disabled.
                swipeRefresh.setRefreshing(false);
            }
        }.execute();
    }
    /**
     * This listener is registered in onCreate but does nothing, so tapping a row has no effect.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    }

    private class BeaconAlertAdapter extends ArrayAdapter<IBeaconAlert> {
        Context ctx;
        List<IBeaconAlert> alertsList;

        public BeaconAlertAdapter(Context context, List<IBeaconAlert> alertsList) {
            // The item count comes from this array copy, and the rows come from alertsList. Both
            // are taken from the same list, so they have the same length.
            super(context, R.layout.beacon_debug_row, alertsList.toArray(new IBeaconAlert[alertsList.size()]));
            this.alertsList = alertsList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BeaconAlertHolder beaconAlertHolder;
            if ((convertView == null)) {
                convertView = LayoutInflater.from(BeaconMessagesList.this).inflate(R.layout.beacon_debug_row, null);
                beaconAlertHolder = new BeaconAlertHolder(convertView);
                convertView.setTag(beaconAlertHolder);
            } else {
                beaconAlertHolder = (BeaconAlertHolder) convertView.getTag();
            }

            // tv_14 to tv_16 have no holder field, so they are hidden. This runs on every bind,
            // for new and recycled rows alike.
            convertView.findViewById(R.id.tv_14).setVisibility(View.GONE);
            convertView.findViewById(R.id.tv_15).setVisibility(View.GONE);
            convertView.findViewById(R.id.tv_16).setVisibility(View.GONE);

            IBeaconAlert beaconAlert = alertsList.get(position);
            beaconAlertHolder.serverId.setText("ServerId: " + beaconAlert.serverId);
            beaconAlertHolder.externalId.setText("ExternalId: " + beaconAlert.externalId);
            beaconAlertHolder.exhibitorId.setText("ExhibitorId: " + beaconAlert.exhibitorId);
            beaconAlertHolder.title.setText("Title: " + beaconAlert.title );
            beaconAlertHolder.message.setText("Message: "+ beaconAlert.description);
            beaconAlertHolder.groupName.setText("Group name: "+ beaconAlert.groupName);
            beaconAlertHolder.actionUrl.setText("Action url: "+ beaconAlert.actionUrl);
            // A missing start or end time shows as an empty string, not as a formatted time.
            beaconAlertHolder.startTime.setText("Start time: "+  (beaconAlert.startTime !=null ? dateFormat.format(beaconAlert.startTime) : ""));
            beaconAlertHolder.endTime.setText("End time: "+(beaconAlert.endTime !=null ? dateFormat.format(beaconAlert.endTime) : ""));
            beaconAlertHolder.repeatDuration.setText("Repeat duration: "+ beaconAlert.repeatDuration);

            // Shows isActiveAlert() in tv_4, the slot that BeaconList uses for the name.
            beaconAlertHolder.activated.setText("Active: "+ beaconAlert.isActiveAlert());
            beaconAlertHolder.triggerDistance.setText("Trigger Distance: "+ beaconAlert.triggerDistance);

            beaconAlertHolder.extendedAttributes.setText("Extended attributes: "+ beaconAlert.extendedAttributes);

            return convertView;
        }
    }

    /**
     * The same tv_ ids mean different fields here than in the beacon screens, e.g. tv_1 holds the
     * alert's server id, not a UUID. subject is never assigned and stays null.
     */
    class BeaconAlertHolder {
             public TextView serverId;
            public TextView externalId;
            public TextView exhibitorId;
            public TextView activated;
            public TextView groupName;
            public TextView title;
            public TextView message;
            public TextView subject;
            public TextView actionUrl;
            public TextView startTime;
            public TextView endTime;
            public TextView triggerDistance;
            public TextView repeatDuration;
            public TextView extendedAttributes;

        public BeaconAlertHolder(View convertView) {
            serverId = (TextView) convertView.findViewById(R.id.tv_1);
            externalId = (TextView) convertView.findViewById(R.id.tv_2);
            exhibitorId = (TextView) convertView.findViewById(R.id.tv_3);
            activated = (TextView) convertView.findViewById(R.id.tv_4);
            groupName =  (TextView) convertView.findViewById(R.id.tv_5);
            title =  (TextView) convertView.findViewById(R.id.tv_6);
            message =   (TextView) convertView.findViewById(R.id.tv_7);
            actionUrl =  (TextView) convertView.findViewById(R.id.tv_8);
            startTime =  (TextView) convertView.findViewById(R.id.tv_9);
            endTime =  (TextView) convertView.findViewById(R.id.tv_10);
            triggerDistance = (TextView) convertView.findViewById(R.id.tv_11);
            repeatDuration = (TextView) convertView.findViewById(R.id.tv_12);
            extendedAttributes = (TextView) convertView.findViewById(R.id.tv_13);
        }
    }
}
