// Stand-in for Spotify's Android player SDK (not served by any registry here): the player's session events.
package com.spotify.sdk.android.player;

public interface ConnectionStateCallback {
    void onLoggedIn();
    void onLoggedOut();
    void onLoginFailed(Throwable error);
    void onTemporaryError();
    void onConnectionMessage(String message);
}
