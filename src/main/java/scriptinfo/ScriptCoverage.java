/*
 * Scans a string once, code point by code point, and records two flags: whether any code point's
 * Unicode script is in the right-to-left set, and whether any is in the Indic and Southeast Asian
 * set. Both flags can be true at once, an empty string gives both false, and a null string throws
 * at text.length().
 */
package scriptinfo;

import java.util.EnumSet;
import java.util.Set;

/**
 * Which complex-layout scripts a text holds: primary are the right-to-left scripts, secondary the
 * Indic and Southeast Asian scripts that need shaping.
 */
public final class ScriptCoverage {

    private static final Set<Character.UnicodeScript> PRIMARY = EnumSet.of(
            Character.UnicodeScript.ARABIC, Character.UnicodeScript.HEBREW, Character.UnicodeScript.SYRIAC,
            Character.UnicodeScript.THAANA, Character.UnicodeScript.NKO);
    private static final Set<Character.UnicodeScript> SECONDARY = EnumSet.of(
            Character.UnicodeScript.DEVANAGARI, Character.UnicodeScript.BENGALI, Character.UnicodeScript.GURMUKHI,
            Character.UnicodeScript.GUJARATI, Character.UnicodeScript.ORIYA, Character.UnicodeScript.TAMIL,
            Character.UnicodeScript.TELUGU, Character.UnicodeScript.KANNADA, Character.UnicodeScript.MALAYALAM,
            Character.UnicodeScript.SINHALA, Character.UnicodeScript.THAI, Character.UnicodeScript.LAO,
            Character.UnicodeScript.TIBETAN, Character.UnicodeScript.MYANMAR, Character.UnicodeScript.KHMER);

    private final boolean primary;
    private final boolean secondary;

    private ScriptCoverage(boolean primary, boolean secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public static ScriptCoverage of(String text) {
        boolean primary = false;
        boolean secondary = false;
        // Steps by code point, not char: a character outside the Basic Multilingual Plane takes
        // two chars and charCount moves i past both. The surrogate halves are therefore never
        // looked up on their own.
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            // Digits, spaces and punctuation map to COMMON, which is in neither set, so "Speed 50"
            // leaves both flags false.
            Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
            primary |= PRIMARY.contains(script);
            secondary |= SECONDARY.contains(script);
            i += Character.charCount(codePoint);
        }
        return new ScriptCoverage(primary, secondary);
    }

    public boolean hasPrimaryScript() {
        return primary;
    }

    public boolean hasSecondaryScript() {
        return secondary;
    }
}
