/*
 * Receives a billing result and a list of results of unspecified type.
 */
package app.billing;

import java.util.List;

public interface QueryResponseListener {
    void onQueryResponse(BillingResult billingResult, List<?> results);
}
