/*
 * A centered OverlayWindow holding a FilterView, which is found once at construction. show adds
 * the window and then syncs the filter. dismiss removes the window and then lays the filter out
 * for the given orientation.
 */
package panel;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.selrilor.cue.R;
import com.selrilor.cue.omnie.control.filter.FilterView;

import window.OverlayWindow;

/**
 * The panel the overlay opens: the road-type filter, an open-app button and a close button.
 */
public class ControlPanel extends OverlayWindow {

    public final FilterView filterView;

    public ControlPanel(Context context) {
        super(context, R.layout.layout_control_panel, Gravity.CENTER);
        filterView = view.findViewById(R.id.filter_view);
    }

    public void setOnOpenAppListener(View.OnClickListener listener) {
        view.findViewById(R.id.btn_open_app).setOnClickListener(listener);
    }

    public void setOnCloseListener(View.OnClickListener listener) {
        view.findViewById(R.id.btn_close).setOnClickListener(listener);
    }

    @Override
    public void show() {
        // The filter is synced only after the window has been added.
        super.show();
        filterView.syncState();
    }

    /**
     * Hides the panel and lays the filter out for the new orientation.
     */
    public void dismiss(int orientation) {
        // relayout runs even when the panel was already hidden, since hide does nothing in that
        // case.
        hide();
        filterView.relayout(orientation);
    }

    public void destroy() {
        // Only hides the window; the view and the listeners set on it are kept.
        release();
    }
}
