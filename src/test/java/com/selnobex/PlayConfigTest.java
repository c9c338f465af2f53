/*
 * Checks the argument rules of the Spotify SDK's PlayConfig. A track index must fall inside a
 * track list's length, index and position must not be negative, and a list must be non-empty and
 * hold only track URIs. Each rejection must be an IllegalArgumentException carrying exactly the
 * expected message.
 */
package com.selnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.spotify.sdk.android.player.PlayConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The rules of the Spotify SDK's PlayConfig. */
public class PlayConfigTest {
    private static final String SO_WHAT = "spotify:track:4vLYewWIvqHfKtJDk8c8tq";
    private static final String NAIMA = "spotify:track:7lEptt4wbM0yJTvSG5EBof";
    private static final String ALBUM = "spotify:album:1weenld61qoidwYuZ1GESA";

    @Test
    public void listsHoldOnlyTracksAndIndexesStayInsideTrackLists() {
        List<String> tracks = Arrays.asList(SO_WHAT, NAIMA);
        assertEquals(1, PlayConfig.createFor(tracks).withTrackIndex(1).getIndex());
        // A list of two tracks allows indexes 0 and 1, so 2 is out of bounds.
        rejected("Index is out of bounds for the context", () -> PlayConfig.createFor(tracks).withTrackIndex(2));
        // A single track URI is a context of one, so index 1 is already out of bounds.
        rejected("Index is out of bounds for the context", () -> PlayConfig.createFor(SO_WHAT).withTrackIndex(1));
        assertEquals(7, PlayConfig.createFor(ALBUM).withTrackIndex(7).getIndex()); // an album's length is not known here
        rejected("Only track uris are allowed in a list", () -> PlayConfig.createFor(Arrays.asList(SO_WHAT, ALBUM)));
        rejected("Context can't be empty", () -> PlayConfig.createFor(Collections.<String>emptyList()));
        rejected("Index can't be negative", () -> PlayConfig.createFor(ALBUM).withTrackIndex(-1));
        rejected("Position can't be negative", () -> PlayConfig.createFor(SO_WHAT).withInitialPosition(-1));
    }

    private static void rejected(String message, Runnable call) {
        // call::run adapts the Runnable to the type assertThrows takes, and the message must match
        // word for word.
        assertEquals(message, assertThrows(IllegalArgumentException.class, call::run).getMessage());
    }
}
