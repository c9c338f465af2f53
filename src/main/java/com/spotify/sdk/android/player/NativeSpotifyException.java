/*
 * Checked exception that native code constructs with a text description to report a failed player
 * call.
 */
package com.spotify.sdk.android.player;

import com.spotify.jni.annotations.UsedByNativeCode;

class NativeSpotifyException extends Exception {
    @UsedByNativeCode
    public NativeSpotifyException(String description) {
        super(description);
    }
}
