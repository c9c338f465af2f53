/*
 * Runs the app's main screen. It swaps content fragments into homeContainer as its child fragments
 * report selections, and hides or shows the back button to suit. It binds to PlayerService to fill
 * and show the mini-player toolbar, and sends selected track lists to that service before opening
 * PlayerActivity. It follows the connected A2DP device through a profile proxy and a broadcast
 * receiver so a remote-control menu item appears only while a device is connected. Runtime
 * permissions are requested at creation; once all are granted, BluetoothActivity is launched a
 * single time, guarded by a "firstrun" preference.
 */
package com.selnobex;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.WindowCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.DIDLObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its fragments, so fragments call these methods instead of touching the
 * back stack or PlayerService themselves.
 */
public class HomeActivity extends AppCompatActivity implements BaseContentFragment.OnFragmentInteractionListener,
        ToolbarFragment.OnFragmentInteractionListener, DlnaContentFragment.OnFragmentInteractionListener, HomeFragment.OnFragmentInteractionListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String TAG = "HomeActivity";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not compare
     * against it.
     */
    static final int REQUEST_ENCLAVE_PERMISSIONS = 1001;

    /**
     * Most recent A2DP device seen as connected, or null when none. It is written by both the
     * profile proxy listener and the broadcast receiver, and handed to the remote-control
     * fragment.
     */
    private BluetoothDevice mConnectedDevice;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why every Bluetooth callback checks it
     * before changing visibility.
     */
    private MenuItem mRemoteControlMenuItem;
    private BroadcastReceiver mA2dpReceiver;
    /**
     * Kept only so onDestroy can close the proxy; it stays null if the profile service never
     * connected.
     */
    private BluetoothProfile mA2dpProxy;
    /**
     * Non-null only while the service is bound; the toolbar actions check it before every call.
     */
    private PlayerService mPlayer;
    private MediaRouteSelector mMediaRouteSelector;
    private BluetoothMenuItemController mBluetoothController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar feature must be requested before any content is set, so this comes ahead
        // of super.onCreate and setContentView.
        getWindow().requestFeature(WindowCompat.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Fragments are added only on a fresh start. On recreation the fragment manager restores
        // them under the same "home" and "toolbar" tags, which getUpnpService and
        // mPlayerConnection look up.
        if(savedInstanceState == null) {
            HomeFragment homeFragment = new HomeFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.homeContainer, homeFragment, "home").commit();
            ToolbarFragment toolbarFragment = new ToolbarFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.toolbarContainer, toolbarFragment, "toolbar").commit();
        }
        ((ImageButton)findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSupportFragmentManager().popBackStack();
            }
        });
        findViewById(R.id.navigationLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSupportFragmentManager().popBackStack();
            }
        });
        if(getSupportActionBar() != null) {
            getSupportActionBar().setLogo(R.drawable.actionbar_logo_spacing);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // bind to playback service
        bindService(new Intent(this, PlayerService.class), mPlayerConnection, 0);

        // track the connected A2DP device for the remote control menu item
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter != null) {
            // The proxy connects asynchronously and seeds the device state once; the receiver
            // registered below keeps it current afterwards.
            bluetoothAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if(profile == BluetoothA2dp.A2DP) {
                        mA2dpProxy = proxy;
                        List<BluetoothDevice> devices = proxy.getConnectedDevices();
                        // With several devices connected, only the first in the list is tracked.
                        mConnectedDevice = devices.isEmpty() ? null : devices.get(0);
                        if(mRemoteControlMenuItem != null) {
                            mRemoteControlMenuItem.setVisible(mConnectedDevice != null);
                        }
                    }
                }
                @Override
                public void onServiceDisconnected(int profile) {
                    mConnectedDevice = null;
                    if(mRemoteControlMenuItem != null) {
                        mRemoteControlMenuItem.setVisible(false);
                    }
                }
            }, BluetoothProfile.A2DP);
        }
        // Any state other than STATE_CONNECTED, including connecting and disconnecting, clears the
        // device and hides the menu item.
        mA2dpReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                    // A missing extra defaults to 0, which is STATE_DISCONNECTED, so it is treated
                    // as a disconnect.
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                    if(state == BluetoothProfile.STATE_CONNECTED) {
                        mConnectedDevice =
                                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if(mRemoteControlMenuItem != null) {
                            mRemoteControlMenuItem.setVisible(true);
                        }
                    }else{
                        mConnectedDevice = null;
                        if(mRemoteControlMenuItem != null) {
                            mRemoteControlMenuItem.setVisible(false);
                        }
                    }
                }
            }
        };
        IntentFilter a2dpFilter = new IntentFilter();
        a2dpFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        // Unregistered in onDestroy; the two calls must stay paired or the activity leaks the
        // receiver.
        registerReceiver(mA2dpReceiver, a2dpFilter);

        mBluetoothController = new BluetoothMenuItemController();
        // The controller keeps its own receiver with this activity as context and is unregistered
        // in onDestroy.
        mBluetoothController.registerReceiver(this);

        // Matches media routes that support either live audio or remote playback. The selector is
        // given to the route button's action provider when the menu is built.
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();

        // request any missing runtime permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Same list as in updateBluetoothPermissions; the two copies must be edited together
            // or the first-run check and the request disagree.
            String perms[] = {Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK,
                    Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                    Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};
            // Logical AND over every permission, so one denial makes the whole result false; later
            // checks are skipped by short-circuiting.
            boolean permsGranted = true;
            for (String perm : perms) {
                permsGranted = permsGranted &&
                        (ActivityCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED);
            }
            if(!permsGranted) {
                // The answer comes back through onRequestPermissionsResult, which re-runs the
                // first-run check.
                requestPermissions(perms, REQUEST_ENCLAVE_PERMISSIONS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-checked on every resume so the first-run Bluetooth screen opens as soon as all
        // permissions are granted, even if they were granted in system settings.
        updateBluetoothPermissions();
    }

    @Override
    public void onBackPressed() {
        // Back first unwinds the fragment stack one level at a time and leaves the activity only
        // when the stack is empty.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Releases everything acquired in onCreate: the service binding, the A2DP receiver, the
        // profile proxy and the controller's receiver.
        unbindService(mPlayerConnection);
        unregisterReceiver(mA2dpReceiver);
        // The proxy is set only if the profile listener connected, so it is closed only in that
        // case.
        if(mA2dpProxy != null)
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, mA2dpProxy);
        if(mBluetoothController != null)
            mBluetoothController.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // Gives the Bluetooth menu item to the controller, which updates it from its own
        // broadcasts.
        mBluetoothController.attachMenuItem(menu.findItem(R.id.action_bluetooth));
        mRemoteControlMenuItem = menu.findItem(R.id.action_remote);
        // Applies a device state that may have arrived before the menu existed, since the
        // callbacks skip the item while it is null.
        mRemoteControlMenuItem.setVisible(mConnectedDevice != null);

        MenuItem mediaMenuItem = menu.findItem(R.id.action_media_route);
        MediaRouteActionProvider mediaProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaMenuItem);
        // Without the selector the route button would have no route types to offer.
        mediaProvider.setRouteSelector(mMediaRouteSelector);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_bluetooth) {
            startActivity(new Intent(this, BluetoothActivity.class));
            return true;
        }
        if (id == R.id.action_remote) {
            // The item is disabled as the remote screen opens; nothing in this method re-enables
            // it.
            item.setEnabled(false);
            Fragment fragment  = new BluetoothRemoteActivityFragment();
            // With no connected device the fragment gets no arguments at all, not an empty
            // "device" entry.
            if(mConnectedDevice != null) {
                Bundle params = new Bundle();
                params.putParcelable("device", mConnectedDevice);
                fragment.setArguments(params);
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(
                    R.anim.slide_in_down,
                    R.anim.slide_out_up,
                    R.anim.slide_in_up,
                    R.anim.slide_out_down);
            fragmentTransaction.replace(R.id.homeContainer, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            // Shows the back button because a back-stack entry now exists.
            showNavigationbar(true);
        }else if(id == android.R.id.home) {
            // POP_BACK_STACK_INCLUSIVE with index 0 pops every entry, returning straight to the
            // home fragment.
            getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // The remote and home cases still fall through to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    // re-check the first-run Bluetooth setup once permissions have been answered
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Neither the request code nor the grant results are inspected; updateBluetoothPermissions
        // re-queries the granted state itself.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        updateBluetoothPermissions();
    }

    @Override
    public void onResumeHome() {
        // Called when the home fragment resumes, so the back button hides once the stack is back
        // at home.
        showNavigationbar(false);
    }

    @Override
    public void onSubscriptionSelected(JSONObject item) {
        // Subscription JSON is resolved against the configured server URL.
        String baseUrl = AppController.getInstance().getServerUrl();
        try {
            // If provider, title, label or id is missing, a JSONException is thrown and logged,
            // and no fragment is opened.
            JSONObject provider = item.getJSONObject("provider");
            if(provider != null) {
                String title = provider.getString("title");
                String label = provider.getString("label");
                int id = item.getInt("id");
                // For a base URL "B" and label "L" this gives "B/L.json".
                String url = String.format("%s/%s.json", baseUrl, label);
                Fragment fragment = new OnlineContentFragment();
                Bundle params = new Bundle();
                params.putString("title", title);
                params.putString("url", url);
                // The membership id comes from the subscription item's own "id", not from the
                // provider.
                params.putInt("membership_id", id);
                fragment.setArguments(params);

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_left,
                        R.anim.slide_in_left,
                        R.anim.slide_out_right);
                fragmentTransaction.replace(R.id.homeContainer, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                showNavigationbar(true);
            }
        } catch (JSONException e) {
            Log.e(HomeActivity.TAG, e.getMessage());
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onDirectoryItemSelected(JSONObject item, String searchUrl, Class<?> classType) {
        // Unlike the subscription and local-content paths, this path does not change the back
        // button's visibility.
        String url = null, title = null;
        try {
            url = item.getString("url");
            title = item.getString("title");
            // Defaults to 0 when the item has no membership id.
            int membershipId = item.has("membership_id") ? item.getInt("membership_id") : 0;
            // classType must name a Fragment subclass with an accessible no-argument constructor;
            // reflection failures are caught below and nothing is shown.
            Fragment fragment = (Fragment)classType.newInstance();
            Bundle params = new Bundle();
            params.putString("title", title);
            params.putString("url", url);
            params.putInt("membership_id", membershipId);

            // Optional keys are copied only when present, so the target fragment sees them as
            // absent rather than empty.
            if(item.has("id")) {
                params.putString("id", item.getString("id"));
            }
            if(item.has("clause")) {
                params.putString("clause", item.getString("clause"));
            }
            if(item.has("key")) {
                params.putString("key", item.getString("key"));
            }
            if(searchUrl != null) {
                params.putString("search", searchUrl);
            }
            // Each flag is put only when present and true; a false or missing value leaves the key
            // out.
            if(item.has("credentials") && item.getBoolean("credentials")) {
                params.putBoolean("credentials", true);
            }
            if(item.has("uid") && item.getBoolean("uid")) {
                params.putBoolean("uid", true);
            }
            fragment.setArguments(params);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.homeContainer, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTrackItemsSelected(JSONArray tracks) {
        // The whole array travels as one JSON string extra. Starting the service also makes it
        // running, which lets the flag-0 binding connect.
        Intent queueIntent = new Intent(this, PlayerService.class);
        queueIntent.setAction(PlayerService.ACTION_QUEUE);
        queueIntent.putExtra("json", tracks.toString());
        startService(queueIntent);

        // The player opens right after queueing, sliding down over this screen.
        startActivity(new Intent(this, PlayerActivity.class));
        overridePendingTransition(
                R.anim.slide_in_down,
                R.anim.slide_out_up);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onSearch(String url, String text, int membershipId, Class<?> classType) {
        try {
            // Built the same way as onDirectoryItemSelected, but with a fixed title and the search
            // text passed as "query".
            Fragment fragment = (Fragment)classType.newInstance();
            Bundle params = new Bundle();
            params.putString("title", "Search Result");
            params.putString("url", url);
            params.putString("query", text);
            params.putInt("membership_id", membershipId);
            fragment.setArguments(params);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.homeContainer, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialized with the instance, so it already exists when onCreate passes it to bindService
     * and when onDestroy unbinds it.
     */
    private ServiceConnection mPlayerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // The cast holds only for PlayerService's local binder, which requires the
                    // service to run in this process.
                    PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service;
                    mPlayer = binder.getService();

                    // Pushes the current track and play state into the toolbar. If the fragment is
                    // not found that step is skipped, but the toolbar is still shown.
                    final ToolbarFragment fragment = (ToolbarFragment)getSupportFragmentManager().findFragmentByTag("toolbar");
                    if(fragment != null) {
                        fragment.onCurrentTitle(mPlayer.getCurrentTitle());
                        fragment.onCurrentArtist(mPlayer.getCurrentArtist());
                        fragment.onCanPlay(mPlayer.canPlay());
                        fragment.onCurrentIcon(mPlayer.getCurrentIcon());
                        // Play state arrives through a callback, so the fragment reference is
                        // captured as final for it.
                        mPlayer.requestPlayState(new PlayerService.PlayStateCallback() {
                            @Override
                            public void onCurrentPlayState(boolean playing) {
                                fragment.onIsPlaying(playing);
                            }
                        });
                    }
                    showToolbar(true);
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    mPlayer = null;
                    // Hiding the toolbar and clearing mPlayer together keeps the toolbar buttons
                    // from acting on a service that is gone.
                    showToolbar(false);
                }
            };

    @Override
    public void onToolbarShowPlayer() {
        startActivity(new Intent(this, PlayerActivity.class));
        overridePendingTransition(
                R.anim.slide_in_down,
                R.anim.slide_out_up);
    }

    @Override
    public void onToolbarTogglePlaying() {
        // Toolbar commands are silently dropped while no service is bound.
        if (mPlayer != null) {
            mPlayer.togglePlayState();
        }
    }

    @Override
    public void onToolbarSkipNext() {
        if (mPlayer != null) {
            mPlayer.skipNext();
        }
    }

    @Override
    public void onToolbarSkipPrevious() {
        if (mPlayer != null) {
            mPlayer.skipPrevious();
        }
    }

    /**
     * GONE rather than INVISIBLE, so the layout reclaims the toolbar's space.
     */
    private void showToolbar(boolean show) {
        findViewById(R.id.toolbarContainer).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showNavigationbar(boolean show){
        // Only the back button is toggled; the navigationLayout click handler stays attached
        // either way.
        findViewById(R.id.backButton).setVisibility(show ? View.VISIBLE:View.GONE);
    }

    @Override
    public void onDlnaServiceClicked(Service service) {
        Fragment fragment = new DlnaContentFragment();
        Bundle params = new Bundle();
        // The service reference is passed as a string so it fits in a Bundle. Browsing starts at
        // the fixed container id given next, and deeper levels arrive through
        // onDlnaContentContainerClicked.
        params.putString("service", service.getReference().toString());
        params.putString("containerId", "1");
        params.putString("title", service.getDevice().getDetails().getFriendlyName());
        fragment.setArguments(params);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.homeContainer, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        showNavigationbar(true);
    }

    @Override
    public void onLocalContentSelected(JSONObject item) {
        try {
            Fragment fragment = new LocalContentFragment();
            Bundle params = new Bundle();
            // A missing url or title throws before anything is committed, so no navigation
            // happens.
            params.putString("url", item.getString("url"));
            params.putString("title", item.getString("title"));
            fragment.setArguments(params);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.homeContainer, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            showNavigationbar(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public AndroidUpnpService getUpnpService() {
        HomeFragment homeFragment = (HomeFragment)getSupportFragmentManager().findFragmentByTag("home");
        // Requires the fragment added under the "home" tag to still be present; if
        // findFragmentByTag returns null, the field access throws.
        return homeFragment.mUpnpService;
    }

    @Override
    public void onDlnaContentContainerClicked(String service, DIDLObject container) {
        Fragment fragment = new DlnaContentFragment();
        Bundle params = new Bundle();
        params.putString("service", service);
        params.putString("containerId", container.getId());
        params.putString("title", container.getTitle());
        fragment.setArguments(params);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.homeContainer, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onDlnaTrackItemsSelected(JSONArray tracks) {
        // Same queue-then-open sequence as onTrackItemsSelected, for tracks coming from DLNA
        // browsing.
        Intent queueIntent = new Intent(this, PlayerService.class);
        queueIntent.setAction(PlayerService.ACTION_QUEUE);
        queueIntent.putExtra("json", tracks.toString());
        startService(queueIntent);

        startActivity(new Intent(this, PlayerActivity.class));
        overridePendingTransition(
                R.anim.slide_in_down,
                R.anim.slide_out_up);
    }

    /**
     * Recomputes the granted state on every call instead of storing it, so revocations made in
     * system settings are picked up.
     */
    void updateBluetoothPermissions() {
        String perms[] = {Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};

        boolean permsGranted = true;
        for (String perm : perms) {
            permsGranted = permsGranted &&
                    (ActivityCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED);
        }

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // "firstrun" defaults to true and is cleared only when every permission is granted.
        // BluetoothActivity therefore opens once, and the check repeats on each resume or
        // permission answer until then.
        if (sharedPref.getBoolean("firstrun", true) && permsGranted) {
            SharedPreferences.Editor prefsEditor = sharedPref.edit();
            prefsEditor.putBoolean("firstrun", false);
            // apply writes asynchronously, but the in-memory preference changes at once, so an
            // immediate second call sees false.
            prefsEditor.apply();

            startActivity(new Intent(this, BluetoothActivity.class));
        }
    }
}
