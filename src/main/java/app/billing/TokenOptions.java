/*
 * A final class with no fields or methods of its own.
 */
package app.billing;

public final class TokenOptions {
}
