/*
 * Fills the shared mItems list from the device's MediaStore audio tables when the fragment is
 * created, rather than from the network. onCreate picks one of three queries from its arguments: a
 * filtered query on the given URI, a search that runs an artist query and a song query under two
 * header entries, or an unfiltered query on the given URI. Every cursor goes through
 * onContentResolved. It turns each row into a JSONObject item whose type (track, album directory
 * or artist directory) depends on which columns the cursor has.
 */
package com.selnobex;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalContentFragment extends BaseContentFragment {
    private static final String TAG = "LocalContentFragment";

    public LocalContentFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments nothing is queried.
        if (getArguments() != null) {
            ContentResolver resolver = getActivity().getContentResolver();

            // ARG_URL is parsed even in the search branch, which ignores it and queries the fixed
            // external Artists and Media URIs instead.
            Uri uri = Uri.parse(getArguments().getString(ARG_URL));

            // Both ARG_CLAUSE and ARG_KEY must be present. The clause names one column compared by
            // equality: clause "album_key" with key "k" gives selection "album_key=?" with
            // argument "k", so the key is bound rather than spliced into the SQL.
            if (getArguments().containsKey(ARG_CLAUSE) && getArguments().containsKey(ARG_KEY)) {
                Cursor cursor = resolver.query(uri, null,
                        getArguments().getString(ARG_CLAUSE) + "=?",
                        new String[] {
                                getArguments().getString(ARG_KEY)
                        }, null);

                // The cursor is closed only after onContentResolved has copied what it needs into
                // mItems.
                onContentResolved(cursor);
                if (cursor != null)
                    cursor.close();
            } else {
                if (getArguments().containsKey(ARG_QUERY)) {

                    // Header items of type "header" go in before each result group, so artists and
                    // songs appear in mItems as two labelled sections, in that order.
                    JSONObject artistHeader = new JSONObject();

                    try {
                        artistHeader.put("type", "header");
                        artistHeader.put("title", "artists");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mItems.add(artistHeader);

                    // The query text is wrapped in % wildcards, so a query of "beat" matches any
                    // artist name containing "beat".
                    Cursor artists = resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                            null,
                          MediaStore.Audio.Artists.ARTIST + " LIKE ?",
                            new String[] {
                              "%" + getArguments().getString(ARG_QUERY) + "%"
                          }, null);

                    onContentResolved(artists);
                    if (artists != null)
                        artists.close();

                    JSONObject songHeader = new JSONObject();

                    try {
                        songHeader.put("type", "header");
                        songHeader.put("title", "songs");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mItems.add(songHeader);

                    // Songs are matched by title in the same way; these rows have title, artist
                    // and album columns, so they become track items.
                    Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            null,
                            MediaStore.Audio.Media.TITLE + " LIKE ?",
                            new String[] {
                                "%" + getArguments().getString(ARG_QUERY) + "%"
                            }, null);

                    onContentResolved(cursor);
                    if (cursor != null)
                        cursor.close();
                } else {
                    try {
                        // With neither a clause nor a query, every row of the given URI is listed.
                        Cursor cursor = resolver.query(uri, null, null, null, null);
                        onContentResolved(cursor);
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        showSearchMenuItem(true);
    }

    /**
     * Appends one item to mItems for each classified row of cursor, keeping cursor order; a null
     * or empty cursor adds nothing. Column indexes are looked up once, and getColumnIndex returns
     * -1 for absent columns, which the branch tests below rely on.
     */
    private void onContentResolved(Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
            int titleColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
            int artistColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
            int albumColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
            int albumKeyColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_KEY);
            int dataColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);

            do {
                long id = cursor.getLong(idColumn);

                // Rows from a cursor with no artist column are skipped. With artist and album
                // columns, a row is a track if a title column also exists and an album otherwise;
                // with artist but no album column, it is an artist.
                if (artistColumn >= 0) {

                    if (albumColumn >= 0) {

                        // Track row
                        if (titleColumn >= 0) {
                            JSONObject track = new JSONObject();

                            try {
                                track.put("id", id);
                                track.put("type", "track");
                                track.put("title", cursor.getString(titleColumn));
                                track.put("artist", cursor.getString(artistColumn));
                                track.put("url", cursor.getString(dataColumn));

                                // ALBUM_ID is optional; without it the track is added with no
                                // artwork or icon.
                                int albumIdColumn = cursor.getColumnIndex(
                                        MediaStore.Audio.AlbumColumns.ALBUM_ID);

                                if (albumIdColumn >= 0) {
                                    long albumId = cursor.getLong(albumIdColumn);

                                    Cursor icon = getActivity().getContentResolver().query(
                                            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                            new String[] {
                                                    "album_art"
                                            },
                                            "_id=?",
                                            new String[] { Long.toString(albumId) },
                                            null
                                    );

                                    if (icon != null) {
                                        if (icon.moveToFirst() && icon.getString(0) != null) {
                                            String value = "file://" + icon.getString(0);
                                            track.put("artwork", value);
                                            track.put("icon", value);
                                        }

                                        icon.close();
                                    }
                                }

                                mItems.add(track);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Album row
                            Uri content = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                            try {
                                JSONObject album = new JSONObject();
                                album.put("id", id);
                                album.put("key", cursor.getString(albumKeyColumn));
                                album.put("type", "directory");
                                album.put("url", content.toString());
                                album.put("title", cursor.getString(albumColumn));
                                album.put("artist", cursor.getString(artistColumn));
                                album.put("clause", MediaStore.Audio.Media.ALBUM_KEY);
                                mItems.add(album);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Artist row
                        String artist = cursor.getString(artistColumn);
                        // The artist's directory URL is the Artists.Albums URI for this artist id.
                        Uri content = MediaStore.Audio.Artists.Albums.getContentUri("external", id);

                        try {
                            JSONObject object = new JSONObject();
                            object.put("id", id);
                            object.put("type", "directory");
                            object.put("url", content.toString());
                            object.put("title", artist);

                            mItems.add(object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } while(cursor.moveToNext());
        }
    }
}
