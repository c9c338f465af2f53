/*
 * Drives the home screen's "Music" entry against MediaProvider, an in-memory SQLite database
 * registered under the "media" authority, so the app's MediaStore queries land on its three
 * tables. Each test starts from the artists list that setUp opens. Taps go through the
 * ListFragment in the home container, and idle() commits them before the next read. The first test
 * walks the artist, album and track levels and checks the queue intent PlayerService would
 * receive. The second runs a toolbar search and checks the mixed list of header and match rows.
 */
package com.selnobex;

import static com.selnobex.Host.idle;
import static com.selnobex.Host.queuedTracks;
import static com.selnobex.Host.text;
import static com.selnobex.Host.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The phone's music from MediaStore (the host's media database, played here by MediaProvider). */
@RunWith(RobolectricTestRunner.class)
public class LocalContentTest {
    /** The host's media database: artists, albums (also per artist) and audio, as MediaStore's tables name them. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Set in onCreate with a null path, which SQLiteDatabase.create turns into an in-memory
         * database, so nothing is kept on disk.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT)");
            db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, artist_id INTEGER, album TEXT, artist TEXT,"
                    + " album_key TEXT, album_art TEXT)");
            db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, album_key TEXT,"
                    + " album_id INTEGER, _data TEXT)");
            db.execSQL("INSERT INTO artists VALUES (1, 'Nina Solo'), (2, 'The Tides')");
            // Albums 10 and 11 share artist 1, which is why the first artist's album list in the
            // first test has two rows.
            db.execSQL("INSERT INTO albums VALUES (10, 1, 'First Light', 'Nina Solo', 'kfirst', '/art/10.jpg'),"
                    + " (11, 1, 'Night', 'Nina Solo', 'knight', '/art/11.jpg'), (20, 2, 'Low', 'The Tides', 'klow', '/art/20.jpg')");
            // The _data column is the file path that the queued track's "url" carries, and
            // album_key ties each track to its album row.
            db.execSQL("INSERT INTO media VALUES (100, 'Dawn', 'Nina Solo', 'First Light', 'kfirst', 10, '/music/dawn.mp3'),"
                    + " (101, 'Noon Tide', 'Nina Solo', 'First Light', 'kfirst', 10, '/music/noon.mp3'),"
                    + " (102, 'Dusk', 'Nina Solo', 'Night', 'knight', 11, '/music/dusk.mp3'),"
                    + " (200, 'Ebb', 'The Tides', 'Low', 'klow', 20, '/music/ebb.mp3')");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the per-artist albums URI has five segments. For example,
            // external/audio/artists/1/albums gives path.get(3) = "1", while the other URIs have
            // the table name at index 2, as in external/audio/media.
            List<String> path = uri.getPathSegments(); // external/audio/<table>[/<artist id>/albums]
            if (path.size() == 5) {
                // The caller's selection and arguments are replaced by the artist id from the
                // path. Neither branch passes sortOrder, so rows come back in SQLite's own order.
                return db.query("albums", projection, "artist_id=?", new String[] {path.get(3)}, null, null, null);
            }
            // Any other table name from the URI is queried as given, and a name that is not among
            // the three tables makes SQLite throw.
            return db.query(path.get(2), projection, selection, args, null, null, null);
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only for these tests, so its type and write methods do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Host host = new Host();
    private HomeActivity activity;

    @Before
    public void setUp() {
        // Registered before launch so the provider is in place when the app first queries the
        // media authority.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Only install and launch run here; serve is skipped, so no vendor server is running for
        // these tests.
        host.install();
        activity = host.launch();
        ExpandableListView home = host.homeList();
        // Group 2, child 0 must be the Music row, checked on a freshly built child view before it
        // is tapped.
        assertEquals("Music", title(home.getExpandableListAdapter().getChildView(2, 0, false, null, home)));
        host.tapRow(2, 0);
        // Lets the fragment transaction from the tap commit, so the first rows() read sees the
        // artists list.
        idle();
    }

    @Test
    public void musicListsArtistsAlbumsAndTracksAndQueuesTheTappedTrack() throws Exception {
        assertEquals(Arrays.asList("Nina Solo", "The Tides"), rows());
        list().performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("First Light", "Night"), rows());
        list().performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Dawn", "Noon Tide"), rows());
        // After an album is opened, the title bar shows that album's name.
        assertEquals("First Light", text(activity, R.id.titleView));

        // Tapping the first track queues both of the album's tracks, starting at the tapped one.
        list().performItemClick(null, 0, 0);
        JSONArray tracks = queuedTracks();
        assertEquals(2, tracks.length());
        JSONObject dawn = tracks.getJSONObject(0);
        assertEquals("/music/dawn.mp3", dawn.getString("url"));
        assertEquals("Nina Solo", dawn.getString("artist"));
        assertEquals("file:///art/10.jpg", dawn.getString("artwork"));
        assertEquals("Noon Tide", tracks.getJSONObject(1).getString("title"));
    }

    @Test
    public void searchListsMatchingArtistsAndSongsUnderTheirHeaders() {
        MenuItem search = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_search);
        assertTrue(search.isVisible());
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("tide", true);
        // "tide" matches one artist name and one song title, and the "artists" and "songs" headers
        // count as rows in the adapter.
        assertEquals(Arrays.asList("artists", "The Tides", "songs", "Noon Tide"), rows());
        assertEquals("Search Result", text(activity, R.id.titleView));
    }

    private ListFragment current() {
        // Idles first so any pending fragment transaction is committed before the container is
        // looked up.
        idle();
        return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.homeContainer);
    }

    private ListView list() {
        return current().getListView();
    }

    private List<String> rows() {
        ListView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < current().getListAdapter().getCount(); i++) {
            // Each row view is built from the adapter with no recycled view, so rows that are off
            // screen are read too.
            rows.add(title(current().getListAdapter().getView(i, null, list)));
        }
        return rows;
    }
}
