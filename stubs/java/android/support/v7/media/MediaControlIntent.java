// Stand-in for mediarouter-v7 (not served by any registry here): the route control categories and status extras.
package android.support.v7.media;

public final class MediaControlIntent {
    public static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
    public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";
    public static final String EXTRA_SESSION_ID = "android.media.intent.extra.SESSION_ID";
    public static final String EXTRA_SESSION_STATUS = "android.media.intent.extra.SESSION_STATUS";
    public static final String EXTRA_ITEM_ID = "android.media.intent.extra.ITEM_ID";
    public static final String EXTRA_ITEM_STATUS = "android.media.intent.extra.ITEM_STATUS";

    private MediaControlIntent() {
    }
}
