/*
 * Decides whether a run of characters should be treated as right-to-left. Each
 * TextDirectionHeuristic here is a BaseTextDirection that checks the range, asks its
 * DirectionalityChecker for 0 (RTL), 1 (LTR) or 2 (none found), and falls back to its own
 * defaultRtl() on 2 or when it has no checker. The checkers map Character.getDirectionality values
 * through classifyDirectionality or its lenient variant. The three public constants are built once
 * in the static block.
 */
package app.bidi;

import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import java.util.Locale;

public final class TextDirections {
    /**
     * Takes the first strong character and falls back to LTR, so "123 abc" is LTR at 'a' and text
     * of only digits or spaces is LTR too.
     */
    public static final TextDirectionHeuristic FIRST_STRONG_LTR;
    public static final TextDirectionHeuristic LTR;
    public static final TextDirectionHeuristic RTL;

    /**
     * Searches for any strong character of the mode's direction. With rtlMode true, one
     * right-to-left letter anywhere gives 0 at once and only left-to-right letters give 1; with
     * rtlMode false the roles swap. Text with neither kind gives 2.
     */
    public static class AnyStrongHeuristic implements DirectionalityChecker {
        public static final AnyStrongHeuristic INSTANCE = new AnyStrongHeuristic(true);

        public final boolean rtlMode;

        public AnyStrongHeuristic(boolean rtlMode) {
            this.rtlMode = rtlMode;
        }

        @Override
        public int checkDirection(CharSequence text, int i, int length) {
            // end is exclusive; the strict classifier treats digits, spaces and embedding or
            // override marks as 2, so they are skipped.
            int end = i + length;
            boolean found = false;
            while (i < end) {
                int direction = classifyDirectionality(Character.getDirectionality(text.charAt(i)));
                if (direction != 0) {
                    if (direction == 1) {
                        if (!this.rtlMode) {
                            return 1;
                        }
                        found = true;
                    }
                } else if (this.rtlMode) {
                    return 0;
                } else {
                    found = true;
                }
                i++;
            }
            // Reached only when no character of the searched direction appeared, so found means
            // only the opposite direction did; e.g. rtlMode true on "ab" returns 1.
            return found ? this.rtlMode ? 1 : 0 : 2;
        }
    }

    public static abstract class BaseTextDirection implements TextDirectionHeuristic {
        public final DirectionalityChecker algorithm;

        public BaseTextDirection(DirectionalityChecker directionalityChecker) {
            this.algorithm = directionalityChecker;
        }

        public abstract boolean defaultRtl();

        public final boolean evaluateAlgorithm(CharSequence text, int start, int length) {
            int direction = this.algorithm.checkDirection(text, start, length);
            // Maps 0 to true and 1 to false; defaultRtl() is consulted only for 2, when the
            // checker found no strong character.
            return direction != 0 ? direction != 1 ? defaultRtl() : false : true;
        }

        @Override
        public boolean isRtlText(CharSequence text, int start, int length) {
            // Requires start + length <= text.length(), written as a subtraction; e.g. text length
            // 5, start 3, length 3 gives 2 < 3 and throws. The check runs even when there is no
            // checker.
            if (text == null || start < 0 || length < 0 || text.length() - length < start) {
                throw new IllegalArgumentException();
            }
            return this.algorithm == null ? defaultRtl() : evaluateAlgorithm(text, start, length);
        }
    }

    public static class FirstStrongHeuristic implements DirectionalityChecker {
        public static final FirstStrongHeuristic INSTANCE = new FirstStrongHeuristic();

        public FirstStrongHeuristic() {
        }

        @Override
        public int checkDirection(CharSequence text, int i, int length) {
            int end = i + length;
            int result = 2;
            // Stops at the first character whose lenient class is not 2, so result is that
            // character's direction, or 2 for an empty or all-neutral range.
            while (i < end && result == 2) {
                result = classifyDirectionalityLenient(Character.getDirectionality(text.charAt(i)));
                i++;
            }
            return result;
        }
    }

    public static class FixedTextDirection extends BaseTextDirection {
        public final boolean rtl;

        public FixedTextDirection(DirectionalityChecker directionalityChecker, boolean rtl) {
            super(directionalityChecker);
            this.rtl = rtl;
        }

        @Override
        public boolean defaultRtl() {
            return this.rtl;
        }
    }

    public static class LocaleTextDirection extends BaseTextDirection {
        public static final LocaleTextDirection INSTANCE = new LocaleTextDirection();

        public LocaleTextDirection() {
            // With no checker, isRtlText never reads the text and answers from the default
            // locale's layout direction, looked up on each call.
            super(null);
        }

        @Override
        public boolean defaultRtl() {
            return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
        }
    }

    /** Returns 0 for right-to-left, 1 for left-to-right and 2 when no direction was found. */
    public interface DirectionalityChecker {
        int checkDirection(CharSequence text, int start, int length);
    }

    public static int classifyDirectionality(int i) {
        // Only DIRECTIONALITY_LEFT_TO_RIGHT gives 1 and the two right-to-left types give 0;
        // numbers, whitespace and marks give 2.
        return i != Character.DIRECTIONALITY_LEFT_TO_RIGHT
                ? (i == Character.DIRECTIONALITY_RIGHT_TO_LEFT || i == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) ? 0 : 2
                : 1;
    }

    // Also treats the embedding and override directionalities as strong.
    public static int classifyDirectionalityLenient(int i) {
        if (i == Character.DIRECTIONALITY_LEFT_TO_RIGHT
                || i == Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING
                || i == Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE) {
            return 1;
        }
        if (i == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                || i == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                || i == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
                || i == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
            return 0;
        }
        return 2;
    }

    static {
        // LTR and RTL have no checker, so they ignore the text but still reject a bad range.
        LTR = new FixedTextDirection(null, false);
        RTL = new FixedTextDirection(null, true);
        // Uses the lenient first-strong scan and defaults to LTR when no strong character is
        // found.
        FIRST_STRONG_LTR = new FixedTextDirection(FirstStrongHeuristic.INSTANCE, false);
    }
}
