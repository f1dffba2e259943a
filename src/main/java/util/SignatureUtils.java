/*
 * Static checks of the app's own state: the SHA-1 fingerprint of its first signing certificate,
 * whether it may draw over other apps, and whether a given service class is among the running
 * services.
 */
package util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;

public final class SignatureUtils {

    /**
     * SHA-1 of the app's signing certificate as colon-separated upper-case hex, or null when it
     * cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static String getSha1(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first certificate is hashed. An empty or null signatures array throws here,
            // and the catch turns that into null.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // For a Byte, %02X prints the unsigned value, so -1 becomes FF. The 20 digest
                // bytes give 40 hex digits joined by 19 colons, 59 characters in all.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean canDrawOverlays(Context context) {
        // Before Android M the overlay permission is granted at install, so true is returned
        // without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matched on class name only; the service's package is not compared.
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
