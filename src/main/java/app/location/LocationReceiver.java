/*
 * Callback through which an engine hands each non-null fix onward.
 */
package app.location;

import android.location.Location;

public interface LocationReceiver {
    void onLocation(Location location);
}
