/*
 * Shows which Bluetooth A2DP speaker is connected and lets the user check it for new firmware and
 * install it. onCreate wires the two buttons, asks the adapter for an A2DP profile proxy, which
 * arrives later through a listener, and registers two receivers: a system one for A2DP connection
 * changes and a local one for firmware-check answers. onDestroy removes both receivers and closes
 * the proxy. The proxy in mA2dp is the shared state: showConnectedSpeaker reads it, and each of
 * its callers runs only once the proxy is set. The firmware check and the update go through the
 * controller held by AppController, and the last three methods show each update outcome in a
 * dialog.
 */
package com.selnobex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class BluetoothActivity extends AppCompatActivity
        implements BluetoothFirmwareUpdateController.OnFirmwareUpdateStatusListener {
    private TextView mTitleView;
    private TextView mStatusView;
    private Button mCheckButton;
    private ProgressDialog mProgress;
    /**
     * Null until the profile proxy connects, and null again after the service disconnects.
     */
    private BluetoothProfile mA2dp;

    // A speaker connected or disconnected: show the current one
    private BroadcastReceiver mA2dpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A connection broadcast can arrive before the proxy exists or after it is gone, and
            // showConnectedSpeaker dereferences mA2dp without checking it.
            if (mA2dp != null) {
                showConnectedSpeaker();
            }
        }
    };

    // Answer of the firmware check; offers the update when there is one
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A "failure" extra takes precedence over every other extra, and a missing
            // "has_update" counts as no update.
            if (intent.hasExtra("failure")) {
                mStatusView.setText(intent.getStringExtra("failure"));
            } else if (!intent.getBooleanExtra("has_update", false)) {
                mStatusView.setText("Firmware is up to date");
            } else {
                // The URL is held in a final local so the click listener below can use it; a
                // missing "version" extra shows as 0.
                final String url = intent.getStringExtra("url");
                String message = "Firmware version " + intent.getIntExtra("version", 0) + " is available";

                mStatusView.setText(message);
                new AlertDialog.Builder(BluetoothActivity.this)
                        .setMessage(message + ". Update your Enclave now?")
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Hands the controller the same progress dialog that the check
                                // used.
                                AppController.getInstance().getFirmwareUpdateController()
                                        .performFirmwareUpdate(url, mProgress);
                            }
                        })
                        .setNegativeButton("Later", null)
                        .show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);

        mTitleView = (TextView) findViewById(R.id.titleView);
        mStatusView = (TextView) findViewById(R.id.firmwareStatusView);
        // One ProgressDialog is shared by the firmware check and the update.
        mProgress = new ProgressDialog(this);

        findViewById(R.id.bluetoothDiscoverButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding to the back stack lets Back remove the discover fragment and return to
                // this screen.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.bluetoothContainer, BluetoothDiscoverFragment.newInstance(true))
                        .addToBackStack(null)
                        .commit();
            }
        });

        mCheckButton = (Button) findViewById(R.id.firmwareCheckButton);
        mCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.getInstance().getFirmwareUpdateController()
                        .requestFirmwareUpdateAvailability(mProgress);
            }
        });

        // This title stays if the device has no Bluetooth adapter or no speaker is connected.
        mTitleView.setText("No speaker connected");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // The proxy is delivered asynchronously, so the title and check button are updated
            // only from onServiceConnected.
            adapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    mA2dp = proxy;
                    showConnectedSpeaker();
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    mA2dp = null;
                }
            }, BluetoothProfile.A2DP);
        }

        // Connection changes come as system broadcasts, but firmware answers come through
        // LocalBroadcastManager, so each receiver needs the matching unregister call in onDestroy.
        registerReceiver(mA2dpReceiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateReceiver,
                new IntentFilter(BluetoothFirmwareUpdateController.ACTION_UPDATE_AVAILABLE));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mA2dpReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateReceiver);
        // A proxy exists only if an adapter was found in onCreate, so getDefaultAdapter is not
        // null here.
        if (mA2dp != null) {
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, mA2dp);
        }
        super.onDestroy();
    }

    /**
     * Requires mA2dp to be set. Only the first connected device is used: with two speakers
     * connected, the first one in the list is shown and registered. The check button is enabled
     * only while a device is present, and the title falls back to the hardware address when the
     * device reports no name.
     */
    private void showConnectedSpeaker() {
        List<BluetoothDevice> devices = mA2dp.getConnectedDevices();
        BluetoothDevice device = devices.isEmpty() ? null : devices.get(0);

        mCheckButton.setEnabled(device != null);
        if (device != null) {
            mTitleView.setText(device.getName() != null ? device.getName() : device.getAddress());
            AppController.getInstance().setBluetoothDevice(device, this);
        } else {
            mTitleView.setText("No speaker connected");
        }
    }

    /**
     * A simple dialog that the OK button dismisses.
     */
    private void showOutcome(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void onFirmwareUpdateFailed(String message) {
        showOutcome("Firmware update failed: " + message);
    }

    @Override
    public void onFirmwareUpdateAborted() {
        showOutcome("Firmware update aborted");
    }

    @Override
    public void onFirmwareUpdateSucceeded() {
        showOutcome("Firmware update succeeded");
    }
}
