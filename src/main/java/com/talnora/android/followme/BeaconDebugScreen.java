/*
 * Shows a live list of the stored beacons that the AltBeacon library is currently detecting.
 * onCreate loads the stored beacons and binds to the beacon service. When the service connects,
 * onBeaconServiceConnect starts ranging one region for each stored beacon that has a region, and
 * records the pairings in regionsList and regionsMap. Each ranging callback keeps the first
 * detected Beacon for its region in beaconsMap, stamps lastDetected, and rebuilds the list on the
 * UI thread with a fresh BeaconAdapter. The lifecycle methods stop ranging on stop and destroy,
 * restart it on resume, and switch background mode on pause and resume.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconDebugScreen extends TimedDualPaneActivity implements BeaconConsumer {

    protected static final String TAG = "RangingActivity";
    private BeaconManager beaconManager;

    HashMap<Region, Beacon> beaconsMap;
    HashMap<Region, IBeacon> regionsMap;
    List<Region> regionsList;
    List<IBeacon> showBeaconsList;
    TextView empty;
    /**
     * "hh" is the 12-hour clock with no AM/PM marker, so 13:05:09 and 01:05:09 both show as
     * 01:05:09.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.generic_list_with_search);
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // The list is loaded before bind, so it is already set when onBeaconServiceConnect
        // iterates it.
        showBeaconsList =  IBeaconManger.getAllBeacons(this);
        beaconManager.bind(this);
        BeaconManager.setDebug(true);
        defaultBar.setTitle("Beacon Debug");
        // The shared list layout has a search bar, which this screen hides.
        findViewById(androidx.appcompat.R.id.search_bar).setVisibility(ListView.GONE);
        empty =  (TextView) findViewById(android.R.id.empty);
        empty.setText("No Beacons in range");
    }

    @Override
    public void onBeaconServiceConnect() {
        // Both collections are rebuilt on each service connection. regionsList's insertion order
        // later sets the row order in BeaconAdapter.
        regionsList = new ArrayList<>();
        regionsMap = new HashMap<>();
        for (IBeacon IBeacon : showBeaconsList) {
            try {
                Region region = IBeacon.getRegion();
                if (region !=null){
                    beaconManager.startRangingBeaconsInRegion(region);
                    regionsList.add(region);
                    // The range callback finds the stored beacon by the Region it receives, so
                    // rows depend on that Region matching this key by equals and hashCode.
                    regionsMap.put(region, IBeacon);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.d("debug", "Error starting ranging for " + IBeacon.name + " ERROR: " + e.getMessage());
            }
        }
        beaconsMap = new HashMap<>();
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> collection, org.altbeacon.beacon.Region region) {
                // Only the first beacon in the collection is kept, so if several beacons match one
                // region, the one shown depends on iteration order. An empty callback leaves the
                // earlier entry in beaconsMap, so the row stays visible. The list is redrawn on
                // every callback either way.
                if (collection.size() > 0) {
                    Beacon beacon = collection.iterator().next();
                    beaconsMap.put(region, beacon);
                    // A region in beaconsMap always has a non-null lastDetected, because both are
                    // set in this same branch. getView relies on that.
                    IBeacon IBeacon = regionsMap.get(region);
                    IBeacon.lastDetected = new Date();
                    regionsMap.put(region, IBeacon);
                }
                updateBeaconsListView();
            }
        });
    }
    @Override
    public void onStop() {
        super.onStop();
        // regionsList is still null if the screen stops before the service connects, so the guard
        // avoids a null loop.
        if (beaconManager !=null && regionsList !=null){
            for (Region region : regionsList) {
                try {
                   if (beaconManager !=null && region !=null)
                    beaconManager.stopRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        FMApplication.activityStopped(this);
    }
    /**
     * Builds the adapter on the calling thread, which is the ranging callback, and swaps it in on
     * the UI thread. The first visible row is restored, but not its pixel offset.
     */
    private void updateBeaconsListView() {
        final ListView lv = (ListView) this.findViewById(android.R.id.list);
        // The constructor takes its snapshot of regionsList and beaconsMap now, not when the
        // Runnable runs.
        final ListAdapter adapter = (new BeaconAdapter());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int position = lv.getFirstVisiblePosition();
                lv.setAdapter(adapter);
                lv.setSelectionFromTop(position, 0);
                if (adapter.getCount() > 0){
                    empty.setVisibility(ListView.GONE);
                } else {
                    empty.setVisibility(ListView.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers destruction before the service ever connected. Ranging is stopped
        // before unbind.
        if(regionsList !=null){
            for (Region region : regionsList) {
                try {
                    beaconManager.stopRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.d("debug","Unable to stop Raning " + region.getUniqueId());
                }
            }
        }

        beaconManager.unbind(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FMApplication.activityPaused();
        // isBound guards against calls before the service connects. Background mode makes the
        // library use its background scan timing while the screen is not in front.
        if (beaconManager.isBound(this)) beaconManager.setBackgroundMode(true);
        actionBar.detach(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (beaconManager.isBound(this)) beaconManager.setBackgroundMode(false);
        // This restarts the ranging that onStop stopped. On the first resume regionsList is
        // usually still null, and onBeaconServiceConnect starts ranging instead.
        if (beaconManager.isBound(this) && regionsList != null) {
            for (Region region : regionsList) {
                try {
                    beaconManager.startRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        actionBar.attach(this);
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        FMApplication.activityResumed(this, true);
        SplashScreenFragment.handleResume(this);
    }

    /**
     * The adapter is a one-time snapshot. Only regions detected at least once get a row, and each
     * row's IBeacon is given the latest Beacon for that region.
     */
    private class BeaconAdapter extends BaseAdapter {

        private ArrayList<IBeacon> beaconsList = new ArrayList();

        public BeaconAdapter() {
            for (Region region : regionsList) {
                Beacon beacon = beaconsMap.get(region);
                if (beacon!=null){
                    IBeacon  fmBeacon = regionsMap.get(region);
                    // This writes into the shared IBeacon object, and getView reads the radio
                    // values from that field.
                    fmBeacon.beacon = beacon;
                    beaconsList.add(fmBeacon);
                }
            }
        }

        @Override
        public int getCount(){
            return beaconsList.size();
        }

        @Override
        public Object getItem(int position){
            return beaconsList.get(position);
        }

        @Override
        public long getItemId(int position){
            // The item id is the current RSSI (e.g. -67), so it changes between readings and two
            // rows can share it.
            return beaconsList.get(position).beacon.getRssi();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // Every text field is rewritten below, so a recycled row shows no stale values.
            if ((convertView == null)) {
                convertView = LayoutInflater.from(BeaconDebugScreen.this).inflate(R.layout.beacon_debug_row, null);
            }
            IBeacon  iBeacon = beaconsList.get(position);
            // This is never null here, because the constructor only adds entries that have a
            // beacon.
            Beacon beacon = iBeacon.beacon;
            ((TextView)  convertView.findViewById(R.id.tv_1)).setText("UUID: " + beacon.getId1());
            ((TextView)  convertView.findViewById(R.id.tv_16)).setText("ServerId: " + iBeacon.serverId);
            ((TextView)  convertView.findViewById(R.id.tv_2)).setText("Max: " + beacon.getId2());
            ((TextView)  convertView.findViewById(R.id.tv_3)).setText("Min: " + beacon.getId3());
            ((TextView)  convertView.findViewById(R.id.tv_4)).setText("Name: " + iBeacon.name);
            ((TextView)  convertView.findViewById(R.id.tv_11)).setText("Physical label: "+ iBeacon.physicalLabel);
            ((TextView)  convertView.findViewById(R.id.tv_12)).setText("Group name: "+ iBeacon.groupName);
            ((TextView)  convertView.findViewById(R.id.tv_5)).setText("Range:  "+ IBeaconManger.getRange(beacon.getDistance()));
            ((TextView)  convertView.findViewById(R.id.tv_13)).setText("Distance: "+ String.format("%.4f", beacon.getDistance()) + " meters");
            ((TextView)  convertView.findViewById(R.id.tv_6)).setText("Bluetooth Address: " + beacon.getBluetoothAddress());
            ((TextView)  convertView.findViewById(R.id.tv_7)).setText("Type code: " + beacon.getBeaconTypeCode());
            ((TextView)  convertView.findViewById(R.id.tv_8)).setText("RSSI: " + beacon.getRssi());
            ((TextView)  convertView.findViewById(R.id.tv_9)).setText("TxPower: " + beacon.getTxPower());
            ((TextView)  convertView.findViewById(R.id.tv_10)).setText("Last detected: "+ dateFormat.format(iBeacon.lastDetected));
            ((TextView)  convertView.findViewById(R.id.tv_14)).setText("Deleted: "+ iBeacon.deleted);
            ((TextView)  convertView.findViewById(R.id.tv_15)).setText("Activated: "+ iBeacon.activated);
            return convertView;
        }
    }


}
