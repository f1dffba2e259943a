/*
 * Stand-in for Google Play billing's client (Play billing is not served). It answers unpaid:
 * startConnection registers the BroadcastManager, so a PURCHASES_UPDATED broadcast reaches the
 * listener, and reports setup finished with "billing unavailable"; every request answers the same.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;

final class BillingClientImpl extends BillingClient {
    static final int BILLING_UNAVAILABLE = 3;

    private final BroadcastManager broadcastManager;

    BillingClientImpl(String version, boolean enablePendingPurchases, Context context, PurchasesUpdatedListener listener) {
        broadcastManager = new BroadcastManager(context, listener);
    }

    private static BillingResult unavailable() {
        return new BillingResult(BILLING_UNAVAILABLE, "billing unavailable");
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        broadcastManager.register();
        // Setup finishes inside this call here, unlike the Play Billing library, which reports it
        // later.
        listener.onBillingSetupFinished(unavailable());
    }

    @Override
    public void consumeAsync(ConsumeParams consumeParams, ResultListener listener) {
        listener.onResult(unavailable());
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return unavailable();
    }

    @Override
    public void querySkuDetailsAsync(QueryParams queryParams, QueryResponseListener listener) {
        listener.onQueryResponse(unavailable(), Collections.emptyList());
    }
}
