/*
 * Robolectric tests that follow a tapped row from the home list to playback on three paths: a
 * direct stream, a Spotify playlist and the cast route. They check what reaches the mini player,
 * the notification, the test server and the player. setUp registers a local receiver that merges
 * the extras of each "currentItem" broadcast into the shared Bundle current, then starts the host
 * and waits for the home list. Each test taps rows by title with tapRow, then calls startPlayer to
 * hand the queued intent to the player service, and waits on current or the player. tearDown
 * destroys the player and stops the server.
 */
package com.selnobex;

import static com.selnobex.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.exoplayer.upstream.DataSpec;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The other players (ExoPlayer for direct streams, Spotify) and the cast route, from a tapped track. */
@RunWith(RobolectricTestRunner.class)
public class PlayerImpTest {
    private final Host host = new Host();
    private final Bundle current = new Bundle(); // what the "currentItem" broadcasts said last, as the mini player sees it

    @Before
    public void setUp() throws Exception {
        // The receiver is registered before host.start, so broadcasts sent while the host starts
        // are caught as well.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // putAll merges rather than replaces, so a key that a later broadcast omits keeps
                // its earlier value.
                current.putAll(intent.getExtras());
            }
        }, new IntentFilter("currentItem"));
        host.start("known-device"); // host.player is started below by the tap's ACTION_QUEUE
        waitFor(() -> host.homeList().getExpandableListAdapter().getChildrenCount(0) == 4); // 3 subscriptions + "Add"
    }

    @After
    public void tearDown() {
        host.player.destroy();
        host.server.stop();
    }

    @Test
    public void directStreamTitleBecomesTheArtist() throws Exception {
        host.tapRow(0, 0); // Radio
        tapRow("Jazz");
        tapRow("Smooth Jazz FM"); // "direct": ExoPlayer reads it through OkHttpDataSource
        startPlayer();

        // the stream's last ICY block says StreamTitle='John Coltrane - Naima';
        waitFor(() -> "John Coltrane - Naima".equals(current.getString("artist")));
        assertEquals("John Coltrane - Naima", host.player.get().getCurrentArtist());
        Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(PlayerService.NOTIFICATION_ID);
        // The text is the station title, " - ", then the stream title: "Smooth Jazz FM" + " - " +
        // "John Coltrane - Naima".
        assertEquals("Smooth Jazz FM - John Coltrane - Naima", shadowOf(notification).getContentText());
    }

    @Test
    public void streamOpenedPastItsStartIsReadFromThere() throws Exception {
        String url = host.server.mediaUrl() + "/audio/morning.mp3";
        // The whole file is read directly so the offset read below has bytes to be compared
        // against.
        byte[] whole = new URL(url).openStream().readAllBytes();
        OkHttpDataSource source = new OkHttpDataSource("SelnoBex/1.0", null, null);
        // A DataSpec at position 1000 with length -1 (unbounded) must report only the bytes from
        // there on; for a 5000-byte file that is 4000.
        assertEquals(whole.length - 1000, source.open(new DataSpec(Uri.parse(url), 1000, -1, null)));
        byte[] first = new byte[1];
        source.read(first, 0, 1);
        // The first byte read equals byte 1000 of the file, so the source starts at the requested
        // position, not at the file's start.
        assertEquals(whole[1000], first[0]);
        source.close();
    }

    @Test
    public void spotifyTrackPlaysWithClientIdAndRefreshedToken() throws Exception {
        host.tapRow(0, 2); // Spotify
        tapRow("Your Playlists"); // needs credentials: the app signs in to Spotify first
        Host.allow(host.authorizeActivity().get()); // the user taps "Allow" on the sign-in page
        waitFor(() -> rowIndex("So What") >= 0);

        // expires_at is in seconds and becomes milliseconds here; the loop then sleeps until 100
        // ms past expiry, so the token is stale when the track is tapped and must be refreshed.
        long expiresAt = host.server.membership(3).getLong("expires_at") * 1000; // Spotify tokens live 2 s
        while (System.currentTimeMillis() < expiresAt + 100) {
            Thread.sleep(50);
        }
        tapRow("So What");
        startPlayer();

        waitFor(() -> "So What".equals(current.getString("title")) && current.getBoolean("isPlaying"));
        assertTrue(host.server.requests().contains("GET /memberships/3/client_id.json"));
        assertTrue(host.server.requests().stream().anyMatch(r -> r.startsWith("GET /memberships/3/refresh.json")));
        // After the refresh, the app holds the same token that the server now has for membership
        // 3.
        assertEquals(host.server.membership(3).getString("token"), AppController.getInstance().getToken(3));

        host.player.get().skipNext();
        waitFor(() -> "Naima".equals(current.getString("title")) && current.getBoolean("isPlaying"));
        assertEquals("John Coltrane", host.player.get().getCurrentArtist());
    }

    @Test
    public void castRouteTakesOverTheQueue() throws Exception {
        // Robolectric's shadow MediaPlayer needs media info for each data source it plays; this
        // one lasts 180000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.server.mediaUrl() + "/audio/morning.mp3"),
                new ShadowMediaPlayer.MediaInfo(180000, 0));
        host.tapRow(0, 0); // Radio
        tapRow("Morning Show"); // a server track, then "Evening Show" (answered by a redirect)
        startPlayer();
        waitFor(() -> current.getBoolean("isPlaying")); // on the local MediaPlayer

        ArrayList<View> castButtons = new ArrayList<>();
        // The cast button is found by its content description "Cast", not by its id.
        host.home.getWindow().getDecorView().findViewsWithText(castButtons, "Cast", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        castButtons.get(0).performClick();
        ShadowAlertDialog chooser = Shadow.extract(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Living Room TV", chooser.getItems()[1].toString());
        chooser.clickOnItem(1);
        // A remoteId on the current item shows that the remote route has taken the item over from
        // the local MediaPlayer.
        waitFor(() -> host.player.get().getCurrentItem().has("remoteId")); // RemotePlaybackClientImp plays it

        host.player.get().skipNext();
        waitFor(() -> host.player.get().getCurrentItem().has("remoteId"));
        assertEquals("Evening Show", host.player.get().getCurrentTitle());
        // The second track is asked for with playback_device=chromecast, which shows that the
        // queue kept using the cast route after the skip.
        assertTrue(host.server.requests().contains("GET /radio/tracks/2.json?playback_device=chromecast"));
        assertTrue(current.getBoolean("isPlaying"));
    }

    private void startPlayer() {
        // Robolectric's service controller delivers Host.queued() to onStartCommand with flags 0
        // and start id 1.
        host.player.withIntent(Host.queued()).startCommand(0, 1);
    }

    private ListView list() {
        return ((ListFragment) host.home.getSupportFragmentManager().findFragmentById(R.id.homeContainer)).getListView();
    }

    private int rowIndex(String title) {
        // While homeContainer holds some other fragment, -1 keeps waitFor polling instead of
        // failing the cast in list().
        if (!(host.home.getSupportFragmentManager().findFragmentById(R.id.homeContainer) instanceof ListFragment)) {
            return -1;
        }
        // Footer rows are left out of the count. Each row is read as a JSONObject, and optString
        // gives "" for a row without a title, so such a row never matches.
        for (int i = 0; i < list().getAdapter().getCount() - list().getFooterViewsCount(); i++) { // the footer: loading
            if (title.equals(((JSONObject) list().getAdapter().getItem(i)).optString("title"))) {
                return i;
            }
        }
        return -1;
    }

    private void tapRow(String title) throws Exception {
        waitFor(() -> rowIndex(title) >= 0);
        int position = rowIndex(title);
        // The click passes the position as the row id too and no view, which is enough for the
        // list's item-click listener.
        list().performItemClick(null, position, position);
    }
}
