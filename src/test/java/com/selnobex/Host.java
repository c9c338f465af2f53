package com.selnobex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnobex.server.VendorServer;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The host's part - what Android and the network do for the app - for the start and the tests, plus the user's gestures. */
class Host {
    final VendorServer server = new VendorServer();
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<PlayerService> player; // created, not started: the app's ACTION_QUEUE starts it
    IBinder upnp;
    HomeActivity home;

    /** Starts the server and the app as Android does, on a device whose ANDROID_ID is uid. */
    void start(String uid) throws Exception {
        serve(uid);
        install();
        launch();
    }

    /** Starts the server and points the app at it, on a device whose ANDROID_ID is uid. */
    void serve(String uid) throws Exception {
        server.start();
        // Must be set before launch(), so that the app's first request for its parameters goes to
        // the local server.
        AppController.apiParametersUrl = server.apiUrl();
        // The server sees this value as member[uid], as in "POST
        // /members.json?member[uid]=known-device".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, uid);
    }

    /** What Android does at install time (normal permissions) and for the app's bindService calls. */
    void install() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        player = Robolectric.buildService(PlayerService.class).create();
        // The UPnP service is set up in full here, and only its binder is handed to the app.
        upnp = Robolectric.setupService(AndroidUpnpServiceImpl.class).onBind(null);
        // Without these two bindings, the app's bindService calls get no binder from Robolectric.
        bind(PlayerService.class, player.get().onBind(null));
        bind(AndroidUpnpServiceImpl.class, upnp);
    }

    private void bind(Class<?> service, IBinder binder) {
        Intent intent = new Intent(app, service);
        // The binder goes to bindService calls whose intent names this service class explicitly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    HomeActivity launch() {
        return home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, 20 ms of its clock at a time, until condition holds (at most 15 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, because idleFor only moves the looper's own clock.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Advancing 20 ms fires the delayed messages that are due, such as retries and timers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // This real sleep gives the server and other background threads time to answer.
            Thread.sleep(5);
        }
    }

    /** The app's ACTION_QUEUE start of PlayerService (the binds are recorded as starts too). */
    static Intent queued() {
        Intent intent;
        do {
            // Each call takes one recorded start, so bindings are skipped until the queue start
            // comes up. If the records run out, the test fails instead of waiting.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("nothing queued", intent);
        } while (!PlayerService.ACTION_QUEUE.equals(intent.getAction()));
        return intent;
    }

    static JSONArray queuedTracks() throws Exception {
        return new JSONArray(queued().getStringExtra("json"));
    }

    ExpandableListView homeList() {
        return home.findViewById(R.id.homeView);
    }

    /** The titles of the "Online Services" rows as shown. */
    List<String> subscriptionRows() {
        List<String> titles = new ArrayList<>();
        ExpandableListView list = homeList();
        for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(0); i++) {
            titles.add(title(row(i)));
        }
        return titles;
    }

    /** The shown row of child i of "Online Services". */
    View row(int child) {
        ExpandableListView list = homeList();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
        // getChildAt counts from the first visible row, so a child that has scrolled out of view
        // gives null.
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    void tapRow(int group, int child) {
        ExpandableListView list = homeList();
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    void tapSubscription(String title) throws Exception {
        tapRow(0, subscriptionRows().indexOf(title));
        // This waits until a content list is resumed, not merely added.
        waitFor(() -> content() != null);
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.titleView)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The fragment shown in the home container when it is a content list, else null. */
    OnlineContentFragment content() {
        Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.homeContainer);
        // A fragment that is still being added is not resumed, so it counts as absent until it is
        // shown.
        return fragment instanceof OnlineContentFragment && fragment.isResumed() ? (OnlineContentFragment) fragment : null;
    }

    /** The titles of the content list's items. */
    List<String> items() throws Exception {
        List<String> titles = new ArrayList<>();
        ListView list = content().getListView();
        // Footer rows, such as a loading row, are counted by the adapter but are not items.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            titles.add(((JSONObject) list.getAdapter().getItem(i)).getString("title"));
        }
        return titles;
    }

    void tapItem(String title) throws Exception {
        OnlineContentFragment before = content();
        ListView list = before.getListView();
        list.performItemClick(null, items().indexOf(title), 0);
        // The old fragment may still be resumed for a moment, so this waits for a different one.
        waitFor(() -> content() != null && content() != before);
    }

    /** A finger moving from (x1, y) to (x2, y) on a view. */
    static void drag(View view, float x1, float x2, float y) {
        long t = SystemClock.uptimeMillis();
        // All three events share downTime t so that they form one gesture; x1 == x2 gives a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y, 0));
    }

    /** The AuthorizeActivity the app opened, started as Android starts it. */
    ActivityController<AuthorizeActivity> authorizeActivity() throws Exception {
        waitFor(() -> started(AuthorizeActivity.class));
        // This takes the intent that started() only peeked at.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(AuthorizeActivity.class, intent).setup();
    }

    /** Opens a subscription's directory that needs sign-in and allows on the sign-in page. */
    void signInTo(String subscription, String directory) throws Exception {
        tapSubscription(subscription);
        waitFor(() -> items().contains(directory));
        tapItem(directory);
        allow(authorizeActivity().get());
    }

    static boolean started(Class<?> cls) {
        // peek leaves the intent in place, so waitFor can poll here without using it up.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return intent != null && new ComponentName(RuntimeEnvironment.getApplication(), cls).equals(intent.getComponent());
    }

    /** The user allows on the sign-in page: the WebView is told of the page's link to the callback. */
    static void allow(AuthorizeActivity authorize) throws Exception {
        String page;
        try (InputStream in = new URL(authorize.getIntent().getStringExtra("url")).openStream()) {
            // With "\\A" as the delimiter, the whole stream is one token; an empty page makes
            // next() throw.
            page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // The first href on the page is taken as the link to the callback.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, link.find());
        WebView webView = authorize.findViewById(R.id.webView);
        // No page is loaded here, so the client is called directly, as a WebView would call it on
        // navigation.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1));
    }

    /** The memberships file the app keeps ({} before there is one). */
    static JSONObject membershipsFile() throws Exception {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getDir("data", 0), "memberships");
        // The file is the app's "memberships" file under its "data" dir; when it is absent, this
        // gives an empty object.
        return new JSONObject(file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8") : "{}");
    }
}
