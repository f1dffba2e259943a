/*
 * Builds overlay window params and converts density-independent pixels to device pixels using the
 * context's display metrics.
 */
package util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.TypedValue;
import android.view.WindowManager;

public final class DensityUtil {

    /**
     * Layout params for a window drawn over other apps, with the overlay type this SDK allows.
     */
    @SuppressWarnings("deprecation")
    public static WindowManager.LayoutParams createLayoutParams() {
        // Below Android O, TYPE_PHONE is used because TYPE_APPLICATION_OVERLAY does not exist
        // there.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath. Each call returns new
        // params, so every window can set its own gravity.
        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
    }

    public static int dpToPx(Context context, int dp) {
        // Adds 0.5 before truncating. So 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px, and 10 dp at
        // density 2.625 gives 26.75, which truncates to 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float toPixels(Context context, float dp) {
        // Not rounded: 10 dp at density 2.625 gives 26.25.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
