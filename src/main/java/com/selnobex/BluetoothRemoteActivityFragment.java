/*
 * Drives a remote-control screen for an audio device reached over a Bluetooth RFCOMM socket.
 * onResume starts an RfcommReceiver background task that connects, answers the device's handshake,
 * checks its firmware version and requests status, then treats every later line as a status
 * record. Each status record goes through updateUiStatus on the UI thread, which checks a checksum
 * and sets the controls with mUpdatingUi raised, so the controls' listeners do not echo the values
 * back. User changes to the controls call sendCommand, which writes four-byte command frames to
 * the same socket. onStop stops the one-second timeout poll, cancels the task and closes the
 * socket.
 */
package com.selnobex;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

/**
 * The fragment needs the target BluetoothDevice under ARG_DEVICE in its arguments; without it
 * onResume opens no connection and every command is dropped.
 */
public class BluetoothRemoteActivityFragment extends Fragment {
    /**
     * Argument key for the Parcelable BluetoothDevice read in onResume.
     */
    public final static String ARG_DEVICE = "device";
    public final static String TAG = "BluetoothRemoteActivityFragment";

    private ToggleButton mPowerButton;
    private ToggleButton mMuteButton;
    private SeekBar mMasterVolumeBar;
    private TextView mMasterVolumeValue;
    private SeekBar mWooferLevelBar;
    private TextView mWooferLevelValue;
    private SeekBar mCenterLevelBar;
    private TextView mCenterLevelValue;
    private SeekBar mRearLevelBar;
    private TextView mRearLevelValue;
    private SeekBar mRearBalanceBar;
    private TextView mRearBalanceValue;
    private SeekBar mRearDelayLeftBar;
    private TextView mRearDelayLeftValue;
    private SeekBar mRearDelayRightBar;
    private TextView mRearDelayRightValue;
    private Spinner mLogicModeSpinner;
    private Spinner mDynamicRangeModeSpinner;
    private Spinner mCecModeSpinner;
    private Spinner mInputSelectSpinner;
    private Button mResetSpeakersButton;
    private ToggleButton mNoiseSequenceButton;
    private Button mHelpButton;

    private TextView mArcStatusTextView;
    private TextView mStreamTypeTextView;

    /**
     * Speaker indicators in the bit order of status byte 14: bit 0 left, 1 right, 2 left surround,
     * 3 right surround, 4 center, and 5 and 6 the two subwoofers.
     */
    private List<CheckedTextView> mSpeakerCheckViews;

    /**
     * Non-null from onResume until onStop; sendCommand drops commands while it is null.
     */
    private RfcommReceiver mRfcommTask;
    /**
     * Runs the one-second timeout poll on the UI thread; it is created together with mRfcommTask
     * so that onStop can clear it.
     */
    private Handler mTimeoutHandler;

    private boolean mUpdatingUi; // suppresses commands while the UI is set from a status

