/*
 * Scales to exactly width by height with filtering; the aspect ratio is not kept.
 */
package util;

import android.graphics.Bitmap;

public final class BitmapUtil {

    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
