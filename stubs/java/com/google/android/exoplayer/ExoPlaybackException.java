// Stand-in for ExoPlayer r1 (not served by any registry here): the error a player reports to its listeners.
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
