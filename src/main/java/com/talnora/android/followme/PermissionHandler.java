/*
 * Wraps Android runtime permission requests with grant and deny callbacks. requestPermission
 * checks current grants and may show a rationale dialog first. performRequest gives each system
 * request a fresh code and records its callback in pendingRequests. The host activity must pass
 * its permission result to handleRequestResponse, which looks up that code, calls the callback and
 * removes the entry. requireAll chooses between needing every permission and needing at least one.
 * When the Marshmallow API-level check fails, requests are reported granted at once.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talnora.android.followme.Utils.Device;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PermissionHandler {
    Activity activity;
    /**
     * Source of request codes 1, 2, 3 and so on; the atomic increment keeps codes unique across
     * calls.
     */
    AtomicInteger lastRequestIndex;
    /**
     * Maps request code to its callback until handleRequestResponse consumes it.
     */
    Map<Integer, PendingPermission> pendingRequests;

    public interface PermissionCallback{
        void onPermissionGranted();
        void onPermissionDenied();
    }

    public PermissionHandler(Activity activity){
        this.activity = activity;
        this.lastRequestIndex = new AtomicInteger(0);
        this.pendingRequests = new ConcurrentHashMap<>();
    }

    public void requestPermission(String message, String[] permissions, PermissionCallback callback){
        requestPermission(message, permissions, callback, false);
    }

    /**
     * With requireAll, the counting loop stops at the first missing permission, so count equals
     * the array length only when every permission is held. For example, with three permissions and
     * the second missing, count is 1 and a request is made. Without requireAll, one held
     * permission is enough to report success at once.
     */
    public void requestPermission(String message, final String[] permissions, final PermissionCallback callback, final boolean requireAll){
        if (Device.apiLevelCheck(Build.VERSION_CODES.M)) {
            //figure out which permissions we currently have
            int count = 0;
            for (String permission : permissions) {
                if (PermissionHandler.hasPermission(activity, permission)) {
                    count++;
                } else if (requireAll) {
                    break;
                }
            }
            if ((requireAll && count >= permissions.length) || (!requireAll && count > 0)) {
                //needed permissions already granted, nothing needs to be requested.
                callback.onPermissionGranted();
            } else {
                //look to see if any needed permissions need a rationale display
                boolean rationaleNeeded = false;
                // A rationale dialog appears if any permission needs one. Allow goes on to the
                // system request and Cancel reports denial without asking the system. The dialog
                // is not cancelable, so one of the two buttons must be chosen.
                for (String permission : permissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        rationaleNeeded = true;
                        break;
                    }
                }
                if (rationaleNeeded) {
                    final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                    alertBuilder.setTitle(SyncEngine.localizeString(activity, "Permission Requested"));
                    alertBuilder.setMessage(message);
                    alertBuilder.setPositiveButton(SyncEngine.localizeString(activity, "Allow"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            performRequest(permissions, callback, requireAll);
                        }
                    });
                    alertBuilder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onPermissionDenied();
                        }
                    });
                    alertBuilder.setCancelable(false);
                    AlertDialog ad = alertBuilder.create();
                    ad.show();
                } else {
                    performRequest(permissions, callback, requireAll);
                }
            }
        }
        else {
            // for devices that are lower than Marshmallow, we can assume all requested permissions are already granted,
            // as they would have been granted at install time.
            callback.onPermissionGranted();
        }
    }

    /**
     * Requires a requestCode produced by performRequest. With requireAll, any denied result makes
     * authed false. Without it, the first granted result sets authed true and stops the loop, and
     * no granted result means denial. Empty results, as in a cancelled request, always deny.
     * Example without requireAll: results [DENIED, GRANTED] set authed to false, then to true with
     * grantedCount 1, so the request is granted.
     */
    public void handleRequestResponse(int requestCode, String[] permissions, int[] grantResults){
        PendingPermission pendingPermission = pendingRequests.get(requestCode);
        //check those permissions
        boolean authed = true;
        int grantedCount = 0;
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    if (!pendingPermission.requireAll){
                        authed = true;
                        grantedCount++;
                        break;
                    }
                } else {
                    authed = false;
                }
            }
            if (!pendingPermission.requireAll && grantedCount == 0){
                authed = false;
            }
        } else {
            authed = false;
        }

        if (authed) {
            pendingPermission.callback.onPermissionGranted();
        } else {
            pendingPermission.callback.onPermissionDenied();
        }

        // The entry is removed only after the callback runs, so each code is answered once.
        pendingRequests.remove(requestCode);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when at least one permission is held; an empty array gives false.
     */
    public static boolean hasAnyPermission(Context context, String[] permissions){
        int count = 0;
        for (String permission : permissions) {
            if (PermissionHandler.hasPermission(context, permission)){
                count++;
            }
        }
        return (count > 0);
    }

    /**
     * Stops at the first missing permission. An empty array gives true because 0 >= 0.
     */
    public static boolean hasAllPermissions(Context context, String[] permissions){
        int count = 0;
        for (String permission : permissions) {
            if (PermissionHandler.hasPermission(context, permission)){
                count++;
            } else {
                break;
            }
        }
        return (count >= permissions.length);
    }

    protected void performRequest(final String[] permissions, final PermissionCallback callback, final boolean requireAll){
        // The callback is stored under the new code before the system request starts, so the
        // response can always find it.
        int requestCode = lastRequestIndex.incrementAndGet();
        pendingRequests.put(requestCode, new PendingPermission(callback, requireAll));
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    private class PendingPermission {
        public PermissionCallback callback;
        public boolean requireAll;

        public PendingPermission(PermissionCallback callback, boolean requireAll){
            this.callback = callback;
            this.requireAll = requireAll;
        }
    }
}
