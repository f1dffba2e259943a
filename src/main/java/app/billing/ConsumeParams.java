/*
 * Carries the purchase token for a consume request. Outside code gets instances only through
 * Builder, whose build refuses to run without a token.
 */
package app.billing;

public final class ConsumeParams {
    public String purchaseToken;

    private ConsumeParams() {}

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public String purchaseToken;

        private Builder() {}

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Only null is rejected, so any other string is copied as-is into the new instance.
         */
        public ConsumeParams build() {
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            ConsumeParams consumeParams = new ConsumeParams();
            consumeParams.purchaseToken = this.purchaseToken;
            return consumeParams;
        }
    }
}
