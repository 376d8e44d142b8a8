package com.talnora.android.followme;

import android.content.Context;
import android.os.Handler;

/**
 * STAND-IN for in-app billing (premium documents). No store can be reached from this build, so
 * this class answers every purchase request with an unpaid result: nothing is ever bought through
 * it. Only a test's own call to {@link #setAnswerForTest} may make it answer otherwise. There is
 * no key and no setting that changes the answer.
 */
public class BillingHelper {

    public enum PurchaseState { PURCHASED, CANCELED, REFUNDED, UNPAID }

    /** The outcome of the last purchase request. */
    public static class Purchase {
        public String orderId;
        public String productId;
        public PurchaseState purchaseState;
        public long purchaseTime;

        public boolean isPurchased() {
            return purchaseState == PurchaseState.PURCHASED;
        }
    }

    public static Purchase latestPurchase;

    private static Handler completedHandler;
    private static PurchaseState answer = PurchaseState.UNPAID;

    public static void setCompletedHandler(Handler handler) {
        completedHandler = handler;
    }

    /** The stand-in takes requests, so the purchase dialog can run; every request stays unpaid. */
    public static boolean isBillingSupported() {
        return true;
    }

    /** Records the answer for productId in latestPurchase and tells the completed handler. */
    public static void requestPurchase(Context context, String productId) {
        Purchase purchase = new Purchase();
        purchase.productId = productId;
        purchase.purchaseState = answer;
        purchase.purchaseTime = System.currentTimeMillis();
        purchase.orderId = answer == PurchaseState.PURCHASED ? "test-" + purchase.purchaseTime : null;
        latestPurchase = purchase;
        if (completedHandler != null) {
            completedHandler.sendEmptyMessage(0);
        }
    }

    /** For tests only: the state that the next purchase requests answer with. */
    static void setAnswerForTest(PurchaseState state) {
        answer = state;
    }
}
