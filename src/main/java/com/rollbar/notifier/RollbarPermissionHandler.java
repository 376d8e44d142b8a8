package com.rollbar.notifier;

/**
 * Meant to provide a mean to the upper user to allow or deny RollbarNotifier usage.
 */
public interface RollbarPermissionHandler {

    /**
     * Defines whether the notifier can send the report to the Rollbar server or not.
     */
    public boolean canReport();

    /**
     * Requests permission from the upper context. When a permission is determined it should
     * call the handler.
     * @param handler notified once the permission has been granted or denied.
     */
     public void requestPermission(PermissionResponseHandler handler);
}
