/*
 * Shows every stored geofence in a pull-to-refresh list, and a tap fires that fence's alerts by
 * hand. updateList loads the fences in the background through AsyncTask, keeps them in the
 * geofences field and swaps in a new adapter on the UI thread. onItemClick indexes that same field
 * by position, so it relies on the shown list matching the last load. GeofenceManualTrigger
 * fetches the tapped fence's alerts off the UI thread and triggers each one.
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

import com.talnora.android.followme.DataTypes.FMGeofence;
import com.talnora.android.followme.DataTypes.GeofenceAlert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class GeofenceList extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    ListView listView;
    TextView empty;
    List<FMGeofence> geofences;

    SwipeRefreshLayout swipeRefresh;

    SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list_with_search);
        defaultBar.setTitle("Geofence List");

        // The shared layout's search bar is hidden; this screen lists without filtering.
        findViewById(androidx.appcompat.R.id.search_bar).setVisibility(View.GONE);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        empty = (TextView) findViewById(android.R.id.empty);
        empty.setText("No geofences in database");

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshView);
        swipeRefresh.setOnRefreshListener(this);

        updateList();
    }

    @Override
    public void onRefresh() {
        updateList();
    }

    protected void updateList() {

        new AsyncTask<Void, Void, List<FMGeofence>>() {

            @Override
            public List<FMGeofence> doInBackground(Void... params) {
                // Stored in the field as well as returned, because onItemClick indexes into it.
                geofences = GeofenceManager.getAllGeofences(GeofenceList.this,false);
                return geofences;
            }

            @Override
            public void onPostExecute(List<FMGeofence> loadedGeofences) {
                if (loadedGeofences.size() > 0) {
                    empty.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // Setting a new adapter resets scrolling, so the first visible row is saved
                    // and restored to keep the user's place after a refresh.
                    int lastPosition = listView.getFirstVisiblePosition();
                    listView.setAdapter(new GeofenceAdapter(GeofenceList.this, loadedGeofences));
                    listView.setSelectionFromTop(lastPosition, 0);
                }
                else {
                    listView.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                }

                // Runs in both branches, so the refresh spinner always stops.
                swipeRefresh.setRefreshing(false);
            }
        }.execute();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position matches the index in geofences because the adapter was built from the same
        // list.
        new GeofenceManualTrigger(this, geofences.get(position)).execute();
    }

    /**
     * Fetches the fence's alerts by server id in the background, then fires each non-null one on
     * the UI thread. A null or empty result does nothing.
     */
    class GeofenceManualTrigger extends AsyncTask<Void,Void,List<GeofenceAlert>> {
        Context ctx;
        FMGeofence geofence;
        public GeofenceManualTrigger(Context ctx, FMGeofence geofence) {
            this.ctx = ctx;
            this.geofence = geofence;
        }


        @Override
        public List<GeofenceAlert> doInBackground(Void... voids) {
            return GeofenceManager.getGeofenceAlertsById(ctx, geofence.getFenceId());
        }

        @Override
        protected void onPostExecute(List<GeofenceAlert> alerts) {
            if(alerts == null || alerts.size() < 1) {
                return;
            }

            for(IBeaconAlert alert : alerts) {
                if(alert != null) {
                    alert.triggerAlert(ctx, false, "geofencedAlert");
                }
            }
        }
    }

    /**
     * Binds fences to the shared beacon_debug_row layout, showing only server id and name. The
     * superclass gets an array copy for its count, while getView reads the kept list; both come
     * from the same list, so positions agree.
     */
    private class GeofenceAdapter extends ArrayAdapter<FMGeofence> {
        List<FMGeofence> geofenceList;
        Context ctx;

        public GeofenceAdapter(Context context, List<FMGeofence> geofenceList) {
            super(context, R.layout.beacon_debug_row, geofenceList.toArray(new FMGeofence[geofenceList.size()]));
            this.geofenceList = geofenceList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GeofenceHolder holder;

            // Only newly inflated rows hide the unused text views and build a holder. Recycled
            // rows arrive already set up and reuse the holder stored as their tag.
            if(convertView == null) {
                convertView = LayoutInflater.from(GeofenceList.this).inflate(R.layout.beacon_debug_row, null);
                convertView.findViewById(R.id.tv_16).setVisibility(View.GONE);
                convertView.findViewById(R.id.tv_3).setVisibility(View.GONE);
                convertView.findViewById(R.id.tv_4).setVisibility(View.GONE);
                convertView.findViewById(R.id.tv_11).setVisibility(View.GONE);
                convertView.findViewById(R.id.tv_12).setVisibility(View.GONE);
                convertView.findViewById(R.id.tv_5).setVisibility(View.GONE);
                convertView.findViewById(R.id.tv_13).setVisibility(View.GONE);
                convertView.findViewById(R.id.tv_6).setVisibility(View.GONE);
                convertView.findViewById(R.id.tv_7).setVisibility(View.GONE);
                convertView.findViewById(R.id.tv_8).setVisibility(View.GONE);
                convertView.findViewById(R.id.tv_9).setVisibility(View.GONE);
                convertView.findViewById(R.id.tv_10).setVisibility(View.GONE);
                convertView.findViewById(R.id.tv_14).setVisibility(View.GONE);
                convertView.findViewById(R.id.tv_15).setVisibility(View.GONE);

                holder = new GeofenceHolder(convertView);

                holder.distance.setVisibility(View.GONE);

                convertView.setTag(holder);
            }
            else {
                holder = (GeofenceHolder) convertView.getTag();
            }

            FMGeofence geofence = geofenceList.get(position);

            holder.serverId.setText("ServerId: "+geofence.getFenceId());
            holder.name.setText("Name: "+geofence.getName());

            return convertView;
        }
    }

    /**
     * Caches the row's first three text views so recycled rows skip findViewById; distance is
     * tv_3, which getView hides.
     */
    class GeofenceHolder {
        public TextView serverId, name, distance;

        public GeofenceHolder(View row) {
            serverId = (TextView) row.findViewById(R.id.tv_1);
            name = (TextView) row.findViewById(R.id.tv_2);
            distance = (TextView) row.findViewById(R.id.tv_3);
        }
    }
}
