package com.rollbar.notifier;

/**
 * Callback to give access to the RollbarPermissionHandler inner-most context. Rollbar uses it to
 * notify whether the permissions were granted or not.
 */
public interface PermissionResponseHandler {

    /**
     * Called when the required permissions were granted.
     */
    public void onGranted();

    /**
     * Called when required permissions were denied.
     */
    public void onDenied();
}
