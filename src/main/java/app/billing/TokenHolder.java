/*
 * Holds a single token string, set at construction and read back through getToken.
 */
package app.billing;

public class TokenHolder {
    public final String token;

    public TokenHolder(String token, String payload, TokenOptions options) {
        this.token = token;
    }

    final public String getToken() {
        return token;
    }
}
