// Stand-in for mediarouter-v7 (not served by any registry here): the state of a remote playback session, carried in a Bundle.
package android.support.v7.media;

import android.os.Bundle;

public final class MediaSessionStatus {
    public static final int SESSION_STATE_ACTIVE = 0;
    public static final int SESSION_STATE_ENDED = 1;

    private static final String KEY_SESSION_STATE = "sessionState";

    private final Bundle mBundle;

    private MediaSessionStatus(Bundle bundle) {
        mBundle = bundle;
    }

    /**
     * Unlike the public class's Builder, this records no timestamp.
     */
    static MediaSessionStatus of(int sessionState) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_SESSION_STATE, sessionState);
        return new MediaSessionStatus(bundle);
    }

    public static MediaSessionStatus fromBundle(Bundle bundle) {
        return (bundle != null) ? new MediaSessionStatus(bundle) : null;
    }

    public Bundle asBundle() {
        return mBundle;
    }

    public int getSessionState() {
        return mBundle.getInt(KEY_SESSION_STATE, SESSION_STATE_ENDED);
    }
}
