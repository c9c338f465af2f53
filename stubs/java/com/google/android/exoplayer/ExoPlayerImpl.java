// Stand-in for ExoPlayer r1 (not served by any registry here): decodes nothing; once prepared and set to play it pulls
// the stream through its source on a thread of its own until stopped, and reports its states on the creating thread.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class ExoPlayerImpl implements ExoPlayer {
    private final Handler handler = new Handler();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaCodecAudioTrackRenderer renderer;
    private Thread loader;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private int generation;
    private long positionMs;
    private long readySince;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void prepare(MediaCodecAudioTrackRenderer... renderers) {
        stop();
        // Only the first renderer is kept and used; the library prepares every renderer passed in.
        renderer = renderers[0];
        report(generation, STATE_PREPARING, null);
        load();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // This stub never calls onPlayWhenReadyCommitted, while the library calls it once the
        // change takes effect.
        this.playWhenReady = playWhenReady;
        load();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        readySince = SystemClock.elapsedRealtime();
    }

    @Override
    public void stop() {
        generation++;
        if (loader != null) {
            loader.interrupt();
            loader = null;
        }
        renderer = null;
        report(generation, STATE_IDLE, null);
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
    }

    @Override
    public long getDuration() {
        // Always unknown in this stub; the library reports the media's duration once it is known.
        return UNKNOWN_TIME;
    }

    @Override
    public long getCurrentPosition() {
        return state == STATE_READY ? positionMs + SystemClock.elapsedRealtime() - readySince : positionMs;
    }

    private void load() {
        if (!playWhenReady || renderer == null || loader != null) {
            return;
        }
        final SampleSource source = renderer.source;
        final int gen = generation;
        loader = new Thread(new Runnable() {
            @Override
            public void run() {
                report(gen, STATE_BUFFERING, null);
                try {
                    boolean ready = false;
                    while (!Thread.currentThread().isInterrupted() && source.continueBuffering()) {
                        if (!ready) {
                            ready = true;
                            report(gen, STATE_READY, null);
                        }
                    }
                    report(gen, STATE_ENDED, null);
                } catch (IOException | RuntimeException e) {
                    report(gen, STATE_IDLE, new ExoPlaybackException(e));
                } finally {
                    source.release();
                }
            }
        }, "ExoPlayerLoader");
        loader.start();
    }

    private void report(final int gen, final int newState, final ExoPlaybackException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gen != generation || (state == newState && error == null)) {
                    return;
                }
                state = newState;
                if (newState == STATE_READY) {
                    readySince = SystemClock.elapsedRealtime();
                }
                for (Listener listener : listeners) {
                    if (error != null) {
                        listener.onPlayerError(error);
                    }
                    listener.onPlayerStateChanged(playWhenReady, newState);
                }
            }
        });
    }
}
