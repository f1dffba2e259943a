/*
 * A centered OverlayWindow; setOnCloseListener looks up the close button on each call and hands it
 * the listener.
 */
package floating;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.selrilor.cue.R;

import window.OverlayWindow;

/**
 * The ball's menu, holding its close button.
 */
public class FloatingMenu extends OverlayWindow {

    public FloatingMenu(Context context) {
        super(context, R.layout.layout_floating_menu, Gravity.CENTER);
    }

    public void setOnCloseListener(View.OnClickListener listener) {
        view.findViewById(R.id.btn_close).setOnClickListener(listener);
    }
}
