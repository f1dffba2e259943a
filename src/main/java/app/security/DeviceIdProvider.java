/*
 * Returns the ANDROID_ID secure setting, or null when none is stored.
 */
package app.security;

import android.content.Context;
import android.provider.Settings;

public final class DeviceIdProvider {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
