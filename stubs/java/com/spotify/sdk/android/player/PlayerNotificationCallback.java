// Stand-in for Spotify's Android player SDK (not served by any registry here): the playback events and errors.
package com.spotify.sdk.android.player;

public interface PlayerNotificationCallback {
    enum EventType { TRACK_START, TRACK_END, PLAY, PAUSE }

    enum ErrorType { ERROR_PLAYBACK }

    void onPlaybackEvent(EventType eventType, PlayerState playerState);
    void onPlaybackError(ErrorType errorType, String message);
}
