/*
 * Inflates a layout once and adds it to, or removes it from, the context's window manager. It uses
 * DensityUtil overlay params with the caller's gravity. showing tracks whether the view is
 * currently added, and subclasses read it before updating the layout.
 */
package window;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import util.DensityUtil;

/**
 * A view inflated from a layout and shown in its own window over other apps.
 */
public class OverlayWindow {

    public final View view;
    public final WindowManager windowManager;
    public final WindowManager.LayoutParams layoutParams = DensityUtil.createLayoutParams();
    public boolean showing;

    public OverlayWindow(Context context, int layoutId, int gravity) {
        // With a null parent, the layout root's own layout attributes are not applied; the size
        // comes from the window params, which wrap content.
        view = LayoutInflater.from(context).inflate(layoutId, null);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams.gravity = gravity;
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        if (!showing) {
            // Guarded by showing, since the window manager throws when the same view is added
            // twice.
            windowManager.addView(view, layoutParams);
            showing = true;
        }
    }

    public void hide() {
        if (showing) {
            windowManager.removeView(view);
            showing = false;
        }
    }

    public void release() {
        // The view stays inflated, so show can add it again later.
        hide();
    }
}
