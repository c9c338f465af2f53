// Stand-in for mediarouter-v7 (not served by any registry here): talks to the cast device behind a remote-playback route.
// The device plays nothing but keeps its session and item (state, position), answers play, pause, resume, seek
// and getStatus, and broadcasts each item status change (ACTION_ITEM_STATUS_CHANGED) to the app's package.
package android.support.v7.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

public class RemotePlaybackClient {
    private static final String ACTION_ITEM_STATUS_CHANGED = "android.support.v7.media.actions.ACTION_ITEM_STATUS_CHANGED";

    private final Context mContext;
    private final Device mDevice;

    public RemotePlaybackClient(Context context, MediaRouter.RouteInfo route) {
        mContext = context;
        mDevice = route.mDevice;
    }

    /**
     * The route's device must already exist here; play() always sets the session id to "1" and
     * gives each call a new item id counted up from 1.
     */
    public void play(Uri contentUri, String mimeType, Bundle metadata, long positionMs, Bundle extras,
                     ItemActionCallback callback) {
        if (mDevice == null) {
            throw new UnsupportedOperationException("The route does not support remote playback.");
        }
        mDevice.sessionId = "1";
        mDevice.itemId = Integer.toString(++mDevice.itemCount);
        mDevice.positionMs = positionMs;
        setState(MediaItemStatus.PLAYBACK_STATE_PLAYING);
        // The callback runs at once, inside this call, unlike the library, where results come back
        // only after the route answers the request.
        callback.onResult(null, mDevice.sessionId, sessionStatus(), mDevice.itemId, itemStatus());
        broadcastItemStatus();
    }

    public void getStatus(String itemId, Bundle extras, ItemActionCallback callback) {
        // A null item id or a missing session is reported through onError here, whereas the
        // library throws IllegalArgumentException or IllegalStateException.
        if (mDevice == null || itemId == null || !itemId.equals(mDevice.itemId)) {
            callback.onError("Unknown item " + itemId, 0, null);
            return;
        }
        callback.onResult(null, mDevice.sessionId, sessionStatus(), itemId, itemStatus());
    }

    public void seek(String itemId, long positionMs, Bundle extras, ItemActionCallback callback) {
        if (mDevice == null || itemId == null || !itemId.equals(mDevice.itemId)) {
            callback.onError("Unknown item " + itemId, 0, null);
            return;
        }
        mDevice.positionMs = positionMs;
        mDevice.since = SystemClock.elapsedRealtime();
        callback.onResult(null, mDevice.sessionId, sessionStatus(), itemId, itemStatus());
        broadcastItemStatus();
    }

    public void pause(Bundle extras, SessionActionCallback callback) {
        changeState(MediaItemStatus.PLAYBACK_STATE_PLAYING, MediaItemStatus.PLAYBACK_STATE_PAUSED, callback);
    }

    public void resume(Bundle extras, SessionActionCallback callback) {
        changeState(MediaItemStatus.PLAYBACK_STATE_PAUSED, MediaItemStatus.PLAYBACK_STATE_PLAYING, callback);
    }

    public void release() {
    }

    private void changeState(int from, int to, SessionActionCallback callback) {
        // With no session this reports onError, whereas the library throws IllegalStateException.
        if (mDevice == null || mDevice.sessionId == null) {
            callback.onError("No session", 0, null);
            return;
        }
        if (mDevice.state == from) {
            setState(to);
            broadcastItemStatus();
        }
        callback.onResult(null, mDevice.sessionId, sessionStatus());
    }

    private void setState(int state) {
        mDevice.positionMs = mDevice.position();
        mDevice.since = SystemClock.elapsedRealtime();
        mDevice.state = state;
    }

    private MediaSessionStatus sessionStatus() {
        return MediaSessionStatus.of(MediaSessionStatus.SESSION_STATE_ACTIVE);
    }

    private MediaItemStatus itemStatus() {
        return MediaItemStatus.of(mDevice.state, mDevice.position(), -1);
    }

    private void broadcastItemStatus() {
        Intent intent = new Intent(ACTION_ITEM_STATUS_CHANGED);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mDevice.sessionId);
        intent.putExtra(MediaControlIntent.EXTRA_SESSION_STATUS, sessionStatus().asBundle());
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, mDevice.itemId);
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_STATUS, itemStatus().asBundle());
        mContext.sendBroadcast(intent);
    }

    /** The cast device behind a remote-playback route: what it is playing. */
    static final class Device {
        String sessionId;
        String itemId;
        int itemCount;
        int state = MediaItemStatus.PLAYBACK_STATE_PENDING;
        long positionMs;
        long since;

        long position() {
            return (state == MediaItemStatus.PLAYBACK_STATE_PLAYING)
                    ? positionMs + SystemClock.elapsedRealtime() - since : positionMs;
        }
    }

    public abstract static class ActionCallback {
        public void onError(String error, int code, Bundle data) {
        }
    }

    public abstract static class ItemActionCallback extends ActionCallback {
        public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId,
                             MediaItemStatus itemStatus) {
        }
    }

    public abstract static class SessionActionCallback extends ActionCallback {
        public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
        }
    }

    public abstract static class StatusCallback {
        public void onItemStatusChanged(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId,
                                        MediaItemStatus itemStatus) {
        }

        public void onSessionStatusChanged(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
        }

        public void onSessionChanged(String sessionId) {
        }
    }
}
