/*
 * An OverlayWindow docked at the middle of the screen's end edge. Its whole root view takes the
 * click and long-click listeners.
 */
package floating;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.selrilor.cue.R;

import window.OverlayWindow;

/**
 * The go-back ball at the screen's right edge; a non-zero state shows its activated look.
 */
public class FloatingBall extends OverlayWindow {

    public FloatingBall(Context context) {
        super(context, R.layout.layout_floating_ball, Gravity.END | Gravity.CENTER_VERTICAL);
    }

    public void setOnOpenListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        view.setOnLongClickListener(listener);
    }

    public void setState(int state) {
        // Any non-zero state counts: 0 clears activated, while 1 or 2 sets it.
        view.setActivated(state != 0);
    }

    public void onOrientationChanged() {
        // The window manager throws on updating a view it has not added, so a hidden ball is
        // skipped. The same params are reapplied so the ball is placed again for the new screen
        // size.
        if (showing) {
            windowManager.updateViewLayout(view, layoutParams);
        }
    }
}
