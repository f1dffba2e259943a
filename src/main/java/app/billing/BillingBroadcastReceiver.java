/*
 * Receives purchase-update broadcasts and passes the billing result and purchase list taken from
 * each intent to the listener it was built with. BroadcastManager creates it and calls register,
 * which registers the manager's receiver. That receiver is this same instance, and it is
 * registered at most once.
 */
package app.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.zza;

import java.util.List;

public final class BillingBroadcastReceiver extends BroadcastReceiver {

    public final BroadcastManager manager;
    public final PurchasesUpdatedListener listener;
    public boolean registered;

    BillingBroadcastReceiver(BroadcastManager manager, PurchasesUpdatedListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    /**
     * Registers this receiver with the given context to listen for the intent specified by {@code
     * intentFilter}.
     */
    public final void register(Context context, IntentFilter intentFilter) {
        // The flag is never cleared, so any later call is ignored, even one with another context
        // or filter.
        if (!registered) {
            context.registerReceiver(manager.receiver, intentFilter);
            registered = true;
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        BillingResult billingResult = zza.zzc(intent, "BillingBroadcastManager");
        List<Purchase> purchases = zza.zzf(intent.getExtras());

        listener.onPurchasesUpdated(billingResult, purchases);
    }
}
