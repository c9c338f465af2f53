/*
 * Java side of a native-backed player: each public operation forwards its arguments to a matching
 * private native method, and the two methods marked for native use let native code push audio
 * samples and flush requests back into callbacks registered in Java. The native libraries are
 * loaded in the static initializer, so they are in place before any native method runs. Connection
 * and notification callbacks are handed to native code, while the audio callbacks are kept in
 * fields here and looked up on each native call. Native failures reach callers as the checked
 * NativeSpotifyException.
 */
package com.spotify.sdk.android.player;

import com.spotify.jni.NativeObject;
import com.spotify.jni.annotations.UsedByNativeCode;

final class NativeSdkPlayer extends NativeObject implements NativePlayer {
    /**
     * Kept in a field rather than passed to native code, and read on every onAudioDelivered call.
     * A later register call replaces it, and registering null turns delivery into a no-op that
     * returns 0.
     */
    private NativePlayer.AudioDeliveredCallback mAudioDeliveredCallback;
    private NativePlayer.AudioFlushCallback mAudioFlushCallback;

    static {
        // Runs once, when the class is first initialized, so the libraries are loaded before any
        // native method of an instance can be called. A load failure surfaces as an error from
        // class initialization.
        nativeInit();
    }

    private static void nativeInit() {
        // Loaded in sequence; each call throws UnsatisfiedLinkError if its library can't be found,
        // and that stops the later loads.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("spotify_embedded_shared");
        System.loadLibrary("spotify_sdk");
    }

    public void registerAudioDeliveredCallback(final AudioDeliveredCallback callback) {
        mAudioDeliveredCallback = callback;
    }

    public void registerAudioFlushCallback(final AudioFlushCallback callback) {
        mAudioFlushCallback = callback;
    }

    public void pumpEvents() {
        nativePumpEvents();
    }

    public void initialize(final Config config) throws NativeSpotifyException {
        nativeInitialize(config);
    }

    public void login(final String username) throws NativeSpotifyException {
        nativeLogin(username);
    }

    public void logout() {
        nativeLogout();
    }

    public void setConnectionStateCallback(final ConnectionStateCallback callback) {
        // The callback object itself goes to native code, unlike the audio callbacks, which stay
        // in Java fields.
        nativeSetConnectionStateCallback(callback);
    }

    public void playUri(final String uri) throws NativeSpotifyException {
        // Starts at track index 0 and position 0, the same as calling the three-argument overload
        // with zeros.
        nativePlayUri(uri, 0, 0);
    }

    public void playUri(final String uri, final int trackIndex, final int trackPosition) throws NativeSpotifyException  {
        nativePlayUri(uri, trackIndex, trackPosition);
    }

    public void playTrackList(final String[] tracks) throws NativeSpotifyException {
        // Uses the same defaults as the single-URI playUri: the first track, from position 0.
        nativePlayTrackList(tracks, 0, 0);
    }

    public void playTrackList(final String[] tracks, final int trackIndex, final int trackPosition) throws NativeSpotifyException {
        nativePlayTrackList(tracks, trackIndex, trackPosition);
    }

    public void queue(final String uri) throws NativeSpotifyException {
        nativeQueue(uri);
    }

    public void clearQueue() throws NativeSpotifyException {
        nativeClearQueue();
    }

    public void pause() throws NativeSpotifyException {
        nativePause();
    }

    public void resume() throws NativeSpotifyException {
        nativeResume();
    }

    public void skipToNext() throws NativeSpotifyException {
        nativeSkipToNext();
    }

    public void skipToPrevious() throws NativeSpotifyException {
        nativeSkipToPrevious();
    }

    public void seekToPosition(final int positionInMs) throws NativeSpotifyException {
        nativeSeekToPosition(positionInMs);
    }

    public void setShuffle(final boolean isShuffle) throws NativeSpotifyException {
        nativeSetShuffle(isShuffle);
    }

    public void setRepeat(final boolean isRepeat) throws NativeSpotifyException {
        nativeSetRepeat(isRepeat);
    }

    public void setPlaybackBitrate(final PlaybackBitrate bitrate) throws NativeSpotifyException {
        // Only the enum's integer value crosses to native code. A null bitrate fails here with a
        // NullPointerException before the native call is made.
        nativeSetPlaybackBitrate(bitrate.getValue());
    }

    public PlayerState getPlayerState() {
        return nativeGetPlayerState();
    }

    public void setConnectivityStatus(final int status) {
        nativeSetConnectivityStatus(status);
    }

    public void setPlayerNotificationCallback(final NativePlayerNotificationCallback callback) {
        nativeSetPlayerNotificationCallback(callback);
    }

    public native void destroy();

    /**
     * Called from native code with a buffer of samples. The registered callback's return value
     * goes straight back to the native caller, and 0 is returned when no callback is registered.
     */
    @UsedByNativeCode
    private int onAudioDelivered(short[] audioData, int channels, int sampleRate, int frames) {
        if (mAudioDeliveredCallback != null) {
            return mAudioDeliveredCallback.onAudioDelivered(audioData, channels, sampleRate, frames);
        }
        return 0;
    }

    /**
     * Called from native code, and does nothing unless an AudioFlushCallback has been registered.
     */
    @UsedByNativeCode
    private void onAudioFlush() {
        if (mAudioFlushCallback != null) {
            mAudioFlushCallback.onAudioFlush();
        }
    }

    public void refreshCache() {
        nativeRefreshCache();
    }

    private native void nativePumpEvents();
    private native void nativeInitialize(Config config) throws NativeSpotifyException;
    private native void nativeLogin(String username) throws NativeSpotifyException;
    private native void nativeLogout();
    private native void nativeSetConnectionStateCallback(ConnectionStateCallback callback);

    private native void nativePlayUri(String uri, int trackIndex, int trackPosition) throws NativeSpotifyException;
    private native void nativePlayTrackList(String[] tracks, int trackIndex, int trackPosition) throws NativeSpotifyException;
    private native int nativeQueue(String uri) throws NativeSpotifyException;
    private native int nativeClearQueue() throws NativeSpotifyException;
    private native void nativePause() throws NativeSpotifyException;
    private native void nativeResume() throws NativeSpotifyException;
    private native void nativeSkipToNext() throws NativeSpotifyException;
    private native void nativeSkipToPrevious() throws NativeSpotifyException;
    private native void nativeSeekToPosition(int positionInMs) throws NativeSpotifyException;
    private native void nativeSetShuffle(boolean isShuffle) throws NativeSpotifyException;
    private native void nativeSetRepeat(boolean isRepeat) throws NativeSpotifyException;
    private native void nativeSetPlaybackBitrate(int bitrate) throws NativeSpotifyException;

    private native PlayerState nativeGetPlayerState();
    private native void nativeSetConnectivityStatus(int status);
    private native void nativeSetPlayerNotificationCallback(NativePlayerNotificationCallback callback);
    private native void nativeRefreshCache();
}
