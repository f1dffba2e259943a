/*
 * Registers a receiver for configuration-change broadcasts. On each one it compares the context's
 * current orientation with the last value kept, and calls the listener only when the two differ.
 * start records the orientation before registering, so the first broadcast after start fires only
 * on a real change. Both start and stop are guarded by registered, so calling either twice does
 * nothing.
 */
package app.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches configuration changes and reports the new orientation when it differs from the last one
 * seen.
 */
public class ScreenStateMonitor {

    public interface OrientationListener {
        void onOrientationChanged(int orientation);
    }

    public final Context context;
    public OrientationListener orientationListener;
    public int orientation;
    public boolean registered;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Reads the monitored context's configuration, not the intent, so the value is
            // whatever that context reports when the broadcast arrives.
            int newOrientation = context.getResources().getConfiguration().orientation;
            // The field is updated even with no listener set, so a listener set later hears only
            // the changes made after that.
            if (newOrientation != orientation) {
                orientation = newOrientation;
                if (orientationListener != null) {
                    orientationListener.onOrientationChanged(newOrientation);
                }
            }
        }
    };

    public ScreenStateMonitor(Context context) {
        this.context = context;
    }

    public void start() {
        if (!registered) {
            orientation = context.getResources().getConfiguration().orientation;
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
            registered = true;
        }
    }

    public void stop() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public void setOrientationListener(OrientationListener listener) {
        this.orientationListener = listener;
    }
}
