/*
 * Shows nearby Bluetooth audio/video devices found by discovery and lets the user pair one by
 * tapping its row. onCreate reads the scan flag and builds a receiver that stays registered with
 * the host activity until onDestroy, and that receiver fills the shared mDevices list.
 * onCreateView wraps the same list in an adapter, so changes appear once the receiver calls
 * notifyDataSetChanged. The receiver uses mAdapter and mProgressView, which only onCreateView
 * assigns, so it relies on the view existing before discovery broadcasts arrive. Discovery starts
 * from the scan button, or on its own when the fragment was created with the scan flag set.
 */
package com.selnobex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass. Use the {@link BluetoothDiscoverFragment#newInstance} factory
 * method to create an instance of this fragment.
 */
public class BluetoothDiscoverFragment extends Fragment {
    /**
     * Log tag, used when a pairing request throws.
     */
    public static final String TAG = BluetoothDiscoverFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the auto-scan flag that onCreate reads back.
     */
    public static final String ARG_SCAN = "scan";
    /**
     * Built in onCreateView over mDevices; the receiver calls notifyDataSetChanged on it whenever
     * the list contents or bond states change.
     */
    private ArrayAdapter<BluetoothDevice> mAdapter;
    /**
     * Visible from the discovery-started broadcast until the discovery-finished broadcast.
     */
    private View mProgressView;
    /**
     * Stays null on a device without a Bluetooth adapter, which is why onDestroy checks it before
     * unregistering.
     */
    private BroadcastReceiver mDiscoverReceiver;
    private boolean mPerformScan = false;
    /**
     * Shared backing list: the receiver clears and appends to it, while the adapter and the click
     * listener read it by position.
     */
    private List<BluetoothDevice> mDevices = new ArrayList<>();

    /**
     * The framework re-creates fragments through this empty constructor, so settings travel in the
     * arguments bundle, not in constructor parameters.
     */
    public BluetoothDiscoverFragment() {
    }

    /**
     * Storing the flag in the arguments lets it survive the fragment being re-created.
     */
    public static BluetoothDiscoverFragment newInstance(boolean performScan) {
        BluetoothDiscoverFragment fragment = new BluetoothDiscoverFragment();
        Bundle args = new Bundle();

        args.putBoolean(ARG_SCAN, performScan);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are null when the fragment is built with the plain constructor; mPerformScan
        // then stays false.
        if (getArguments() != null) {
            mPerformScan = getArguments().getBoolean(ARG_SCAN);
        }

        if (BluetoothAdapter.getDefaultAdapter() != null) {
            // Initialize receiver
            mDiscoverReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    switch (intent.getAction()) {
                        case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                            // Clearing at each discovery start means a rescan lists only devices
                            // seen in that run.
                            mDevices.clear();
                            mAdapter.notifyDataSetChanged();

                            mProgressView.setVisibility(View.VISIBLE);

                            break;
                        case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                            mProgressView.setVisibility(View.GONE);

                            break;
                        // Rows call getBondState when redrawn, so a refresh is enough for the
                        // status text to follow pairing progress.
                        case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                            mAdapter.notifyDataSetChanged();

                            break;
                        case BluetoothDevice.ACTION_FOUND:
                            BluetoothDevice device =
                                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                            // Ensure the device is found and that it is not a phone or an uncategorized
                            // device. It should be an audio device or something similar
                            if (device != null &&
                                    device.getBluetoothClass() != null &&
                                    device.getBluetoothClass().getMajorDeviceClass()
                                            == BluetoothClass.Device.Major.AUDIO_VIDEO) {

                                // Add to list and notify
                                if (!mDevices.contains(device)) {
                                    // BluetoothDevice equality compares hardware addresses, so the
                                    // contains check keeps a device that is reported several times
                                    // in one scan to a single row.
                                    mDevices.add(device);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }

                            break;
                    }
                }
            };
        }

        // Register receiver
        IntentFilter filter = new IntentFilter();
        // Bond-state changes are included so that a pairing started from this list updates its
        // row.
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // Registered in onCreate and removed in onDestroy, so broadcasts are handled for the
        // fragment's whole lifetime, including while its view is not created.
        getActivity().registerReceiver(mDiscoverReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mDiscoverReceiver != null)
            getActivity().unregisterReceiver(mDiscoverReceiver);
    }

    /**
     * Builds the device list, its pairing click handler and the two buttons, and starts a scan if
     * the scan flag was set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bluetooth_discover, container, false);

        // Create array adapter to handle devices
        mAdapter = new ArrayAdapter<BluetoothDevice>(getActivity(),
                R.layout.list_item_available_device, mDevices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflate view; adapted from standard ArrayAdapter#getView(int, View, ViewGroup)
                ViewHolder holder;

                // A new row is inflated and its text views are looked up once; recycled rows reuse
                // the holder stored in their tag.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext())
                            .inflate(R.layout.list_item_available_device, parent, false);

                    holder = new ViewHolder();
                    holder.titleView = (TextView) convertView.findViewById(R.id.titleView);
                    holder.statusView = (TextView) convertView.findViewById(R.id.statusView);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Label view with device information
                BluetoothDevice device = mDevices.get(position);

                // A device's name can be null, for example before it has been resolved; the
                // address is shown instead so the row title is never empty.
                if (device.getName() != null) {
                    holder.titleView.setText(device.getName());
                } else {
                    holder.titleView.setText(device.getAddress());
                }

                // Put device pairing information in status view
                switch (device.getBondState()) {
                    // Each of the three bond states maps to its own status string.
                    case BluetoothDevice.BOND_NONE:
                        holder.statusView.setText(R.string.bluetooth_unpaired);
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        holder.statusView.setText(R.string.bluetooth_pairing);
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        holder.statusView.setText(R.string.bluetooth_paired);
                        break;
                }

                return convertView;
            }
        };

        ListView listView = (ListView) view.findViewById(R.id.bluetoothDiscoverDevicesView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Attempt to pair the selected device if it is not paired yet
                BluetoothDevice device = mDevices.get(position);

                // Only unbonded devices start pairing; tapping a row that is bonding or bonded
                // does nothing. createBond works asynchronously, and its progress comes back
                // through ACTION_BOND_STATE_CHANGED.
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    // Pair the device
                    try {
                        device.createBond();
                    } catch (Exception failure) {
                        // The error text goes on the tapped row only, and the next getView call
                        // for that row overwrites it.
                        ViewHolder holder = (ViewHolder) view.getTag();
                        holder.statusView.setText(String.format("%s: %s",
                                getString(R.string.bluetooth_pairing_failed), failure.getMessage()));

                        Log.e(TAG, failure.getMessage());
                    }
                }
            }
        });

        mProgressView = view.findViewById(R.id.bluetoothDiscoverActive);

        // Done button pops back stack and returns to the parent
        Button button = (Button) view.findViewById(R.id.bluetoothDiscoverDoneButton);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the screen that added this fragment to the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        button = (Button) view.findViewById(R.id.bluetoothDiscoverScanButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scan button starts discovery for devices
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                // Skipping the call while discovery is already running avoids restarting a scan in
                // progress.
                if (adapter != null && !adapter.isDiscovering()) {
                    adapter.startDiscovery();
                }
            }
        });

        // Runs each time the view is created with the flag set; the resulting started broadcast
        // clears the list and shows the progress view.
        if (mPerformScan) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (adapter != null) {
                adapter.startDiscovery();
            }
        }

        return view;
    }

    /**
     * Caches a row's title and status views; it is kept as the row view's tag.
     */
    private static class ViewHolder {
        TextView titleView;
        TextView statusView;
    }
}
