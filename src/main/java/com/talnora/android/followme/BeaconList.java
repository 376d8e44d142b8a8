/*
 * Lists every beacon in the local store and lets a tap fire that beacon's alerts by hand.
 * updateList reloads the store on an AsyncTask, then either shows a new adapter or the empty
 * label. It runs at creation and on each swipe-to-refresh. onItemClick picks the tapped beacon
 * from showBeaconsList and runs BeaconManualTrigger, which fetches that beacon's alerts off the UI
 * thread and triggers each non-null alert for the beacon's region. Rows reuse the beacon debug row
 * layout through BeaconHolder, with the live radio fields hidden.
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

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class BeaconList extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener  {

    ListView listView;
    List<IBeacon> showBeaconsList;
    TextView empty;
    /**
     * 12-hour clock with no AM/PM marker, e.g. 14:30:00 shows as 02:30:00.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");
    SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.generic_list_with_search);
        defaultBar.setTitle("Beacon List");
        findViewById(androidx.appcompat.R.id.search_bar).setVisibility(ListView.GONE);
        listView =  (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        empty =  (TextView) findViewById(android.R.id.empty);
        empty.setText("No Beacons in database");
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshView);
        swipeRefresh.setOnRefreshListener(this);
        // This first load fills the list without a swipe.
        updateList();
    }

    @Override
    public void onRefresh() {
        updateList();
    }
    protected void updateList() {
        new AsyncTask<Void, Void, List<IBeacon>>() {

            @Override
            public List<IBeacon> doInBackground(Void... notUsed) {
                // The store is read here on the background thread, off the UI thread.
                return IBeaconManger.getAllBeacons(BeaconList.this);
            }

            @Override
            public void onPostExecute(List<IBeacon> list) {
                // The same list backs the adapter, so a row's position indexes straight into
                // showBeaconsList.
                showBeaconsList = list;
                // list must be non-null, because size() is called on it directly.
                if (list.size() > 0 ){
                    empty.setVisibility(ListView.GONE);
                    listView.setVisibility(ListView.VISIBLE);
                    // Keeps the first visible row across the adapter swap.
                    int position = listView.getFirstVisiblePosition();
                    listView.setAdapter(new BeaconAdapter(BeaconList.this, list));
                    listView.setSelectionFromTop(position, 0);
                } else {
                    listView.setVisibility(ListView.GONE);
                    empty.setVisibility(ListView.VISIBLE);
                }
                // The spinner is cleared in both branches, so a swipe refresh always ends, even on
                // an empty result.
                swipeRefresh.setRefreshing(false);
            }
        }.execute();
    }
    
    @Override  
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position matches showBeaconsList because the adapter was built from that same list.
        new BeaconManualTrigger(this, showBeaconsList.get(position)).execute();
    }

    /**
     * The beacon is captured at tap time, so a later refresh of showBeaconsList does not change
     * which beacon fires.
     */
    class BeaconManualTrigger extends AsyncTask<Void, Void, List<IBeaconAlert>> {

        Context ctx;
        IBeacon beacon;
        public BeaconManualTrigger(Context ctx, IBeacon beacon) {
            this.ctx = ctx;
            this.beacon = beacon;
        }
        @Override
        public  List<IBeaconAlert>   doInBackground(Void... params) {
            // Alerts are looked up by the beacon's server id, not by its region.
            return IBeaconManger.getBeaconAlertsById(ctx, beacon.serverId);
        }

        @Override
        protected void onPostExecute(List<IBeaconAlert> alerts) {
            // With no alerts, nothing happens and the user gets no feedback.
            if (alerts == null || alerts.size() < 1) return;
            for (IBeaconAlert alert: alerts) {
                if (alert != null) {
                    // This runs on the UI thread after the fetch. A null entry in the list is
                    // skipped, not passed on.
                    alert.triggerAlert(ctx,beacon.getRegion(), false );
                }
            }
         }
    }
    private class BeaconAdapter extends ArrayAdapter<IBeacon> {

        List<IBeacon> beaconsList;
        Context ctx;
        public BeaconAdapter(Context ctx, List<IBeacon> beaconsList ) {
            // ArrayAdapter counts items from this array copy, while getView reads beaconsList. The
            // two match only because both come from the same list at construction.
            super(ctx, R.layout.beacon_debug_row, beaconsList.toArray(new IBeacon[beaconsList.size()]));
            this.beaconsList = beaconsList;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            BeaconHolder beaconHolder;
            // Hiding is done once per inflated row. Visibility survives recycling, so reused rows
            // keep these fields hidden.
            if ((convertView == null)) {
                convertView = LayoutInflater.from(BeaconList.this).inflate(R.layout.beacon_debug_row, null);
                beaconHolder = new BeaconHolder(convertView);
                beaconHolder.uuid.setVisibility(View.GONE);
                beaconHolder.max.setVisibility(View.GONE);
                beaconHolder.min.setVisibility(View.GONE);
                beaconHolder.range.setVisibility(View.GONE);
                beaconHolder.rssi.setVisibility(View.GONE);
                beaconHolder.bluetoothAddress.setVisibility(View.GONE);
                beaconHolder.distance.setVisibility(View.GONE);
                beaconHolder.typeCode.setVisibility(View.GONE);
                // The holder rides on the view's tag, so a recycled row skips the findViewById
                // lookups.
                convertView.setTag(beaconHolder);
            } else {
                beaconHolder = (BeaconHolder) convertView.getTag();
            }
            IBeacon  iBeacon = beaconsList.get(position);
            beaconHolder.serverId.setText("ServerId: " + iBeacon.serverId);
            beaconHolder.name.setText("Name: " + iBeacon.name);
            beaconHolder.physicalLabel.setText("Physical label: "+ iBeacon.physicalLabel);
            beaconHolder.groupName.setText("Group name: "+ iBeacon.groupName);
            // lastDetected is null for a beacon not ranged yet, and then shows as an empty string.
            beaconHolder.lastDetected.setText("Last detected: "+ (iBeacon.lastDetected !=null ? dateFormat.format(iBeacon.lastDetected) : ""));
            beaconHolder.deleted.setText("Deleted: "+ iBeacon.deleted);
            beaconHolder.activated.setText("Activated: "+ iBeacon.activated);
            return convertView;
        }
    }

    /**
     * Maps the row's tv_ ids to named fields, using the same ids BeaconDebugScreen fills directly.
     */
    class BeaconHolder {
        public TextView uuid;
        public TextView max;
        public TextView min;
        public TextView typeCode;
        public TextView bluetoothAddress;
        public TextView txPower;
        public TextView rssi;
        public TextView name;
        public TextView physicalLabel;
        public TextView range;
        public TextView lastDetected;
        public TextView distance;
        public TextView groupName;
        public TextView serverId;
        public TextView deleted;
        public TextView activated;

        public BeaconHolder(View convertView) {
            uuid = (TextView) convertView.findViewById(R.id.tv_1);
            serverId =  (TextView) convertView.findViewById(R.id.tv_16);
            max =  (TextView) convertView.findViewById(R.id.tv_2);
            min =   (TextView) convertView.findViewById(R.id.tv_3);
            name =   (TextView) convertView.findViewById(R.id.tv_4);
            physicalLabel =  (TextView) convertView.findViewById(R.id.tv_11);
            groupName =  (TextView) convertView.findViewById(R.id.tv_12);
            range =  (TextView) convertView.findViewById(R.id.tv_5);
            distance = (TextView) convertView.findViewById(R.id.tv_13);
            bluetoothAddress =  (TextView) convertView.findViewById(R.id.tv_6);
            typeCode =  (TextView) convertView.findViewById(R.id.tv_7);
            rssi =  (TextView) convertView.findViewById(R.id.tv_8);
            txPower =  (TextView) convertView.findViewById(R.id.tv_9);
            lastDetected =  (TextView) convertView.findViewById(R.id.tv_10);
            deleted =  (TextView) convertView.findViewById(R.id.tv_14);
            activated =  (TextView) convertView.findViewById(R.id.tv_15);
        }
    }
}