    /**
     * Set when a speaker reset is confirmed; the next status that passes the checksum stops the
     * spinning reset button and clears it.
     */
    private boolean mResyncing;
    private Animation mRotateAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu to be called, so the remote menu item can be disabled.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bluetooth_remote, container, false);

        mPowerButton = (ToggleButton)rootView.findViewById(R.id.powerButton);
        mPowerButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each command frame carries a command code and a value; toggles send 1 for on and
                // 0 for off. The controls use codes 144 to 158.
                sendCommand(144, isChecked ? 1 : 0); // power
            }
        });
        mMuteButton = (ToggleButton)rootView.findViewById(R.id.muteToggleButton);
        mMuteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendCommand(145, isChecked ? 1 : 0); // mute
            }
        });
        mMasterVolumeBar = (SeekBar)rootView.findViewById(R.id.masterVolumeBar);
        mMasterVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also fires for programmatic setProgress, which is why
                // RfcommReceiver.sendCommand ignores calls while mUpdatingUi is set; the master
                // value is the raw progress.
                sendCommand(146, progress); // master level
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mMasterVolumeValue = (TextView)rootView.findViewById(R.id.masterVolumeValue);
        mWooferLevelBar = (SeekBar)rootView.findViewById(R.id.wooferLevelBar);
        mWooferLevelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress starts at 0 while the device level is signed, so it is shifted by 10:
                // progress 0 sends -10 and progress 10 sends 0. updateUiStatus adds the 10 back.
                sendCommand(147, progress - 10); // woofer level
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mWooferLevelValue = (TextView)rootView.findViewById(R.id.wooferLevelValue);
        mCenterLevelBar = (SeekBar)rootView.findViewById(R.id.centerLevelBar);
        mCenterLevelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same kind of shift as the woofer bar, but by 6: progress 0 sends -6 and progress
                // 6 sends 0.
                sendCommand(148, progress - 6); // center level
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mCenterLevelValue = (TextView)rootView.findViewById(R.id.centerLevelValue);
        mRearLevelBar = (SeekBar)rootView.findViewById(R.id.rearLevelBar);
        mRearLevelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shifted by 6 like the center level; updateUiStatus reverses it with +6.
                sendCommand(149, progress - 6); // surround level
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mRearLevelValue = (TextView)rootView.findViewById(R.id.rearLevelValue);
        mRearBalanceBar = (SeekBar)rootView.findViewById(R.id.rearBalanceBar);
        mRearBalanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shifted by 6 as well, so progress 6 is a centred balance of 0.
                sendCommand(150, progress - 6); // rear balance
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mRearBalanceValue = (TextView)rootView.findViewById(R.id.rearBalanceValue);
        mRearDelayLeftBar = (SeekBar)rootView.findViewById(R.id.rearDelayLeftBar);
        mRearDelayLeftBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Delays are sent unshifted, matching updateUiStatus, which sets progress straight
                // from the decoded value.
                sendCommand(151, progress); // surround left delay
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mRearDelayLeftValue = (TextView)rootView.findViewById(R.id.rearDelayLeftValue);
        mRearDelayRightBar = (SeekBar)rootView.findViewById(R.id.rearDelayRightBar);
        mRearDelayRightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sendCommand(152, progress); // surround right delay
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mRearDelayRightValue = (TextView)rootView.findViewById(R.id.rearDelayRightValue);
        mLogicModeSpinner = (Spinner)rootView.findViewById(R.id.logicModeSpinner);
        mLogicModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Sends the zero-based spinner position, which updateUiStatus maps back from
                // status byte 9.
                sendCommand(153, position); // logic mode
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mDynamicRangeModeSpinner = (Spinner)rootView.findViewById(R.id.dynamicRangeModeSpinner);
        mDynamicRangeModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sendCommand(154, position); // dynamic range mode
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mCecModeSpinner = (Spinner)rootView.findViewById(R.id.cecModeSpinner);
        mCecModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is sent as is; status byte 11 can report 3, which this spinner has
                // no entry for, so updateUiStatus clamps it to 2.
                sendCommand(155, position); // CEC mode
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mInputSelectSpinner = (Spinner)rootView.findViewById(R.id.inputSelectSpinner);
        mInputSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Pairs with status byte 12 with its 0x10 bit cleared, since that bit carries the
                // noise-sequence state.
                sendCommand(156, position); // source select
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Shared by both buttons of the reset confirmation; only Yes acts.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // The rotation keeps running until updateUiStatus sees mResyncing and
                        // removes the animation on the next valid status.
                        mResetSpeakersButton.startAnimation(mRotateAnimation);
                        mResyncing = true;
                        sendCommand(158, 1); // reset speakers
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        mResetSpeakersButton = (Button)rootView.findViewById(R.id.resetSpeakersButton);
        mResetSpeakersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The reset is sent only after the user confirms with Yes in this dialog.
                builder.setMessage("Are you sure you wish to reset?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
            }
        });
        mNoiseSequenceButton = (ToggleButton)rootView.findViewById(R.id.noiseSequenceButton);
        mNoiseSequenceButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The device reports this toggle's state back as bit 0x10 of status byte 12.
                sendCommand(157, isChecked ? 1 : 0); // calibration noise sequence
            }
        });
        mHelpButton = (Button)rootView.findViewById(R.id.helpButton);
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call; the string resource is parsed as a full URI, scheme included.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(getString(R.string.help_phone_number)));
                startActivity(intent);
            }
        });
        mArcStatusTextView = (TextView)rootView.findViewById(R.id.arcStatusTextView);
        mStreamTypeTextView = (TextView)rootView.findViewById(R.id.streamTypeTextView);
        // The order of adds must match the bit order used in updateUiStatus: the i-th view shows
        // bit i of status byte 14.
        mSpeakerCheckViews = new ArrayList<>(7);
        mSpeakerCheckViews.add((CheckedTextView)rootView.findViewById(R.id.leftSpeakerCheckView));
        mSpeakerCheckViews.add((CheckedTextView)rootView.findViewById(R.id.rightSpeakerCheckView));
        mSpeakerCheckViews.add((CheckedTextView)rootView.findViewById(R.id.leftSurroundSpeakerCheckView));
        mSpeakerCheckViews.add((CheckedTextView)rootView.findViewById(R.id.rightSurroundSpeakerCheckView));
        mSpeakerCheckViews.add((CheckedTextView)rootView.findViewById(R.id.centerSpeakerCheckView));
        mSpeakerCheckViews.add((CheckedTextView)rootView.findViewById(R.id.sub1SpeakerCheckView));
        mSpeakerCheckViews.add((CheckedTextView)rootView.findViewById(R.id.sub2SpeakerCheckView));

        // Loaded once here and reused for each confirmed reset.
        mRotateAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.rotate);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only one task runs at a time. onStop nulls mRfcommTask, so a resume after a stop
        // reconnects, while a resume without a stop keeps the current connection.
        if(mRfcommTask == null && getArguments() != null) {
            BluetoothDevice device = getArguments().getParcelable(ARG_DEVICE);
            if (device != null) {
                mRfcommTask = new RfcommReceiver();
                mRfcommTask.execute(device);

                // Created on the UI thread in onResume, so the Runnable runs there and may touch
                // views.
                mTimeoutHandler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        // True only once a status request has been outstanding for more than 1000
                        // ms; the reset afterwards keeps the warning from being rewritten every
                        // second.
                        if (mRfcommTask.isStatusTimeout()) {
                            TextView title = (TextView)getActivity().findViewById(R.id.titleView);
                            title.setText("Please check if enclave is on");
                            mRfcommTask.resetStatusTimeout();
                        }

                        // Re-posts itself, so the check runs every second until onStop removes all
                        // callbacks.
                        mTimeoutHandler.postDelayed(this, 1000);
                    }
                };

                mTimeoutHandler.postDelayed(r, 1000);
            }
        }

        // Set after the task starts; progress messages from the task replace this text once they
        // are delivered.
        TextView title = (TextView)getActivity().findViewById(R.id.titleView);
        title.setText("Remote Control");
    }

    @Override
    public void onStop() {
        super.onStop();

        if(mRfcommTask != null) {
            // The poll is stopped first, so it cannot reach mRfcommTask after it is set to null
            // below.
            mTimeoutHandler.removeCallbacksAndMessages(null);
            // cancel(true) alone does not end a blocked socket read. Closing the socket makes the
            // pending read throw, and isCancelled then keeps the catch block from reporting an
            // error.
            mRfcommTask.cancel(true);
            mRfcommTask.close();
            // Lets the next onResume start a fresh connection.
            mRfcommTask = null;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem remoteMenuItem = menu.findItem(R.id.action_remote);
        if (remoteMenuItem != null) // BluetoothRemoteActivity's menu has no remote item
            remoteMenuItem.setEnabled(false);

        super.onPrepareOptionsMenu(menu);
    }

    // Status bytes 0..14 hold values offset by 128; byte 15 is their checksum.
    void updateUiStatus(final byte[] status)
    {
        // The checksum is the low byte of the unsigned sum of bytes 0 to 14; for example, a sum of
        // 1300 gives 1300 & 0xFF = 20, which byte 15 must equal.
        int checksum = 0;
        for (int i = 0; i < 15; i++) {
            checksum += status[i] & 0xFF;
        }

        checksum &= 0xFF;

        if (checksum != (status[15] & 0xFF)) {
            // A mismatched record is dropped whole, leaving every control and mResyncing as they
            // were.
            return;
        }

        // Decoded once because it is used twice: clamped for the spinner and compared with 3 for
        // the ARC label.
        int cecMode = (status[11] & 0xFF) - 128;

        // Every setter below fires its control's listener on this thread; with the flag set,
        // RfcommReceiver.sendCommand returns early, so the status is not sent back. The flag is
        // cleared at the end.
        mUpdatingUi = true;
        // A stored value of 128 means off; any other value means on.
        mPowerButton.setChecked((status[0] & 0xFF) != 128);
        mMuteButton.setChecked((status[1] & 0xFF) != 128);
        // Subtracting 128 undoes the offset: raw 0x8A is -118 as a Java byte, and -118 - 128 =
        // -246, which casts back to the byte 10.
        byte masterLevel = (byte)(status[2] - 128);
        mMasterVolumeBar.setProgress(masterLevel);
        mMasterVolumeValue.setText(String.valueOf(masterLevel));
        byte wooferLevel = (byte)(status[3] - 128);
        // Reverses the woofer listener's -10 shift, so a device level of -10 puts the bar at 0.
        mWooferLevelBar.setProgress(wooferLevel + 10);
        mWooferLevelValue.setText(String.valueOf(wooferLevel));
        byte centerLevel = (byte)(status[4] - 128);
        // Adding 6 reverses the center listener's shift.
        mCenterLevelBar.setProgress(centerLevel + 6);
        mCenterLevelValue.setText(String.valueOf(centerLevel));
        byte surroundLevel = (byte)(status[5] - 128);
        mRearLevelBar.setProgress(surroundLevel + 6);
        mRearLevelValue.setText(String.valueOf(surroundLevel));
        byte rearBalance = (byte)(status[6] - 128);
        mRearBalanceBar.setProgress(rearBalance + 6);
        mRearBalanceValue.setText(String.valueOf(rearBalance));
        byte surroundLeftDelay = (byte)(status[7] - 128);
        mRearDelayLeftBar.setProgress(surroundLeftDelay);
        mRearDelayLeftValue.setText(String.valueOf(surroundLeftDelay));
        byte surroundRightDelay = (byte)(status[8] - 128);
        mRearDelayRightBar.setProgress(surroundRightDelay);
        mRearDelayRightValue.setText(String.valueOf(surroundRightDelay));
        // Spinner positions are the unsigned byte minus 128, so a raw 128 selects the first entry.
        mLogicModeSpinner.setSelection((status[9] & 0xFF)  - 128);
        mDynamicRangeModeSpinner.setSelection((status[10] & 0xFF) - 128);
        // Any value above 2 selects entry 2; a value of 3 also shows the ARC label below.
        mCecModeSpinner.setSelection(Math.min(cecMode, 2));
        // Masking with 0xEF clears the noise-sequence bit before decoding: raw 0x91 becomes 0x81,
        // which is position 1.
        mInputSelectSpinner.setSelection((status[12] & 0xEF) - 128);

        String []streamType = getResources().getStringArray(R.array.stream_type_values);
        // Only the low two bits are used, so the array resource needs at least four entries.
        mStreamTypeTextView.setText(streamType[status[13] & 0x03]);

        mArcStatusTextView.setText(cecMode == 3 ? "ARC" : "");

        // Bit i maps to entry i of mSpeakerCheckViews; for example, 0x05 checks left and left
        // surround.
        byte connectedSpeakers = status[14];
        for (int i = 0; i < 7; i++) {
            mSpeakerCheckViews.get(i).setChecked((connectedSpeakers >> i & 0x01) != 0);
        }
        mNoiseSequenceButton.setChecked((status[12] & 0x10) != 0);
        // The reset animation stops on the first valid status after a confirmed reset, not on any
        // specific acknowledgement.
        if (mResyncing) {
            mResetSpeakersButton.setAnimation(null);
            mResyncing = false;
        }
        mUpdatingUi = false;
    }

    /**
     * Drops the command while no task exists, that is, before onResume or after onStop.
     */
    private void sendCommand(int command, int value) {
        if (mRfcommTask == null) {
            return;
        }
        mRfcommTask.sendCommand(command, value);
    }

    /**
     * doInBackground connects and runs the line-based handshake and status loop on a worker
     * thread, and posts progress text and the firmware prompt to the UI thread. mSocket is written
     * on the worker thread and used by sendCommand and close from the UI thread.
     */
    private class RfcommReceiver extends AsyncTask<BluetoothDevice, ProgressMessage, String> {
        /**
         * Milliseconds a status request may stay outstanding before isStatusTimeout reports true.
         */
        private final static long StatusTimeout = 1000;

        private BluetoothSocket mSocket;
        /**
         * Time the status request was sent, or Long.MAX_VALUE when none is pending; the worker
         * writes it and the UI-thread poll reads it.
         */
        private long mStatusRequestTime;  // protected by mStatusRequestLock
        private final Object mStatusRequestLock = new Object();

        public RfcommReceiver() {
            mStatusRequestTime = Long.MAX_VALUE;
        }

        @Override
        protected String doInBackground(BluetoothDevice... devices) {
            BluetoothDevice device = devices[0];
            BluetoothSocket socket = null;
            String error = null;
            try {
                // Insecure means the RFCOMM link does not require an authenticated link key.
                socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                InputStream input = socket.getInputStream();
                OutputStream output = socket.getOutputStream();
                publishProgress(new ProgressMessage(ProgressType.TYPE_MESSAGE, "Connecting to Enclave.."));

                // Blocks until connected or throws; a throw lands in the catch block and ends the
                // task with a read error.
                socket.connect();
                publishProgress(new ProgressMessage(ProgressType.TYPE_MESSAGE, "Connected to Enclave, waiting.."));
                // Set only after connect succeeds, so sendCommand never writes to an unconnected
                // socket.
                mSocket = socket;

                // The handshake moves from WHO to VERSION to STATUS and then stays in STATUS, so
                // every later line is handled as a status record.
                TransactionState state = TransactionState.TRANSACTION_STATE_WHO;
                byte []buf = new byte[1024];
                int bytesRead = 0;
                // one byte a read, so a line's end is always at the buffer's end
                int numBytes = input.read(buf, 0, 1);
                // read returns -1 at end of stream, which ends the loop; a closed socket throws
                // instead.
                while (numBytes >= 0 && !isCancelled()) {
                    bytesRead += numBytes;
                    // bytesRead > 2 means the line has content before CR LF, so an empty line is
                    // never handled.
                    if (bytesRead > 2 && buf[bytesRead - 2] == '\r' && buf[bytesRead - 1] == '\n') {
                        // The prompt must be exactly "W" followed by CR LF; any other line in this
                        // state is discarded.
                        if (state == TransactionState.TRANSACTION_STATE_WHO && bytesRead == 3 && buf[0] == 'W') {
                            output.write("EBRC\n".getBytes());
                            output.flush();
                            state = TransactionState.TRANSACTION_STATE_VERSION;
                            publishProgress(new ProgressMessage(ProgressType.TYPE_MESSAGE, "Waiting for version.."));
                        } else if (state == TransactionState.TRANSACTION_STATE_VERSION && buf[0] == 'V') {
                            // Skips the leading 'V'; Scanner reads the first whitespace-separated
                            // integer, so "V148\r\n" yields 148.
                            String s = new String(buf, 1, bytesRead - 1);
                            Scanner scanner = new Scanner(s);
                            int minor = scanner.nextInt();
                            // Minimum supported version; anything lower shows the firmware dialog
                            // and leaves the loop with an error for onPostExecute.
                            if (minor < 148) {
                                publishProgress(new ProgressMessage(ProgressType.TYPE_UPDATE_FIRMWARE, "Please update firmware"));
                                error = "Firmware needs update";
                                break;
                            }
                            // status request
                            output.write(new byte[]{(byte)159, -128, (byte)(31), '\n'});
                            // The request written just above uses sendCommand's frame layout:
                            // command 159 with value 0 gives a value byte of 0 + 128 = 128 (-128
                            // as a byte) and a checksum of 159 + 0 + 128 = 287, which truncates to
                            // 31.
                            output.flush();
                            state = TransactionState.TRANSACTION_STATE_STATUS;
                            publishProgress(new ProgressMessage(ProgressType.TYPE_MESSAGE, "Waiting for status.."));
                            // Starts the timeout clock only after the request is flushed; the next
                            // line received clears it again in onReceivedStatus.
                            startStatusRequest();

                        } else if (state == TransactionState.TRANSACTION_STATE_STATUS) {
                            // The clone lets the worker keep overwriting buf while the UI thread
                            // reads the copy; updateUiStatus reads only its first 16 bytes.
                            onReceivedStatus(buf.clone());
                            publishProgress(new ProgressMessage(ProgressType.TYPE_MESSAGE, "Received status.."));
                        }
                        // The next line is written from the start of the buffer.
                        bytesRead = 0;
                    }
                    if (bytesRead == buf.length) {
                        // line too long for the buffer, drop it
                        bytesRead = 0;
                    }
                    // Reads exactly one byte at the current end, which keeps CR LF in the last two
                    // filled slots when a line ends.
                    numBytes = input.read(buf, bytesRead, 1);
                }

                // Reached after end of stream, cancellation or the firmware break; closing here
                // releases the socket on those paths.
                if (mSocket.isConnected()) {
                    mSocket.close();
                }

            } catch (IOException e) {
                // An error is reported only if the task was not cancelled and no error is already
                // set; a failure while a status request is overdue is reported as a timeout.
                if (!isCancelled() && error == null) {
                    if (isStatusTimeout()) {
                        error = "Timeout reading status";
                    } else {
                        error = "Read error: " + e.getMessage();
                    }
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // Null means nothing to show. For a cancelled task, AsyncTask calls onCancelled
            // instead of onPostExecute, so no result is shown.
            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);

            // getActivity returns null once the fragment is detached, so the title is written only
            // while the fragment is attached.
            if (error != null && getActivity() != null) {
                TextView title = (TextView)getActivity().findViewById(R.id.titleView);
                title.setText(error);
            }
        }

        private void onReceivedStatus(final byte []status) {
            synchronized (mStatusRequestLock) {
                // Any line in the status state counts as a reply, even one that later fails the
                // checksum, and clears the pending request so the poll stops reporting a timeout.
                mStatusRequestTime = Long.MAX_VALUE;
            }

            // Moves the update to the main thread, because this runs from doInBackground.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    updateUiStatus(status);
                }
            });
        }

        private void startStatusRequest() {
            synchronized (mStatusRequestLock) {
                mStatusRequestTime = System.currentTimeMillis();
            }
        }

        /**
         * Called from both threads: by the UI poll and by the worker's catch block.
         */
        boolean isStatusTimeout() {
            synchronized (mStatusRequestLock) {
                long currentTime = System.currentTimeMillis();
                // For example, with a request sent at 5000 ms, a poll at 6200 gives 1200 > 1000
                // and returns true, while a poll at 5900 returns false.
                return mStatusRequestTime != Long.MAX_VALUE &&
                        currentTime - mStatusRequestTime > StatusTimeout;
            }
        }

        void resetStatusTimeout() {
            synchronized (mStatusRequestLock) {
                mStatusRequestTime = Long.MAX_VALUE;
            }
        }

        /**
         * Runs on the caller's thread, the UI thread for the control listeners, and writes to the
         * socket synchronously.
         */
        void sendCommand(int command, int value) {
            // Drops commands before the socket connects and while updateUiStatus is applying a
            // status.
            if (mSocket == null || mUpdatingUi) {
                return;
            }

            // The checksum is the byte sum of the command and the offset value: command 147 with
            // value -10 gives a value byte of 118 and a checksum of 147 - 10 + 128 = 265,
            // truncated to 9.
            byte checksum = (byte)(command + value + 128);
            // The value is offset by 128 like the status bytes, so -10 goes out as 118 and 0 as
            // 128.
            byte []commandBytes = new byte[] {(byte) command, (byte)(value + 128), checksum, '\n'};

            try {
                OutputStream output = mSocket.getOutputStream();
                output.write(commandBytes);
                output.flush();
            } catch (IOException e) {
                // The failure is reported as a title message rather than thrown, and the frame is
                // not retried.
                publishProgress(new ProgressMessage(ProgressType.TYPE_MESSAGE, "Error sending command: " + e.getMessage()));
            }

        }

        /**
         * Called from onStop; closing the socket unblocks the worker's pending read.
         */
        void close() {
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {

                }
            }
        }

        @Override
        protected void onProgressUpdate(ProgressMessage... values) {
            super.onProgressUpdate(values);

            // Only the first message is used; every publishProgress call in this class passes
            // exactly one.
            if (values[0].mType == ProgressType.TYPE_UPDATE_FIRMWARE) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes opens BluetoothActivity; Cancel only closes the dialog.
                                Intent intent = new Intent(BluetoothRemoteActivityFragment.this.getContext(), BluetoothActivity.class);
                                startActivity(intent);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothRemoteActivityFragment.this.getContext());
                builder.setMessage("Remote control needs a firmware update").setPositiveButton("Ok", dialogClickListener)
                        .setNegativeButton("Cancel", dialogClickListener).show();
            } else {
                TextView title = (TextView)getActivity().findViewById(R.id.titleView);
                title.setText(values[0].mMessage);
            }
        }

    }

    /**
     * Pairs a progress kind with its text for onProgressUpdate.
     */
    private static class ProgressMessage {
        ProgressType mType;
        String mMessage;

        public ProgressMessage(ProgressType type, String message) {
            mType = type;
            mMessage = message;
        }
    }
    private enum ProgressType {
        TYPE_MESSAGE,
        TYPE_UPDATE_FIRMWARE;
    }

    /**
     * Handshake stages that doInBackground moves through in order.
     */
    private enum TransactionState {
        TRANSACTION_STATE_WHO,
        TRANSACTION_STATE_VERSION,
        TRANSACTION_STATE_STATUS,
        TRANSACTION_STATE_DONE;
    }
}
