// Stand-in for Spotify's Android player SDK (not served by any registry here): the streaming bitrates.
package com.spotify.sdk.android.player;

public enum PlaybackBitrate {
    BITRATE_LOW(0), BITRATE_NORMAL(1), BITRATE_HIGH(2);

    private final int mValue;

    PlaybackBitrate(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
