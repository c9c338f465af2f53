/*
 * Keeps a menu item's Bluetooth icon in line with adapter power, discovery, A2DP connection and
 * firmware-update availability. A caller registers both receivers with an activity, attaches the
 * menu item, and unregisters them later. System broadcasts set some icons directly, while
 * discovery finishing and update notices call refresh, which rebuilds the icon from the adapter's
 * current state. In refresh, disabled comes before searching, searching before connected, and
 * connected before plain enabled.
 */
package com.selnobex;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

public class BluetoothMenuItemController {
    public static final String TAG = BluetoothMenuItemController.class.getSimpleName();
    /**
     * Null until attachMenuItem is called; until then the receiver ignores broadcasts.
     */
    MenuItem mMenuItem;

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mMenuItem == null) {
                // Nothing to update
                return;
            }

            // Bluetooth state has changed; update icon
            switch (intent.getAction()) {
                // Only STATE_ON gives the plain icon; turning on, turning off, off, or a missing
                // extra (which defaults to STATE_OFF) all show the disabled icon.
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    int icon;

                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.STATE_OFF)) {
                        case BluetoothAdapter.STATE_ON:
                            icon = R.drawable.ic_bluetooth_white_48dp;

                            break;
                        default:
                            icon = R.drawable.ic_bluetooth_disabled_white_48dp;

                            break;
                    }

                    mMenuItem.setIcon(icon);

                    break;
                }
                // A connected A2DP device shows the white connected icon here without checking for
                // a firmware update; connecting, disconnecting and disconnected all show the plain
                // icon.
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED: {
                    int icon;

                    switch (intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                            BluetoothProfile.STATE_DISCONNECTED)) {
                        case BluetoothProfile.STATE_CONNECTED:
                            icon = R.drawable.ic_bluetooth_connected_white_48dp;

                            break;
                        default:
                            icon = R.drawable.ic_bluetooth_white_48dp;

                            break;
                    }

                    mMenuItem.setIcon(icon);

                    break;
                }
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    mMenuItem.setIcon(R.drawable.ic_bluetooth_searching_white_48dp);

                    break;
                // After a scan the right icon depends on power, connection and update state
                // together, so refresh recomputes it from scratch.
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    refresh();

                    break;
            }
        }
    };

    /**
     * Receives the app-local update notice, so refresh can switch a connected icon to the blue
     * variant.
     */
    BroadcastReceiver mFirmwareUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothFirmwareUpdateController.ACTION_UPDATE_AVAILABLE.equals(intent.getAction())) {
                refresh();
            }
        }
    };

    /**
     * System Bluetooth actions go to the activity, while the update action goes through
     * LocalBroadcastManager; unregisterReceiver with the same activity removes both receivers.
     */
    public void registerReceiver(Activity activity) {
        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        activity.registerReceiver(mReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(BluetoothFirmwareUpdateController.ACTION_UPDATE_AVAILABLE);

        LocalBroadcastManager.getInstance(activity).registerReceiver(mFirmwareUpdateReceiver,
                filter);
    }

    public void unregisterReceiver(Activity activity) {
        activity.unregisterReceiver(mReceiver);

        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mFirmwareUpdateReceiver);
    }

    /**
     * Refreshing at once shows the current state instead of waiting for the next broadcast.
     */
    public void attachMenuItem(MenuItem menuItem) {
        mMenuItem = menuItem;

        refresh();
    }
    
    /**
     * Example: adapter on, not discovering, A2DP connected and an update available gives the blue
     * connected icon. With no Bluetooth adapter the icon is left unchanged.
     */
    public void refresh() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            int icon;

            if (!bluetoothAdapter.isEnabled()) {
                icon = R.drawable.ic_bluetooth_disabled_white_48dp;
            } else {
                // Adapter is enabled, check current status
                if (bluetoothAdapter.isDiscovering()) {
                    // Set search status
                    icon = R.drawable.ic_bluetooth_searching_white_48dp;
                } else {
                    // Enabled but not searching, check connection status
                    if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED) {
                        // The update controller may be null; the blue icon needs both a controller
                        // and a pending update.
                        if (AppController.getInstance().getFirmwareUpdateController() != null &&
                                AppController.getInstance().getFirmwareUpdateController().hasFirmwareUpdate()) {
                            icon = R.drawable.ic_bluetooth_connected_blue_48px;
                        } else {
                            icon = R.drawable.ic_bluetooth_connected_white_48dp;
                        }
                    } else {
                        // Enabled but neither searching nor connected, just show enabled
                        // Bluetooth icon
                        icon = R.drawable.ic_bluetooth_white_48dp;
                    }
                }

            }

            mMenuItem.setIcon(icon);
        }
    }
}
