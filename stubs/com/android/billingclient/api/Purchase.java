/*
 * Stand-in for Google Play billing's Purchase (Play billing is not served): one purchase as its
 * JSON and signature.
 */
package com.android.billingclient.api;

public class Purchase {
    private final String originalJson;
    private final String signature;

    /**
     * The JSON is kept unparsed; the library's constructor parses it.
     */
    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
