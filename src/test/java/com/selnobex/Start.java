package com.selnobex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.selnobex.server.VendorServer;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (mvn -B test -Dtest=Start): does the host's part, starts the vendor server's stand-in, launches
 * HomeActivity as Android would, waits until the subscriptions are shown and prints the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        VendorServer server = new VendorServer();
        server.start();
        AppController.apiParametersUrl = server.apiUrl();

        Application app = RuntimeEnvironment.getApplication();
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "known-device");
        }
        // what Android does at install time (normal permissions) and for the app's bindService calls
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        bind(app, PlayerService.class, Robolectric.buildService(PlayerService.class).create().get().onBind(null));
        bind(app, AndroidUpnpServiceImpl.class, Robolectric.buildService(AndroidUpnpServiceImpl.class).create().get().onBind(null));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ExpandableListView list = home.findViewById(R.id.homeView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        long deadline = System.currentTimeMillis() + 20000;
        while (adapter.getChildrenCount(0) < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        System.out.println(((TextView) home.findViewById(R.id.titleView)).getText());
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            System.out.println(text(adapter.getGroupView(group, true, null, list)));
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                System.out.println("    " + text(adapter.getChildView(group, child, false, null, list)));
            }
        }
        server.stop();
    }

    private static void bind(Application app, Class<?> service, IBinder binder) {
        Intent intent = new Intent(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private static CharSequence text(android.view.View row) {
        return ((TextView) row.findViewById(R.id.titleView)).getText();
    }
}
