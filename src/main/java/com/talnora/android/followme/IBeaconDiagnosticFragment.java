/*
 * Shows a live diagnostic screen for one stored iBeacon: a status label, a block of readings and a
 * three-bar strength meter. onActivityCreated calls init, which checks for Bluetooth LE, registers
 * a Bluetooth state receiver and, if the adapter is on, starts a repeating scan through
 * scannerTask. Each scan cycle binds the BeaconManager; onBeaconServiceConnect then installs a
 * range notifier and starts ranging, and a delayed runnable stops ranging and unbinds before
 * scheduling the next cycle. The isScanning flag, handler and iBeacon are shared by these steps
 * and by stopBeaconScan, which onDestroy and the Bluetooth-off broadcast call.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.test_show.R;

import java.util.Collection;
import java.util.HashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class IBeaconDiagnosticFragment extends TimedFragment implements BeaconConsumer {
    
    public static final String TAG = "IBeaconDiagnosticFragment";
    
    /**
     * A cycle ranges for SCAN_DURATION, and the next cycle is posted SCAN_FREQUENCY after ranging
     * stops, so each cycle is 10 s of ranging followed by 11 s idle, one cycle every 21 s.
     */
    public static final long SCAN_DURATION = 10000;
    public static final long SCAN_FREQUENCY = SCAN_DURATION + 1000;
    
    protected TextView label;
    protected TextView details;
    
    protected LinearLayout strength;
    protected View low;
    protected View medium;
    protected View high;
    
    /**
     * Loaded from resources in init; disabledColor paints the bars that are not lit.
     */
    protected int disabledColor;
    protected int lowColor;
    protected int mediumColor;
    protected int highColor;
    
    protected Handler handler;
    protected BeaconManager beaconManager;
    /**
     * Read from the fragment arguments in init and passed to IBeaconManger.getBeacon on every
     * cycle; may be null.
     */
    protected String beaconId;
    /**
     * Rebuilt each cycle from iBeacon; the range notifier compares every detected beacon against
     * it with equals.
     */
    protected Beacon beacon;
    /**
     * Set by startBeaconScan and cleared by stopBeaconScan, by scannerTask when no stored beacon
     * is found, and at the end of a cycle when Bluetooth is off; scannerTask does nothing while it
     * is false.
     */
    protected boolean isScanning = false;
    
    /**
     * Looked up again on every cycle; its region is what ranging is started and stopped on.
     */
    IBeacon iBeacon;
    
    /**
     * One scan cycle: look up the beacon, bind to start ranging, and after SCAN_DURATION stop,
     * unbind and reschedule itself.
     */
    private Runnable scannerTask = new Runnable() {
        
        @Override
        public void run() {
            
            // Skips the cycle once the fragment has no activity or scanning was stopped while this
            // post was pending.
            if (IBeaconDiagnosticFragment.this.activity != null && isScanning) {
                
                iBeacon = IBeaconManger.getBeacon(activity, beaconId);
                
                // No stored beacon for beaconId: scanning ends without rescheduling and the screen
                // keeps showing the searching state.
                if (iBeacon == null) {
                    isScanning = false;
                    return;
                }
                
                // Major and minor become decimal-string identifiers alongside the GUID, giving the
                // three identifiers that the range notifier's equals check compares against.
                beacon = new Beacon.Builder().setId1(iBeacon.guid).setId2(Integer.toString(iBeacon.majorVersion)).setId3(Integer.toString(iBeacon.minorVersion)).build();
                
                // Ranging starts in onBeaconServiceConnect once the service is connected.
                beaconManager.bind(IBeaconDiagnosticFragment.this);
                
                // Ends this cycle after SCAN_DURATION.
                handler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        
                        try {
                            // Ranging is stopped before unbinding so the service is released with
                            // no active region.
                            beaconManager.stopRangingBeaconsInRegion(iBeacon.getRegion());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            FMApplication.handleSilentException(e);
                        }
                        
                        beaconManager.unbind(IBeaconDiagnosticFragment.this);
                        
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        
                        // The next cycle is scheduled only while Bluetooth is still on; otherwise
                        // scanning ends and any pending scannerTask is dropped, leaving the
                        // STATE_ON broadcast to restart it.
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                            handler.postDelayed(scannerTask, SCAN_FREQUENCY);
                        } else {
                            isScanning = false;
                            handler.removeCallbacks(scannerTask);
                        }
                        
                    }
                }, SCAN_DURATION);
                
            }
        }
    };
    
    /**
     * Registered in init and unregistered in onDestroy; keeps scanning and the screen in step with
     * the adapter being switched on or off.
     */
    private final BroadcastReceiver bluetoothListener = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Intermediate states and the ERROR default, used when the extra is missing, match
                // no case and are ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        displayNotDetected();
                        // The searching message is shown first so the screen has a state until the
                        // first range result arrives.
                        startBeaconScan();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        stopBeaconScan();
                        displayBluetoothDisabled();
                        break;
                }
            }
        }
    };
    
    public IBeaconDiagnosticFragment() {
        fragmentTag = TAG;
    }
    
    /**
     * Builds the fragment from URI arguments, forwarding "identifier" as the "id" argument that
     * init reads, and hands it to PanesURILauncher.
     */
    public static void handleDetectBeacon(Activity activity, HashMap<String, String> args) {
        
        Fragment iBeaconDiagnosticFragment = new IBeaconDiagnosticFragment();
        
        if (args.containsKey("identifier")) {
            Bundle bundle = new Bundle();
            bundle.putString("id", args.get("identifier"));
            iBeaconDiagnosticFragment.setArguments(bundle);
        }
        
        PanesURILauncher.launchFragment(activity, iBeaconDiagnosticFragment, null);
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Views are cached for the display methods; the three bars are looked up inside the
        // strength meter.
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.ibeacon_diagnostic);
        
        this.label = (TextView) fragmentView.findViewById(R.id.status_label);
        this.strength = (LinearLayout) fragmentView.findViewById(R.id.strength_meter);
        this.details = (TextView) fragmentView.findViewById(R.id.ibeacon_details);
        this.low = strength.findViewById(R.id.low_strength);
        this.medium = strength.findViewById(R.id.medium_strength);
        this.high = strength.findViewById(R.id.high_strength);
        
        return fragmentView;
        
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        
        super.onActivityCreated(savedInstanceState);
        
        String navLabel = SyncEngine.localizeString(activity, "Detect iBeacon");
        setActionBarTitle(navLabel);
        
        // onCreateView has already run by now, so init can style and update the cached views.
        init();
        
    }
    
    @Override
    public void onDestroy() {
        
        // The receiver is only registered once init() got past the BLE check
        if (handler != null) {
            activity.unregisterReceiver(bluetoothListener);
        }
        
        // Removes the pending scannerTask and unbinds; isScanning can only be true after init
        // created the handler that stopBeaconScan uses.
        if (isScanning) {
            stopBeaconScan();
        }
        
        super.onDestroy();
    }
    
    /**
     * These three BeaconConsumer methods delegate to the host activity, so the beacon service
     * binding is made on the activity's context.
     */
    @Override
    public Context getApplicationContext() {
        return activity.getApplicationContext();
    }
    
    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return activity.bindService(intent, serviceConnection, flags);
    }
    
    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        activity.unbindService(serviceConnection);
    }
    
    @Override
    public void onBeaconServiceConnect() {
        
        // Called after each bind, so the notifier is replaced every cycle before ranging starts on
        // the iBeacon region.
        beaconManager.setRangeNotifier(new RangeNotifier() {
            
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                
                // An empty result shows the searching state; a non-empty result with no matching
                // beacon leaves the screen as it was.
                if (beacons.size() > 0) {
                    
                    for (Beacon b : beacons) {
                        
                        if (beacon.equals(b)) {
                            
                            // View updates are posted to the UI thread because views must be
                            // changed there.
                            activity.runOnUiThread(new Runnable() {
                                
                                public void run() {
                                    updateBeaconDetails(b);
                                }
                            });
                            
                            // Only the first matching beacon in a result is shown.
                            return;
                            
                        }
                        
                    }
                    
                } else {
                    
                    activity.runOnUiThread(new Runnable() {
                        
                        public void run() {
                            displayNotDetected();
                        }
                    });
                    
                }
                
            }
            
        });
        
        try {
            beaconManager.startRangingBeaconsInRegion(iBeacon.getRegion());
        } catch (RemoteException e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        
    }
    
    /**
     * Styles the screen, then either reports missing hardware or sets up scanning.
     */
    private void init() {
        
        parentView.setBackgroundColor(getResources().getColor(R.color.ios_dark_gray));
        label.setTextSize(Graphics.ptToSp(activity, 18));
        
        GradientDrawable strengthMeterBg = new GradientDrawable();
        strengthMeterBg.setColor(getResources().getColor(R.color.ios_light_gray));
        strengthMeterBg.setCornerRadius(Graphics.dpToPx(activity, 5));
        lowColor = getResources().getColor(R.color.strength_low);
        mediumColor = getResources().getColor(R.color.strength_medium);
        highColor = getResources().getColor(R.color.strength_high);
        disabledColor = getResources().getColor(R.color.ios_dark_gray);
        strength.setBackgroundDrawable(strengthMeterBg);
        
        // Without BLE the method returns before creating the handler, so handler stays null,
        // onDestroy skips unregistering and startBeaconScan is never reached.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            displayNotAvailable();
            return;
        }
        
        handler = new Handler();
        // This reads "id" from the arguments. handleDetectBeacon only sets arguments when
        // "identifier" is present, so without it getArguments() is null here.
        Bundle arguments = getArguments();
        beaconId = arguments != null ? arguments.getString("id") : null;
        activity.registerReceiver(bluetoothListener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Application-wide BeaconManager instance shared with anything else using it.
        beaconManager = BeaconManager.getInstanceForApplication(activity);
        
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // A device with no Bluetooth adapter is shown the same disabled message as one with
        // Bluetooth switched off.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            displayNotDetected();
            startBeaconScan();
        } else {
            displayBluetoothDisabled();
        }
        
    }
    
    /**
     * Each display method sets both texts and clears the meter with noSignal.
     */
    private void displayNotAvailable() {
        label.setText(SyncEngine.localizeString(activity, "Monitoring Not Available"));
        String defaultMessage = "This device does not have the hardware capabilities necessary to detect iBeacons.";
        details.setText(SyncEngine.localizeString(activity, "beaconDetectNotAvailableMessage", defaultMessage));
        noSignal();
    }
    
    private void displayBluetoothDisabled() {
        label.setText(SyncEngine.localizeString(activity, "Bluetooth Disabled"));
        String defaultMessage = "You must enable Bluetooth in the Settings app to detect iBeacons.";
        details.setText(SyncEngine.localizeString(activity, "beaconDetectBluetoothDisabledMessage", defaultMessage));
        noSignal();
    }
    
    private void displayNotDetected() {
        label.setText(SyncEngine.localizeString(activity, "iBeacon Not Detected"));
        details.setText(SyncEngine.localizeString(activity, "Searching for iBeacon..."));
        noSignal();
    }
    
    /**
     * Fills the label and details from one ranged beacon and sets the meter from its estimated
     * distance.
     */
    public void updateBeaconDetails(Beacon b) {
        
        StringBuilder detailsBuilder = new StringBuilder();
        // The first identifier is shown as a UUID string and also becomes the label.
        String uuid = b.getId1().toUuid().toString();
        
        detailsBuilder
        .append(SyncEngine.localizeString(activity, "UUID")).append(": ").append(uuid).append("\n")
        .append("RSSI: ").append(b.getRssi()).append(" dBm\n")
        .append("Transmit Power: ").append(b.getTxPower()).append(" dB\n");
        
        // Estimated distance in metres picks the band below, for example 0.3 gives IMMEDIATE with
        // all three bars lit, 1.2 gives NEAR with two, and exactly 3.0 gives FAR with one, since
        // both comparisons are strict.
        double distance = b.getDistance();
        
        detailsBuilder
        .append("Approximate Distance: ").append(String.format("%.2f", distance)).append(" m\n")
        .append("Proximity: ");
        
        // Distance thresholds in metres
        if (0.5 > distance) {
            detailsBuilder.append(SyncEngine.localizeString(activity, "IMMEDIATE"));
            highSignal();
        } else if (3.0 > distance) {
            detailsBuilder.append(SyncEngine.localizeString(activity, "NEAR"));
            mediumSignal();
        } else {
            detailsBuilder.append(SyncEngine.localizeString(activity, "FAR"));
            lowSignal();
        }
        
        detailsBuilder
        .append("\n")
        .append("Bluetooth Name: ").append(b.getBluetoothName()).append("\n")
        .append("Bluetooth Address: ").append(b.getBluetoothAddress()).append("\n");
        
        label.setText(uuid);
        details.setText(detailsBuilder.toString());
        
    }
    
    /**
     * Both the number of lit bars and their colour show the band: one bar in lowColor, two in
     * mediumColor, three in highColor.
     */
    private void lowSignal() {
        low.setBackgroundColor(lowColor);
        medium.setBackgroundColor(disabledColor);
        high.setBackgroundColor(disabledColor);
    }
    
    private void mediumSignal() {
        low.setBackgroundColor(mediumColor);
        medium.setBackgroundColor(mediumColor);
        high.setBackgroundColor(disabledColor);
    }
    
    private void highSignal() {
        low.setBackgroundColor(highColor);
        medium.setBackgroundColor(highColor);
        high.setBackgroundColor(highColor);
    }
    
    private void noSignal() {
        low.setBackgroundColor(disabledColor);
        medium.setBackgroundColor(disabledColor);
        high.setBackgroundColor(disabledColor);
    }
    
    /**
     * Runs the first cycle at once; needs the handler created in init.
     */
    private void startBeaconScan() {
        isScanning = true;
        handler.post(scannerTask);
    }
    
    /**
     * Works whether or not a cycle is running: ranging is stopped only if a beacon was looked up,
     * unbinding happens only if bound, and a pending scannerTask is removed.
     */
    private void stopBeaconScan() {
        isScanning = false;
        
        try {
            if (iBeacon != null) {
                beaconManager.stopRangingBeaconsInRegion(iBeacon.getRegion());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        if (beaconManager.isBound(this)) {
            beaconManager.unbind(this);
        }
        
        handler.removeCallbacks(scannerTask);
    }
}
