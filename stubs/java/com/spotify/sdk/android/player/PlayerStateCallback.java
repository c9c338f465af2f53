// Stand-in for Spotify's Android player SDK (not served by any registry here): answer to Player.getPlayerState.
package com.spotify.sdk.android.player;

public interface PlayerStateCallback {
    void onPlayerState(PlayerState playerState);
}
