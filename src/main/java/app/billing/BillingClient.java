/*
 * Abstract billing entry point. Callers get a Builder from newBuilder, set a purchase-update
 * listener, call enablePendingPurchases, and then call build, which checks all three and returns a
 * BillingClientImpl. Connecting, launching the purchase flow, querying SKUs and consuming are left
 * to the implementation.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;

public abstract class BillingClient {

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract void consumeAsync(ConsumeParams consumeParams, ResultListener listener);

    public abstract void startConnection(BillingClientStateListener billingClientStateListener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void querySkuDetailsAsync(QueryParams queryParams, QueryResponseListener listener);

    public static final class Builder {

        public final Context context;
        public PurchasesUpdatedListener listener;
        public boolean enablePendingPurchases;

        /**
         * The checks run in order, so only the first missing piece is reported. Skipping
         * enablePendingPurchases always throws, even when the context and listener are set.
         */
        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException(
                        "Please provide a valid listener for purchases updates.");
            }
            if (!enablePendingPurchases) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled. "
                        + "Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder.");
            }
            // The builder's context and listener go straight to the implementation; the other two
            // arguments are fixed.
            return new BillingClientImpl(null, true, context, listener);
        }
        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }
        public Builder enablePendingPurchases() {
            this.enablePendingPurchases = true;
            return this;
        }
    }
}
