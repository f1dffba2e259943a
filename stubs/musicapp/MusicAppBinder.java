/*
 * Stand-in for the binder of the music app that MusicControlPlugin binds (package
 * com.omni4fun.music, action com.drive3s.bind), which is not part of this repository. It keeps
 * the last action performed on it as the player's state, and query answers that state.
 */
package musicapp;

import musicservice.MusicService;

public class MusicAppBinder extends MusicService.Stub {
    private String state = "";

    @Override
    public void performAction(String action) {
        state = action;
    }

    @Override
    public String query(String action) {
        return state;
    }
}
