// Stand-in for Spotify's Android player SDK (not served by any registry here): a plain player (it streams nothing) that
// keeps its queue and state and sends TRACK_START, PLAY, PAUSE and TRACK_END events on the thread that made it.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Player {
    public interface InitializationObserver {
        void onInitialized(Player player);
        void onError(Throwable error);
    }

    private final Handler mHandler;
    private final List<ConnectionStateCallback> mConnectionCallbacks = new CopyOnWriteArrayList<>();
    private final List<PlayerNotificationCallback> mNotificationCallbacks = new CopyOnWriteArrayList<>();
    private final List<String> mQueue = new ArrayList<>();
    private int mIndex;
    private boolean mPlaying;
    private int mPositionInMs;
    private long mPlayingSince;

    Player(Handler handler) {
        mHandler = handler;
    }

    void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    void loggedIn() {
        for (ConnectionStateCallback callback : mConnectionCallbacks) {
            callback.onLoggedIn();
        }
    }

    public void addConnectionStateCallback(ConnectionStateCallback callback) {
        mConnectionCallbacks.add(callback);
    }

    public void addPlayerNotificationCallback(PlayerNotificationCallback callback) {
        mNotificationCallbacks.add(callback);
    }

    public void play(List<String> uris) {
        try {
            PlayConfig config = PlayConfig.createFor(new ArrayList<>(uris));
            endTrack();
            mQueue.clear();
            mQueue.addAll(config.getUris());
            startTrack(config.getIndex());
        } catch (IllegalArgumentException e) {
            final String message = e.getMessage();
            post(new Runnable() {
                @Override
                public void run() {
                    for (PlayerNotificationCallback callback : mNotificationCallbacks) {
                        callback.onPlaybackError(PlayerNotificationCallback.ErrorType.ERROR_PLAYBACK, message);
                    }
                }
            });
        }
    }

    /** Drops the tracks queued after the current one. */
    public void clearQueue() {
        while (mQueue.size() > mIndex + 1) {
            mQueue.remove(mQueue.size() - 1);
        }
    }

    public void pause() {
        if (mPlaying) {
            mPositionInMs = position();
            mPlaying = false;
            send(PlayerNotificationCallback.EventType.PAUSE);
        }
    }

    public void resume() {
        if (!mPlaying && mIndex < mQueue.size()) {
            mPlaying = true;
            mPlayingSince = SystemClock.elapsedRealtime();
            send(PlayerNotificationCallback.EventType.PLAY);
        }
    }

    public void skipToNext() {
        endTrack();
        startTrack(mIndex + 1);
    }

    public void skipToPrevious() {
        endTrack();
        startTrack(Math.max(0, mIndex - 1));
    }

    public void seekToPosition(int positionInMs) {
        mPositionInMs = positionInMs;
        mPlayingSince = SystemClock.elapsedRealtime();
    }

    public void getPlayerState(final PlayerStateCallback callback) {
        final PlayerState state = state();
        post(new Runnable() {
            @Override
            public void run() {
                callback.onPlayerState(state);
            }
        });
    }

    /**
     * Only the playing flag and the callbacks are reset here, and the queue stays; the SDK also
     * frees the player's resources.
     */
    public void shutdown() {
        mPlaying = false;
        mConnectionCallbacks.clear();
        mNotificationCallbacks.clear();
    }

    private void startTrack(int index) {
        mIndex = index;
        mPositionInMs = 0;
        if (index < mQueue.size()) {
            mPlaying = true;
            mPlayingSince = SystemClock.elapsedRealtime();
            send(PlayerNotificationCallback.EventType.TRACK_START);
            send(PlayerNotificationCallback.EventType.PLAY);
        }
    }

    private void endTrack() {
        if (mIndex < mQueue.size()) {
            mPlaying = false;
            send(PlayerNotificationCallback.EventType.TRACK_END);
        }
    }

    private int position() {
        return mPlaying ? mPositionInMs + (int) (SystemClock.elapsedRealtime() - mPlayingSince) : mPositionInMs;
    }

    private PlayerState state() {
        PlayerState state = new PlayerState();
        state.playing = mPlaying;
        state.trackUri = (mIndex < mQueue.size()) ? mQueue.get(mIndex) : null;
        state.positionInMs = position();
        return state;
    }

    private void send(final PlayerNotificationCallback.EventType event) {
        final PlayerState state = state();
        post(new Runnable() {
            @Override
            public void run() {
                for (PlayerNotificationCallback callback : mNotificationCallbacks) {
                    callback.onPlaybackEvent(event, state);
                }
            }
        });
    }
}
