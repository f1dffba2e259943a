package app.bidi;

import android.text.TextUtils;

import java.util.Locale;

public final class LocaleDirections {

    /**
     * 1 when the locale's script is written right to left, else 0.
     */
    public static int getLayoutDirection(Locale locale) {
        return TextUtils.getLayoutDirectionFromLocale(locale);
    }
}
