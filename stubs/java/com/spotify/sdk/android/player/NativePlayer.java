// Stand-in for Spotify's Android player SDK (not served by any registry here): the native player's audio callbacks.
package com.spotify.sdk.android.player;

interface NativePlayer {
    interface AudioDeliveredCallback {
        int onAudioDelivered(short[] audioData, int channels, int sampleRate, int frames);
    }

    interface AudioFlushCallback {
        void onAudioFlush();
    }
}
