/*
 * Builds and validates what to play: either one URI of any kind, or a list made only of track
 * URIs. A start index and a start position in milliseconds are set through chained calls that
 * return the same mutable instance.
 */
package com.spotify.sdk.android.player;

import java.util.ArrayList;
import java.util.List;

public class PlayConfig {
    private final List<String> mUris;
    private int mPositionInMs;
    private int mIndex;

    private PlayConfig(List<String> uris) {
        if (uris == null || uris.size() == 0) {
            throw new IllegalArgumentException("Context can't be empty");
        }
        // A single URI may be any context. Only lists of two or more are checked, and each entry
        // must match the track pattern; a null entry there throws NullPointerException from
        // matches.
        if (uris.size() > 1) {
            for (String uri : uris) {
                if (!isTrackUri(uri)) {
                    throw new IllegalArgumentException("Only track uris are allowed in a list");
                }
            }
        }

        mUris = uris;
    }

    public static PlayConfig createFor(String uri) {
        if (uri == null) {
            throw new IllegalArgumentException("Context can't be empty");
        }
        List<String> uris = new ArrayList<String>();
        uris.add(uri);
        return new PlayConfig(uris);
    }

    public static PlayConfig createFor(List<String> tracks) {
        return new PlayConfig(tracks);
    }

    public PlayConfig withTrackIndex(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("Index can't be negative");
        }
        // Bounds apply only when the URIs are tracks. With three tracks, index 3 is rejected; a
        // single track allows only index 0; a single non-track context accepts any non-negative
        // index.
        if (hasListOfTracks() && index >= mUris.size()) {
            throw new IllegalArgumentException("Index is out of bounds for the context");
        }
        mIndex = index;
        return this;
    }

    public PlayConfig withInitialPosition(int position) {
        if (position < 0) {
            throw new IllegalArgumentException("Position can't be negative");
        }
        mPositionInMs = position;
        return this;
    }

    public int getInitialPosition() {
        return mPositionInMs;
    }

    public int getIndex() {
        return mIndex;
    }

    public List<String> getUris() {
        return mUris;
    }

    private boolean isTrackUri(String uri) {
        return uri.matches("^spotify:track:[0-9a-zA-Z]+$");
    }

    private boolean hasListOfTracks() {
        return mUris.size() > 1 || isTrackUri(mUris.get(0));
    }
}
