/*
 * Immutable pair of an integer response code and a debug message. LibraryTest reads 0 with "ok"
 * from a purchase broadcast, and 3 on setup.
 */
package app.billing;

/**
 * The outcome of a billing request: a response code and a message for the developer.
 */
public final class BillingResult {
    public final int responseCode;
    public final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }
}
