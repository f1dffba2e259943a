/*
 * Callback taking one value; it may throw any exception to its caller.
 */
package consumer;

/**
 * Called with null on each user interaction the view reports.
 */
public interface CallDelayConsumer {
    void accept(Object value) throws Exception;
}
