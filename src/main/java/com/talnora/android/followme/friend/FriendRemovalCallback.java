/*
 * Receives the outcome of an asynchronous friend removal request.
 */
package com.talnora.android.followme.friend;

public interface FriendRemovalCallback {
    void removalResult(boolean successful);
}
