// Stand-in for mediarouter-v7 (not served by any registry here): the state of a remote item, carried in a Bundle.
package android.support.v7.media;

import android.os.Bundle;

public final class MediaItemStatus {
    public static final int PLAYBACK_STATE_PENDING = 0;
    public static final int PLAYBACK_STATE_PLAYING = 1;
    public static final int PLAYBACK_STATE_PAUSED = 2;
    public static final int PLAYBACK_STATE_BUFFERING = 3;
    public static final int PLAYBACK_STATE_FINISHED = 4;

    private static final String KEY_PLAYBACK_STATE = "playbackState";
    private static final String KEY_CONTENT_POSITION = "contentPosition";
    private static final String KEY_CONTENT_DURATION = "contentDuration";

    private final Bundle mBundle;

    private MediaItemStatus(Bundle bundle) {
        mBundle = bundle;
    }

    /**
     * The real mediarouter class builds statuses through MediaItemStatus.Builder, which also
     * records a timestamp; this stub stores only state, position and duration.
     */
    static MediaItemStatus of(int playbackState, long contentPosition, long contentDuration) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_PLAYBACK_STATE, playbackState);
        bundle.putLong(KEY_CONTENT_POSITION, contentPosition);
        bundle.putLong(KEY_CONTENT_DURATION, contentDuration);
        return new MediaItemStatus(bundle);
    }

    public static MediaItemStatus fromBundle(Bundle bundle) {
        return (bundle != null) ? new MediaItemStatus(bundle) : null;
    }

    public Bundle asBundle() {
        return mBundle;
    }

    public int getPlaybackState() {
        return mBundle.getInt(KEY_PLAYBACK_STATE, PLAYBACK_STATE_PENDING);
    }

    public long getContentPosition() {
        return mBundle.getLong(KEY_CONTENT_POSITION, -1);
    }

    public long getContentDuration() {
        return mBundle.getLong(KEY_CONTENT_DURATION, -1);
    }
}
