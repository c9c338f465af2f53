// Stand-in for mediarouter-v7 (not served by any registry here): keys of the metadata sent with a remote item.
package android.support.v7.media;

public final class MediaItemMetadata {
    public static final String KEY_TITLE = "android.media.metadata.TITLE";
    public static final String KEY_ARTIST = "android.media.metadata.ARTIST";
    public static final String KEY_ARTWORK_URI = "android.media.metadata.ARTWORK_URI";

    private MediaItemMetadata() {
    }
}
