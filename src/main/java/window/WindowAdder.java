/*
 * Wraps the window manager of a given context. get builds a new wrapper on every call, and addView
 * passes the view and params straight through, so the window manager's own rules about adding a
 * view twice apply to callers.
 */
package window;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * Adds views as windows of the context's window manager.
 */
public class WindowAdder {

    public final WindowManager windowManager;

    private WindowAdder(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static WindowAdder get(Context context) {
        return new WindowAdder(context);
    }

    /**
     * The mode is the caller's kind of window; every kind is added the same way.
     */
    public void addView(View view, WindowManager.LayoutParams layoutParams, int mode) {
        windowManager.addView(view, layoutParams);
    }
}
