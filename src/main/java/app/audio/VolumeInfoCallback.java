/*
 * Receives the volume map whenever the watched stream's volume changes.
 */
package app.audio;

import java.util.Map;

public interface VolumeInfoCallback {
    void onVolumeInfo(Map<String, Object> info);
}
