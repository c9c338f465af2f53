package com.selnobex;

import static com.selnobex.Host.idle;
import static com.selnobex.Host.queuedTracks;
import static com.selnobex.Host.text;
import static com.selnobex.Host.title;
import static com.selnobex.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Media servers on the local network (the host puts them into the UPnP registry). */
@RunWith(RobolectricTestRunner.class)
public class DlnaContentTest {
    private final Host host = new Host();
    private Registry registry;
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;

    @Before
    public void setUp() {
        host.install();
        registry = ((AndroidUpnpService) host.upnp).getRegistry();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = host.home = controller.get();
        idle();
    }

    @Test
    public void mediaServerIsBrowsedAndItsItemsQueued() throws Exception {
        Container music = new Container("1", "Music")
                .addContainer(new Container("11", "Albums").addContainer(new Container("111", "Blue")))
                .addItem(track("12", "Intro", "http://mediabox.lan/12.mp3", "Ann"))
                .addItem(track("13", "Duet", "http://mediabox.lan/13.mp3", "Bo", "Cy"))
                .addItem(track("14", "Outro", "http://mediabox.lan/14.mp3"));
        registry.addDevice(device("MediaServer", "Media Box", new Container("0", "Root").addContainer(music)));
        registry.addDevice(device("MediaRenderer", "Speaker", new Container("0", "Root")));
        idle(); // the registry's news reach the home list through the main thread

        ExpandableListView home = host.homeList();
        ExpandableListAdapter adapter = home.getExpandableListAdapter();
        assertEquals("Local Network Services", title(adapter.getGroupView(1, true, null, home)));
        assertEquals(1, adapter.getChildrenCount(1));
        assertEquals("Media Box", title(adapter.getChildView(1, 0, false, null, home)));

        host.tapRow(1, 0);
        assertEquals(Arrays.asList("Albums", "Intro", "Duet", "Outro"), rows());
        assertEquals("Media Box", text(activity, R.id.titleView));

        list().performItemClick(null, 2, 2);
        JSONArray tracks = queuedTracks();
        assertEquals(2, tracks.length());
        assertEquals("http://mediabox.lan/13.mp3", tracks.getJSONObject(0).getString("url"));
        assertEquals("Bo, Cy", tracks.getJSONObject(0).getString("artist"));
        assertEquals("Outro", tracks.getJSONObject(1).getString("title"));
        assertFalse(tracks.getJSONObject(1).has("artist"));

        list().performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Blue"), rows());
        assertEquals("Albums", text(activity, R.id.titleView));
    }

    @Test
    public void serverWithoutContainerOneShowsAnEmptyListAndLeavesWhenRemoved() throws Exception {
        RemoteDevice server = device("MediaServer", "Other Box", new Container("0", "Root"));
        registry.addDevice(server);
        idle();
        host.tapRow(1, 0);
        waitFor(() -> ((View) list().getParent()).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, ((View) list().getParent()).getVisibility());
        assertEquals(0, list().getAdapter().getCount());

        activity.onBackPressed();
        idle();
        registry.removeDevice(server);
        idle();
        assertEquals(0, host.homeList().getExpandableListAdapter().getChildrenCount(1));
    }

    @Test
    public void leavingBeforeTheServerAnswersIsHarmless() throws Exception {
        CountDownLatch left = new CountDownLatch(1);
        Thread[] browse = new Thread[1];
        Throwable[] crash = new Throwable[1];
        Container root = new Container("0", "Root").addContainer(new Container("1", "Music")
                .addItem(track("12", "Intro", "http://mediabox.lan/12.mp3")));
        registry.addDevice(device("MediaServer", "Slow Box", new RemoteService(new UDAServiceType("ContentDirectory"), root) {
            @Override
            public Container getContent() { // the server answers once the user has left
                browse[0] = Thread.currentThread();
                browse[0].setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
                try {
                    left.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.getContent();
            }
        }));
        idle();
        host.tapRow(1, 0);
        waitFor(() -> browse[0] != null);
        activity.onBackPressed();
        idle();
        left.countDown();
        browse[0].join();
        idle();
        assertNull(crash[0]);
    }

    @Test
    public void mediaServerAnnouncedWhileTheScreenTurnsIsListedAfterwards() throws Exception {
        RemoteDevice server = device("MediaServer", "Media Box", new Container("0", "Root"));
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity created, Bundle state) { // the home list is between screens
                registry.addDevice(server);
            }
            @Override
            public void onActivityCreated(Activity created, Bundle state) { }
            @Override
            public void onActivityStarted(Activity started) { }
            @Override
            public void onActivityResumed(Activity resumed) { }
            @Override
            public void onActivityPaused(Activity paused) { }
            @Override
            public void onActivityStopped(Activity stopped) { }
            @Override
            public void onActivitySaveInstanceState(Activity saved, Bundle state) { }
            @Override
            public void onActivityDestroyed(Activity destroyed) { }
        });
        host.home = controller.recreate().get();
        idle();
        assertEquals(1, host.homeList().getExpandableListAdapter().getChildrenCount(1));
    }

    private static Item track(String id, String title, String url, String... artists) {
        Item item = new Item(id, title, new Res(url));
        for (String artist : artists) {
            item.addProperty(new DIDLObject.Property.UPNP.ARTIST(artist));
        }
        return item;
    }

    private static RemoteDevice device(String type, String name, Container content) throws Exception {
        return device(type, name, new RemoteService(new UDAServiceType("ContentDirectory"), content));
    }

    private static RemoteDevice device(String type, String name, RemoteService contentDirectory) throws Exception {
        return new RemoteDevice("uuid:" + name, new URL("http://mediabox.lan/desc.xml"), new DeviceType(type),
                new DeviceDetails(name), new Icon[0], contentDirectory);
    }

    private ListView list() {
        idle();
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.homeContainer)).getListView();
    }

    /** The rows of the current list, once the browse (on the control point's thread) has answered. */
    private List<String> rows() throws Exception {
        ListView list = list();
        waitFor(() -> list.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(title(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }
}
