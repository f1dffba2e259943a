package gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Feeds touch events to a GestureDetector for the given listener.
 */
public class GestureWrapper {

    public final GestureDetector detector;

    public GestureWrapper(Context context, GestureDetector.OnGestureListener listener) {
        detector = new GestureDetector(context, listener);
    }

    public boolean handleEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
