/*
 * Plays tracks from the home screen's subscriptions and checks the MediaPlayer, the player screen,
 * the toolbar mini player and the notification. setUp makes every source a one-minute track,
 * starts the host with the known member and keeps the shadow of each new MediaPlayer. open taps
 * rows by title and records the titles from the tapped row to the end of the list. play then hands
 * the app's queue intent to PlayerService directly, because the service is only created, and
 * checks the queue against those titles. assertPlaying polls until the latest player has started
 * on a given path of the media server.
 */
package com.selnobex;

import static com.selnobex.Host.idle;
import static com.selnobex.Host.text;
import static com.selnobex.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback: a tapped track is queued and played; the player screen, the mini player and the notification. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Host host = new Host();
    /**
     * The shadow of the most recently created MediaPlayer, replaced each time the app creates
     * another one.
     */
    private ShadowMediaPlayer player;
    private List<String> tapped; // the titles from the last tapped row on

    @Before
    public void setUp() throws Exception {
        // the host's decoder: every source is a one-minute track
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The shadow is captured at creation, before the app sets a source, so assertPlaying can
        // watch it from the start.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        host.start("known-device");
        // Waits for the four "Online Services" rows, so sign-in has finished before any test taps.
        waitFor(() -> host.homeList().getExpandableListAdapter().getChildrenCount(0) == 4);
        // After this, the next started service a test reads is the app's queue intent.
        shadowOf(host.app).clearStartedServices(); // the bindings
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void tappedTrackQueuesTheRestOfTheListAndPlaysThroughIt() throws Exception {
        // The tapped first row is queued together with every row after it, so the second queued
        // track is the next row.
        assertEquals("Evening Show", play(0, "Morning Show").getJSONObject(1).getString("title"));
        assertEquals(PlayerActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertPlaying("/audio/morning.mp3");   // from the track's JSON
        // 61 seconds of the main looper's clock runs past the one-minute duration, so the first
        // track completes and the next one starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertPlaying("/audio/evening.mp3");   // by the track's redirect
        assertTrue(host.server.requests().contains("GET /radio/tracks/2.json"));
    }

    @Test
    public void playerScreenShowsTheTrackSeeksTogglesAndSkips() throws Exception {
        play(0, "Morning Show");
        PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class, shadowOf(host.app).getNextStartedActivity()).setup().get();
        assertPlaying("/audio/morning.mp3");
        assertEquals("Morning Show", text(screen, R.id.playerTitleView));
        assertEquals("Radio One", text(screen, R.id.playerArtistView));
        // The 60000 ms duration is shown as minutes and seconds.
        assertEquals("1:00", text(screen, R.id.playerDurationView));
        // Previous is disabled while the first queued track is playing.
        assertFalse(screen.findViewById(R.id.playerPreviousButton).isEnabled());

        SeekBar seekBar = screen.findViewById(R.id.playerSeekBar);
        seekBar.setProgress(30000);
        // Setting the progress alone is not a user seek, so onStopTrackingTouch is called by hand
        // to make the seek happen.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
        assertEquals(30000, player.getCurrentPositionRaw());

        button(screen, R.id.playerPlayButton).performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // While paused, the button shows the play icon.
        assertEquals(R.drawable.ic_play_arrow_white_48dp, shadowOf(button(screen, R.id.playerPlayButton).getDrawable()).getCreatedFromResId());

        button(screen, R.id.playerNextButton).performClick();
        assertPlaying("/audio/evening.mp3");
        assertEquals("Evening Show", text(screen, R.id.playerTitleView));
        // Once playback is past the first track, previous becomes enabled.
        assertTrue(screen.findViewById(R.id.playerPreviousButton).isEnabled());
        button(screen, R.id.playerPreviousButton).performClick();
        assertPlaying("/audio/morning.mp3");
    }

    @Test
    public void serverTracksAreResolvedWithTheMembershipsToken() throws Exception {
        // Child 1 is Cloud Music, whose "My Library" needs sign-in, which is granted on the next
        // line.
        open(1, "My Library");
        Host.allow(host.authorizeActivity().get());

        // -1 stays in the library list that opened after sign-in.
        play(-1, "Blue Train");
        assertPlaying("/audio/blue-train.mp3");
        // The token the server issued for membership 2 must appear on each track request.
        String token = host.server.membership(2).getString("token");
        assertTrue(host.server.requests().contains("GET /cloud/tracks/3.json?credentials[token]=" + token));
        // The toolbar's next button resolves the following track with the same token.
        button(host.home, R.id.toolbarNextButton).performClick();
        assertPlaying("/audio/take-five.mp3");
        assertTrue(host.server.requests().contains("GET /cloud/tracks/4.json?credentials[token]=" + token));
    }

    @Test
    public void plsAndM3uPlaylistsAreResolvedToTheirFirstEntry() throws Exception {
        // Each station's URL is a playlist, and only its first entry is played.
        play(0, "Jazz", "Jazz Classics");
        assertPlaying("/live/jazz");
        // Back returns from the Jazz directory to the Radio list, so News is tapped there without
        // reopening Radio.
        host.home.onBackPressed();
        play(-1, "News", "News Hourly");
        assertPlaying("/audio/news.mp3");
    }

    @Test
    public void miniPlayerFollowsTheServiceAndControlsIt() throws Exception {
        play(0, "Morning Show");
        // Takes the PlayerActivity start off the queue, so the last check sees the start made by
        // the mini player.
        shadowOf(host.app).getNextStartedActivity();
        assertPlaying("/audio/morning.mp3");
        assertEquals("Morning Show", text(host.home, R.id.toolbarTitleView));
        assertEquals("Radio One", text(host.home, R.id.toolbarArtistView));
        assertTrue(host.home.findViewById(R.id.toolbarPlayButton).isEnabled());

        button(host.home, R.id.toolbarPlayButton).performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(R.drawable.ic_play_arrow_white_48dp, shadowOf(button(host.home, R.id.toolbarPlayButton).getDrawable()).getCreatedFromResId());
        button(host.home, R.id.toolbarNextButton).performClick();
        assertPlaying("/audio/evening.mp3");
        assertEquals("Evening Show", text(host.home, R.id.toolbarTitleView));
        button(host.home, R.id.toolbarPreviousButton).performClick();
        assertPlaying("/audio/morning.mp3");

        // The whole mini player view, found by its "toolbar" fragment tag, opens the player
        // screen.
        host.home.getSupportFragmentManager().findFragmentByTag("toolbar").getView().performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationPlaysAdvancesOpensThePlayerAndCloses() throws Exception {
        open(1, "My Library");
        Host.allow(host.authorizeActivity().get());
        play(-1, "Blue Train"); // tracks without an icon
        // Drops the PlayerActivity start, so the start caused by the notification's content intent
        // is the next one read.
        shadowOf(host.app).getNextStartedActivity();
        assertPlaying("/audio/blue-train.mp3");
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read while playing, and its pending intents stay usable after it is
        // posted again.
        Notification notification = shadowOf(manager).getNotification(PlayerService.NOTIFICATION_ID);
        assertEquals("Pause", notification.actions[0].title.toString());
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel(notification.getChannelId()).getImportance());

        // actions[1] skips to the next track.
        notification.actions[1].actionIntent.send();
        assertPlaying("/audio/take-five.mp3");
        // actions[0] toggles playback, which here pauses it.
        notification.actions[0].actionIntent.send();
        idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // The re-posted notification shows "title - artist" and offers Play while paused.
        Notification posted = shadowOf(manager).getNotification(PlayerService.NOTIFICATION_ID);
        assertEquals("Take Five - Dave Brubeck", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Play", posted.actions[0].title.toString());
        notification.contentIntent.send();
        assertEquals(PlayerActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // actions[2] closes the player, and the service stops itself.
        notification.actions[2].actionIntent.send();
        idle();
        assertTrue(shadowOf(host.player.get()).isStoppedBySelf());
    }

    @Test
    public void aTrackTheServerNoLongerHasIsSkipped() throws Exception {
        open(0, "Morning Show");
        // Takes the queue intent without handing it to the service, so its first track can be
        // edited first.
        Intent queue = shadowOf(host.app).getNextStartedService();
        JSONArray tracks = new JSONArray(queue.getStringExtra("json"));
        tracks.getJSONObject(0).put("url", host.server.baseUrl() + "/radio/tracks/9.json"); // gone from the server
        // The edited queue then goes to the service, where the failed lookup of the first track
        // makes it play the second.
        host.player.get().onStartCommand(queue.putExtra("json", tracks.toString()), 0, 1);
        assertPlaying("/audio/evening.mp3");
    }

    @Test
    public void castRouteChosenWithNothingQueuedOrAfterThePlayerClosedStartsNothing() throws Exception {
        MediaRouter router = MediaRouter.getInstance(host.app);
        // Choosing another route and going back while nothing is queued must start nothing, and
        // the play that follows must still work.
        router.selectRoute(router.getRoutes().get(1));
        router.selectRoute(router.getDefaultRoute());
        play(0, "Morning Show");
        assertPlaying("/audio/morning.mp3");

        host.player.destroy(); // closed, and gone
        // With the service destroyed, the route is selected again.
        router.selectRoute(router.getRoutes().get(1));
        // Gives any late route handling about 300 ms of wall-clock time to run.
        long settled = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertFalse(host.player.get().getCurrentItem().has("remoteId")); // not sent to the cast device
    }

    /** Opens home row {@code subscription} (-1: stay in the current list), taps each titled row, and queues the tracks. */
    private JSONArray play(int subscription, String... titles) throws Exception {
        // open sets tapped to the titles from the last tapped row to the end of the list.
        open(subscription, titles);
        Intent queue = shadowOf(host.app).getNextStartedService();
        assertEquals(PlayerService.ACTION_QUEUE, queue.getAction());
        // The service is only created, so the queue intent is delivered by calling onStartCommand
        // directly, with start id 1.
        host.player.get().onStartCommand(queue, 0, 1);
        JSONArray tracks = new JSONArray(queue.getStringExtra("json"));
        for (int i = 0; i < tracks.length(); i++) {
            assertEquals(tapped.get(i), tracks.getJSONObject(i).getString("title"));
        }
        // Equal lengths, together with the loop above, mean the queue is exactly those rows in
        // order.
        assertEquals(tapped.size(), tracks.length());
        return tracks;
    }

    private void open(int subscription, String... titles) throws Exception {
        if (subscription >= 0) {
            host.tapRow(0, subscription);
        }
        for (String title : titles) {
            // row returns -1 until the container holds a content fragment listing that title, so
            // this wait also covers loading.
            waitFor(() -> row(title) >= 0);
            // Reset for each title, so play compares only the list of the last tapped row.
            tapped = new ArrayList<>();
            for (JSONObject item : content().mItems.subList(row(title), content().mItems.size())) {
                tapped.add(item.getString("title"));
            }
            content().getListView().performItemClick(null, row(title), 0);
            // Commits the fragment change or queue start that the tap caused before the next title
            // is looked up.
            idle();
        }
    }

    private BaseContentFragment content() {
        return (BaseContentFragment) host.home.getSupportFragmentManager().findFragmentById(R.id.homeContainer);
    }

    private int row(String title) throws Exception {
        // Returns -1 while the container holds any other kind of fragment.
        if (!(host.home.getSupportFragmentManager().findFragmentById(R.id.homeContainer) instanceof BaseContentFragment)) {
            return -1;
        }
        for (int i = 0; i < content().mItems.size(); i++) {
            if (content().mItems.get(i).getString("title").equals(title)) {
                return i;
            }
        }
        // Also returns -1 when no item has that title.
        return -1;
    }

    private void assertPlaying(String path) throws Exception {
        // The expected source is the media server's URL with the path appended, for example
        // mediaUrl() plus "/audio/morning.mp3".
        DataSource source = DataSource.toDataSource(host.server.mediaUrl() + path);
        // Polls until a player exists, uses that source and is STARTED, so a paused player does
        // not count.
        waitFor(() -> player != null && source.equals(player.getDataSource()) && player.getState() == ShadowMediaPlayer.State.STARTED);
    }

    private static ImageButton button(android.app.Activity activity, int id) {
        return activity.findViewById(id);
    }
}
