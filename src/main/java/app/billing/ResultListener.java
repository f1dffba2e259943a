/*
 * Callback that receives the BillingResult of an asynchronous operation such as consumeAsync.
 */
package app.billing;

public interface ResultListener {
    /**
     * Called with the result of the operation.
     *
     * @param billingResult result of the operation.
     */
    void onResult(BillingResult billingResult);
}
