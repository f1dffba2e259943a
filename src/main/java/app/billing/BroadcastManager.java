/*
 * Owns the purchase-update receiver, which it builds with itself and the given listener. register
 * listens on the stored context for the PURCHASES_UPDATED action, and calling it again has no
 * effect because the receiver registers only once.
 */
package app.billing;

import android.content.Context;
import android.content.IntentFilter;

public final class BroadcastManager {

    public final Context context;
    public final BillingBroadcastReceiver receiver;

    public BroadcastManager(
            Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        receiver = new BillingBroadcastReceiver(this, listener);
    }

    public final void register() {
        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        receiver.register(context, filter);
    }

    public final PurchasesUpdatedListener getListener() {
        return receiver.listener;
    }
}
