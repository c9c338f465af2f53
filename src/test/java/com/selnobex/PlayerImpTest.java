package com.selnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.selnobex.server.VendorServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 7's other players (ExoPlayer for direct streams, Spotify) and job 17 (the cast route), from a tapped track. */
@RunWith(RobolectricTestRunner.class)
public class PlayerImpTest {
    private final VendorServer server = new VendorServer();
    private final Bundle current = new Bundle(); // what the "currentItem" broadcasts said last, as the mini player sees it
    private Application app;
    private HomeActivity home;
    private ServiceController<PlayerService> player;

    @Before
    public void setUp() throws Exception {
        server.start();
        AppController.apiParametersUrl = server.apiUrl();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "known-device");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN); // at install
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                current.putAll(intent.getExtras());
            }
        }, new IntentFilter("currentItem"));
        player = Robolectric.buildService(PlayerService.class).create(); // started below by the tap's ACTION_QUEUE
        bindable(PlayerService.class, player.get());
        bindable(AndroidUpnpServiceImpl.class, Robolectric.setupService(AndroidUpnpServiceImpl.class));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> homeList().getExpandableListAdapter().getChildrenCount(0) == 4); // 3 subscriptions + "Add"
    }

    @After
    public void tearDown() {
        player.destroy();
        server.stop();
    }

    @Test
    public void directStreamTitleBecomesTheArtist() throws Exception {
        tapSubscription(0); // Radio
        tapRow("Jazz");
        tapRow("Smooth Jazz FM"); // "direct": ExoPlayer reads it through OkHttpDataSource
        startPlayer();

        // the stream's last ICY block says StreamTitle='John Coltrane - Naima';
        waitFor(() -> "John Coltrane - Naima".equals(current.getString("artist")));
        assertEquals("John Coltrane - Naima", player.get().getCurrentArtist());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(PlayerService.NOTIFICATION_ID);
        assertEquals("Smooth Jazz FM - John Coltrane - Naima", shadowOf(notification).getContentText());
    }

    @Test
    public void spotifyTrackPlaysWithClientIdAndRefreshedToken() throws Exception {
        tapSubscription(2); // Spotify
        tapRow("Your Playlists"); // needs credentials: the app signs in to Spotify first
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && new ComponentName(app, AuthorizeActivity.class).equals(started[0].getComponent()));
        AuthorizeActivity page = Robolectric.buildActivity(AuthorizeActivity.class, started[0]).setup().get();
        Matcher allow = Pattern.compile("href=\"([^\"]+)\"").matcher(get(started[0].getStringExtra("url")));
        assertTrue(allow.find()); // the user taps "Allow" on the sign-in page
        shadowOf(page.mWebView).getWebViewClient().shouldOverrideUrlLoading(page.mWebView, allow.group(1));
        waitFor(() -> rowIndex("So What") >= 0);

        long expiresAt = server.membership(3).getLong("expires_at") * 1000; // Spotify tokens live 2 s
        while (System.currentTimeMillis() < expiresAt + 100) {
            Thread.sleep(50);
        }
        tapRow("So What");
        startPlayer();

        waitFor(() -> "So What".equals(current.getString("title")) && current.getBoolean("isPlaying"));
        assertTrue(server.requests().contains("GET /memberships/3/client_id.json"));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /memberships/3/refresh.json")));
        assertEquals(server.membership(3).getString("token"), AppController.getInstance().getToken(3));

        player.get().skipNext();
        waitFor(() -> "Naima".equals(current.getString("title")) && current.getBoolean("isPlaying"));
        assertEquals("John Coltrane", player.get().getCurrentArtist());
    }

    @Test
    public void castRouteTakesOverTheQueue() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.mediaUrl() + "/audio/morning.mp3"),
                new ShadowMediaPlayer.MediaInfo(180000, 0));
        tapSubscription(0); // Radio
        tapRow("Morning Show"); // a server track, then "Evening Show" (answered by a redirect)
        startPlayer();
        waitFor(() -> current.getBoolean("isPlaying")); // on the local MediaPlayer

        ArrayList<View> castButtons = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(castButtons, "Cast", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        castButtons.get(0).performClick();
        ShadowAlertDialog chooser = Shadow.extract(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Living Room TV", chooser.getItems()[1].toString());
        chooser.clickOnItem(1);
        waitFor(() -> player.get().getCurrentItem().has("remoteId")); // RemotePlaybackClientImp plays it

        player.get().skipNext();
        waitFor(() -> player.get().getCurrentItem().has("remoteId"));
        assertEquals("Evening Show", player.get().getCurrentTitle());
        assertTrue(server.requests().contains("GET /radio/tracks/2.json?playback_device=chromecast"));
        assertTrue(current.getBoolean("isPlaying"));
    }

    private void startPlayer() {
        Intent queue = shadowOf(app).getNextStartedService();
        while (!PlayerService.ACTION_QUEUE.equals(queue.getAction())) {
            queue = shadowOf(app).getNextStartedService();
        }
        player.withIntent(queue).startCommand(0, 1);
    }

    private void bindable(Class<? extends Service> cls, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
                new ComponentName(app, cls), service.onBind(null));
    }

    private ExpandableListView homeList() {
        return home.findViewById(R.id.homeView);
    }

    private void tapSubscription(int child) {
        ExpandableListView list = homeList();
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
        list.performItemClick(null, position, position);
    }

    private ListView list() {
        return ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.homeContainer)).getListView();
    }

    private int rowIndex(String title) {
        if (!(home.getSupportFragmentManager().findFragmentById(R.id.homeContainer) instanceof ListFragment)) {
            return -1;
        }
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            if (title.equals(((JSONObject) list().getAdapter().getItem(i)).optString("title"))) {
                return i;
            }
        }
        return -1;
    }

    private void tapRow(String title) throws Exception {
        waitFor(() -> rowIndex(title) >= 0);
        int position = rowIndex(title);
        list().performItemClick(null, position, position);
    }

    private static String get(String url) throws Exception {
        try (Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
        }
    }
}
