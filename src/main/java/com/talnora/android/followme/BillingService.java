package com.talnora.android.followme;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * STAND-IN for the in-app billing service: no store is reachable from this build. The service
 * only has to exist for PremiumDocumentFragment to start it; purchases are answered by
 * BillingHelper, always unpaid.
 */
public class BillingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
