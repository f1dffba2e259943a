/*
 * Callback told the outcome when a billing connection attempt finishes.
 */
package app.billing;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
}
