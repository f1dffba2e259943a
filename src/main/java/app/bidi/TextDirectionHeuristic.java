/*
 * Answers whether a character range of text should read right to left.
 */
package app.bidi;

public interface TextDirectionHeuristic {
    boolean isRtlText(CharSequence text, int start, int length);
}
