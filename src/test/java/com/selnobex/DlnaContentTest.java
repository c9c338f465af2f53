package com.selnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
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
import org.robolectric.RuntimeEnvironment;

/** Job 11: media servers on the local network (the host puts them into the UPnP registry). */
@RunWith(RobolectricTestRunner.class)
public class DlnaContentTest {
    private Application app;
    private Registry registry;
    private HomeActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN); // at install
        registry = ((AndroidUpnpService) bindServices()).getRegistry();
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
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

        ExpandableListView home = activity.findViewById(R.id.homeView);
        ExpandableListAdapter adapter = home.getExpandableListAdapter();
        assertEquals("Local Network Services", title(adapter.getGroupView(1, true, null, home)));
        assertEquals(1, adapter.getChildrenCount(1));
        assertEquals("Media Box", title(adapter.getChildView(1, 0, false, null, home)));

        home.performItemClick(null, home.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        assertEquals(Arrays.asList("Albums", "Intro", "Duet", "Outro"), rows());
        assertEquals("Media Box", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());

        list().performItemClick(null, 2, 2);
        JSONArray tracks = queuedTracks();
        assertEquals(2, tracks.length());
        assertEquals("http://mediabox.lan/13.mp3", tracks.getJSONObject(0).getString("url"));
        assertEquals("Bo, Cy", tracks.getJSONObject(0).getString("artist"));
        assertEquals("Outro", tracks.getJSONObject(1).getString("title"));
        assertFalse(tracks.getJSONObject(1).has("artist"));

        list().performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Blue"), rows());
        assertEquals("Albums", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
    }

    @Test
    public void serverWithoutContainerOneShowsAnEmptyListAndLeavesWhenRemoved() throws Exception {
        RemoteDevice server = device("MediaServer", "Other Box", new Container("0", "Root"));
        registry.addDevice(server);
        ExpandableListView home = activity.findViewById(R.id.homeView);
        home.performItemClick(null, home.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        for (int i = 0; i < 300 && ((View) list().getParent()).getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        assertEquals(View.VISIBLE, ((View) list().getParent()).getVisibility());
        assertEquals(0, list().getAdapter().getCount());

        activity.onBackPressed();
        idle();
        registry.removeDevice(server);
        home = activity.findViewById(R.id.homeView);
        assertEquals(0, home.getExpandableListAdapter().getChildrenCount(1));
    }

    /** Android's part of the app's bindService calls: the UPnP service and the player; returns the UPnP binder. */
    static IBinder bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        IBinder upnp = null;
        for (Class<? extends Service> cls : Arrays.asList(PlayerService.class, AndroidUpnpServiceImpl.class)) {
            Intent intent = new Intent(app, cls);
            upnp = Robolectric.setupService(cls).onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), upnp);
        }
        return upnp;
    }

    /** The tracks of the app's ACTION_QUEUE start of PlayerService (the binds are recorded as starts too). */
    static JSONArray queuedTracks() throws Exception {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("nothing queued", intent);
        } while (!PlayerService.ACTION_QUEUE.equals(intent.getAction()));
        return new JSONArray(intent.getStringExtra("json"));
    }

    private static Item track(String id, String title, String url, String... artists) {
        Item item = new Item(id, title, new Res(url));
        for (String artist : artists) {
            item.addProperty(new DIDLObject.Property.UPNP.ARTIST(artist));
        }
        return item;
    }

    private static RemoteDevice device(String type, String name, Container content) throws Exception {
        return new RemoteDevice("uuid:" + name, new URL("http://mediabox.lan/desc.xml"), new DeviceType(type),
                new DeviceDetails(name), new Icon[0],
                new RemoteService(new UDAServiceType("ContentDirectory"), content));
    }

    private ListView list() {
        idle();
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.homeContainer)).getListView();
    }

    /** The rows of the current list, once the browse (on the control point's thread) has answered. */
    private List<String> rows() {
        ListView list = list();
        for (int i = 0; i < 300 && list.getAdapter().getCount() == 0; i++) {
            idle();
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(title(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.titleView)).getText().toString();
    }

    private static void idle() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
