package com.selnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnobex.server.VendorServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 7-10: a tapped track is queued and played; the player screen, the mini player and the notification. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private VendorServer server;
    private Application app;
    private ServiceController<PlayerService> service;
    private HomeActivity home;
    private ShadowMediaPlayer player;
    private List<String> tapped; // the titles from the last tapped row on

    @Before
    public void setUp() throws Exception {
        server = new VendorServer();
        server.start();
        AppController.apiParametersUrl = server.apiUrl();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "known-device");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN); // at install
        // the host's decoder: every source is a one-minute track
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        service = Robolectric.buildService(PlayerService.class).create();
        bind(PlayerService.class, service.get().onBind(null));
        bind(AndroidUpnpServiceImpl.class, Robolectric.setupService(AndroidUpnpServiceImpl.class).onBind(null));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ExpandableListView list = home.findViewById(R.id.homeView);
        waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 4);
        shadowOf(app).clearStartedServices(); // the bindings
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tappedTrackQueuesTheRestOfTheListAndPlaysThroughIt() throws Exception {
        assertEquals("Evening Show", play(0, "Morning Show").getJSONObject(1).getString("title"));
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertPlaying("/audio/morning.mp3");   // from the track's JSON
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertPlaying("/audio/evening.mp3");   // by the track's redirect
        assertTrue(server.requests().contains("GET /radio/tracks/2.json"));
    }

    @Test
    public void playerScreenShowsTheTrackSeeksTogglesAndSkips() throws Exception {
        play(0, "Morning Show");
        PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertPlaying("/audio/morning.mp3");
        assertEquals("Morning Show", text(screen, R.id.playerTitleView));
        assertEquals("Radio One", text(screen, R.id.playerArtistView));
        assertEquals("1:00", text(screen, R.id.playerDurationView));
        assertFalse(screen.findViewById(R.id.playerPreviousButton).isEnabled());

        SeekBar seekBar = screen.findViewById(R.id.playerSeekBar);
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
        assertEquals(30000, player.getCurrentPositionRaw());

        button(screen, R.id.playerPlayButton).performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(R.drawable.ic_play_arrow_white_48dp, shadowOf(button(screen, R.id.playerPlayButton).getDrawable()).getCreatedFromResId());

        button(screen, R.id.playerNextButton).performClick();
        assertPlaying("/audio/evening.mp3");
        assertEquals("Evening Show", text(screen, R.id.playerTitleView));
        assertTrue(screen.findViewById(R.id.playerPreviousButton).isEnabled());
        button(screen, R.id.playerPreviousButton).performClick();
        assertPlaying("/audio/morning.mp3");
    }

    @Test
    public void serverTracksAreResolvedWithTheMembershipsToken() throws Exception {
        open(1, "My Library");
        Intent[] authorize = new Intent[1];
        waitFor(() -> (authorize[0] = shadowOf(app).getNextStartedActivity()) != null);
        WebView webView = Robolectric.buildActivity(AuthorizeActivity.class, authorize[0]).setup().get().findViewById(R.id.webView);
        // the user allows: the sign-in page goes on to the server's callback
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                authorize[0].getStringExtra("url").replace("/identity?", "/identity/callback?"));

        play(-1, "Blue Train");
        assertPlaying("/audio/blue-train.mp3");
        String token = server.membership(2).getString("token");
        assertTrue(server.requests().contains("GET /cloud/tracks/3.json?credentials[token]=" + token));
        button(home, R.id.toolbarNextButton).performClick();
        assertPlaying("/audio/take-five.mp3");
        assertTrue(server.requests().contains("GET /cloud/tracks/4.json?credentials[token]=" + token));
    }

    @Test
    public void plsAndM3uPlaylistsAreResolvedToTheirFirstEntry() throws Exception {
        play(0, "Jazz", "Jazz Classics");
        assertPlaying("/live/jazz");
        home.onBackPressed();
        play(-1, "News", "News Hourly");
        assertPlaying("/audio/news.mp3");
    }

    @Test
    public void miniPlayerFollowsTheServiceAndControlsIt() throws Exception {
        play(0, "Morning Show");
        shadowOf(app).getNextStartedActivity();
        assertPlaying("/audio/morning.mp3");
        assertEquals("Morning Show", text(home, R.id.toolbarTitleView));
        assertEquals("Radio One", text(home, R.id.toolbarArtistView));
        assertTrue(home.findViewById(R.id.toolbarPlayButton).isEnabled());

        button(home, R.id.toolbarPlayButton).performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(R.drawable.ic_play_arrow_white_48dp, shadowOf(button(home, R.id.toolbarPlayButton).getDrawable()).getCreatedFromResId());
        button(home, R.id.toolbarNextButton).performClick();
        assertPlaying("/audio/evening.mp3");
        assertEquals("Evening Show", text(home, R.id.toolbarTitleView));
        button(home, R.id.toolbarPreviousButton).performClick();
        assertPlaying("/audio/morning.mp3");

        home.getSupportFragmentManager().findFragmentByTag("toolbar").getView().performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationPlaysAdvancesOpensThePlayerAndCloses() throws Exception {
        play(0, "Morning Show");
        shadowOf(app).getNextStartedActivity();
        assertPlaying("/audio/morning.mp3");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(PlayerService.NOTIFICATION_ID);
        assertEquals("Pause", notification.actions[0].title.toString());

        notification.actions[0].actionIntent.send();
        idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals("Play", shadowOf(manager).getNotification(PlayerService.NOTIFICATION_ID).actions[0].title.toString());
        notification.actions[1].actionIntent.send();
        assertPlaying("/audio/evening.mp3");
        notification.contentIntent.send();
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        notification.actions[2].actionIntent.send();
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** Opens home row {@code subscription} (-1: stay in the current list), taps each titled row, and queues the tracks. */
    private JSONArray play(int subscription, String... titles) throws Exception {
        open(subscription, titles);
        Intent queue = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.ACTION_QUEUE, queue.getAction());
        service.get().onStartCommand(queue, 0, 1);
        JSONArray tracks = new JSONArray(queue.getStringExtra("json"));
        for (int i = 0; i < tracks.length(); i++) {
            assertEquals(tapped.get(i), tracks.getJSONObject(i).getString("title"));
        }
        assertEquals(tapped.size(), tracks.length());
        return tracks;
    }

    private void open(int subscription, String... titles) throws Exception {
        if (subscription >= 0) {
            ExpandableListView list = home.findViewById(R.id.homeView);
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, subscription)), 0);
        }
        for (String title : titles) {
            waitFor(() -> row(title) >= 0);
            tapped = new ArrayList<>();
            for (JSONObject item : content().mItems.subList(row(title), content().mItems.size())) {
                tapped.add(item.getString("title"));
            }
            content().getListView().performItemClick(null, row(title), 0);
            idle();
        }
    }

    private BaseContentFragment content() {
        return (BaseContentFragment) home.getSupportFragmentManager().findFragmentById(R.id.homeContainer);
    }

    private int row(String title) throws Exception {
        if (!(home.getSupportFragmentManager().findFragmentById(R.id.homeContainer) instanceof BaseContentFragment)) {
            return -1;
        }
        for (int i = 0; i < content().mItems.size(); i++) {
            if (content().mItems.get(i).getString("title").equals(title)) {
                return i;
            }
        }
        return -1;
    }

    private void assertPlaying(String path) throws Exception {
        DataSource source = DataSource.toDataSource(server.mediaUrl() + path);
        waitFor(() -> player != null && source.equals(player.getDataSource()) && player.getState() == ShadowMediaPlayer.State.STARTED);
    }

    private void bind(Class<?> cls, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls), binder);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ImageButton button(android.app.Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            idle();
        }
    }
}
