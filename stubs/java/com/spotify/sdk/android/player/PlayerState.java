// Stand-in for Spotify's Android player SDK (not served by any registry here): a snapshot of the player.
package com.spotify.sdk.android.player;

public class PlayerState {
    public boolean playing;
    public String trackUri;
    public int positionInMs;
    public int durationInMs;
}
