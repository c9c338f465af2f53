/*
 * Checks whether a Bluetooth device named Enclave has newer firmware than the server offers, and
 * installs it. requestFirmwareUpdateAvailability reads the offered version and URL from the
 * server. It then runs FirmwareUpdateCheckTask to read the device's version over an RFCOMM socket,
 * and broadcasts the result under ACTION_UPDATE_AVAILABLE. performFirmwareUpdate runs
 * DownloadTask, which saves the image to the app's files directory; on success that task starts
 * FirmwareUpdateTask, which streams the same file to the device. The two socket tasks share a
 * read-timeout base class, and a 1-second Handler watchdog on the posting thread closes the socket
 * once 15 seconds pass without input.
 */
package com.selnobex;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothFirmwareUpdateController {
    /**
     * Local broadcast action sent when a check ends, whether or not it reached the device, and
     * after a successful update; the "has_update" extra is always set.
     */
    static final String ACTION_UPDATE_AVAILABLE = "updateAvailable";
    public static final String TAG = BluetoothFirmwareUpdateController.class.getSimpleName();
    private Context mContext;
    private BluetoothDevice mDevice;
    /**
     * Set only by the check task's result and cleared after a successful update; hasFirmwareUpdate
     * returns it.
     */
    private boolean mFirmwareUpdateAvailable = false;
    /**
     * Version offered by the server; 0 when the JSON has no "version", which ends the check
     * without contacting the device.
     */
    private int mAvailableVersion = 0;
    /**
     * Version the device reported as "V<n>"; it stays 0 if the device never answered, which makes
     * hasFirmwareUpdate false.
     */
    private int mCurrentVersion = 0;
    private String mAvailableVersionUrl;

    /**
     * Steps of the serial exchange. The check task only passes through WHO, VERSION and DONE; the
     * update task also uses HEADER and DATA.
     */
    private enum FirmwareTransactionState {
        TRANSACTION_STATE_WHO,
        TRANSACTION_STATE_VERSION,
        TRANSACTION_STATE_HEADER,
        TRANSACTION_STATE_DATA,
        TRANSACTION_STATE_DONE,
    }

    /**
     * Null unless the constructor's Context implements the interface; every call to it is guarded,
     * while the broadcasts are sent regardless.
     */
    OnFirmwareUpdateStatusListener mListener;

    public interface OnFirmwareUpdateStatusListener {
        void onFirmwareUpdateFailed(String message);

        void onFirmwareUpdateAborted();

        void onFirmwareUpdateSucceeded();
    }

    BluetoothFirmwareUpdateController(Context context, BluetoothDevice device) {
        mContext = context;
        mDevice = device;

        if (context instanceof OnFirmwareUpdateStatusListener)
            mListener = (OnFirmwareUpdateStatusListener) context;
    }

    /**
     * Reflects only the last completed check or update, not a live query.
     */
    boolean hasFirmwareUpdate() {
        return mFirmwareUpdateAvailable;
    }

    /**
     * The ProgressDialog is shown here and handed on to the check task, which dismisses it;
     * endAvailabilityCheck dismisses it when the device is never asked.
     */
    public void requestFirmwareUpdateAvailability(final ProgressDialog progress) {
        // The server base URL comes from AppController; the response must contain a
        // "current_firmware" object, or getJSONObject throws and the JSONException path reports
        // the message.
        String url = String.format(
                "%s/systems/enclave.json",
                AppController.getInstance().getServerUrl()
        );

        ObjectRequest request = new ObjectRequest(
                Request.Method.GET,
                url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject currentFirmware =
                                    response.getJSONObject("current_firmware");

                            if (currentFirmware != null) {
                                // Missing keys fall back to 0 and the empty string rather than
                                // throwing.
                                mAvailableVersion = currentFirmware.has("version") ? currentFirmware.getInt("version") : 0;
                                mAvailableVersionUrl = currentFirmware.has("url") ? currentFirmware.getString("url") : "";

                                // Update is available, so let's get current version
                                // on Enclave
                                if (mAvailableVersion > 0) {
                                    // The task reads mDevice and writes mCurrentVersion; its
                                    // onPostExecute compares that with mAvailableVersion set just
                                    // above.
                                    final FirmwareUpdateCheckTask checkVersionTask =
                                            new FirmwareUpdateCheckTask(progress);
                                    checkVersionTask.execute(mDevice);
                                    // The Handler is bound to the thread running this callback;
                                    // the watchdog polls once per second.
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Recomputes the timeout flag from the time since the
                                            // task's last resetReadTimeout.
                                            checkVersionTask.updateReadTimeout();
                                            boolean isTimeout = checkVersionTask.isReadTimeout();
                                            if (isTimeout) {
                                                // Cancelling interrupts the task, and closing the
                                                // socket makes a blocked read throw IOException, so
                                                // doInBackground can return. onCancelled then
                                                // forwards to onPostExecute, so the broadcast is
                                                // still sent.
                                                checkVersionTask.cancel(true);
                                                checkVersionTask.close();
                                            }

                                            // The poll stops after a timeout or once onPostExecute
                                            // has set the finished flag; otherwise it re-posts
                                            // itself.
                                            if (isTimeout || checkVersionTask.isFinished())
                                                return;

                                            handler.postDelayed(this, 1000);
                                        }
                                    }, 1000);
                                } else {
                                    // A server version of 0 means no update; the broadcast carries
                                    // has_update false with no failure.
                                    endAvailabilityCheck(progress, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            endAvailabilityCheck(progress, e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors end the check the same way, with the error text
                        // as the failure extra.
                        endAvailabilityCheck(progress, "Server error: " + error);
                    }
                }
        );

        // Shown before the request is queued, so the response callback can always dismiss it.
        progress.show();
        progress.setIndeterminate(false);
        progress.setProgress(0);
        progress.setMessage("Requesting available version..");
        AppController.getInstance().addToRequestQueue(request);
    }

    // The check ended before asking Enclave: no update, with the failure if there was one
    private void endAvailabilityCheck(ProgressDialog progress, String failure) {
        progress.dismiss();

        Intent intent = new Intent(ACTION_UPDATE_AVAILABLE);
        intent.putExtra("has_update", false);
        if (failure != null)
            intent.putExtra("failure", failure);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Only starts the download; the Bluetooth transfer begins from DownloadTask.onPostExecute once
     * the file is fully saved.
     */
    public void performFirmwareUpdate(String url, ProgressDialog progress) {
        final DownloadTask downloadTask = new DownloadTask(progress);
        downloadTask.execute(url);
    }

    /**
     * Base for socket tasks whose reads may block forever. The task thread records each read with
     * resetReadTimeout, and a watchdog on another thread calls updateReadTimeout and then
     * isReadTimeout, and closes the socket if time ran out.
     */
    private abstract class TimeoutableReadTask<Param, Progress, Result> extends AsyncTask<Param, Progress, Result> {
        /**
         * Set inside doInBackground, so close() is only meaningful after the task has created its
         * socket.
         */
        BluetoothSocket mSocket;
        ProgressDialog mProgress;
        /**
         * Long.MAX_VALUE makes currentTime minus this negative, so no timeout can be detected
         * before the first resetReadTimeout.
         */
        private long mLastReadTime = Long.MAX_VALUE;
        private boolean mFinished = false;
        private boolean mTimeout = false;
        /**
         * Guards the timing and finished fields, which the task thread and the watchdog thread
         * both touch.
         */
        private final Object stateLock = new Object();

        TimeoutableReadTask(ProgressDialog progress) {
            mProgress = progress;
        }

        /**
         * Milliseconds of silence allowed between reads.
         */
        private final static int Timeout = 15000; // 15 seconds timeout

        void resetReadTimeout() {
            synchronized(stateLock) {
                mLastReadTime = System.currentTimeMillis();
                mTimeout = false;
            }
        }

        /**
         * Example: a last read at 100000 ms and a poll at 116000 ms give 16000, which is at least
         * 15000, so the flag becomes true; at 110000 ms it is reset to false.
         */
        void updateReadTimeout() {
            synchronized(stateLock) {
                long currentTime = System.currentTimeMillis();
                long timeSinceLastRead = currentTime - mLastReadTime;
                mTimeout = (timeSinceLastRead >= Timeout);
            }
        }

        synchronized boolean isReadTimeout() {
            synchronized(stateLock) {
                return mTimeout;
            }
        }

        protected synchronized boolean isFinished() {
            synchronized(stateLock) {
                return mFinished;
            }
        }

        /**
         * Closing from the watchdog thread is what unblocks a Scanner read inside doInBackground.
         */
        protected void close() {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * The finished flag must be set before the watchdog's next poll, or that poll would
         * re-post itself indefinitely.
         */
        @Override
        protected void onPostExecute(Result result) {
            synchronized(stateLock) {
                mFinished = true;
            }

            super.onPostExecute(result);
        }

        /**
         * Pushing the last-read time back to MAX_VALUE keeps any later updateReadTimeout from
         * reporting a timeout.
         */
        @Override
        protected void onCancelled() {
            synchronized(stateLock) {
                mLastReadTime = Long.MAX_VALUE;
            }

            super.onCancelled();
        }
    }

    /**
     * Reads the device's version without installing anything; it returns an error string, or null
     * on success.
     */
    private class FirmwareUpdateCheckTask extends TimeoutableReadTask<BluetoothDevice, Pair<Integer, String>, String> {

        public FirmwareUpdateCheckTask(ProgressDialog progress) {
            super(progress);
        }

        @Override
        protected String doInBackground(BluetoothDevice... params) {
            String error = null;

            FirmwareTransactionState state = FirmwareTransactionState.TRANSACTION_STATE_WHO;
            try {
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                mSocket = mDevice.createRfcommSocketToServiceRecord(uuid);

                InputStream inputStream = mSocket.getInputStream();
                OutputStream outputStream = mSocket.getOutputStream();

                publishProgress(Pair.create(25, "Connecting to Enclave.."));
                // Started before connect(), so a connection attempt that hangs also counts toward
                // the 15-second limit.
                resetReadTimeout();

                mSocket.connect();

                publishProgress(Pair.create(50, "Connected to Enclave, waiting.."));

                PrintWriter writer = new PrintWriter(outputStream, true);
                // Scanner splits input on whitespace, so each token is one device message such as
                // "W" or "V12".
                Scanner scanner = new Scanner(inputStream);

                String read;
                resetReadTimeout();
                while (scanner.hasNext()) {
                    read = scanner.next();
                    Log.i(TAG, "SPP read: " + read);
                    // The device first sends "W"; the reply "EFWU\r" moves the exchange to waiting
                    // for the version.
                    if (state == FirmwareTransactionState.TRANSACTION_STATE_WHO && read.equals("W")) {
                        writer.println("EFWU\r");
                        writer.flush();
                        state = FirmwareTransactionState.TRANSACTION_STATE_VERSION;
                        publishProgress(Pair.create(75, "Waiting for version.."));
                        resetReadTimeout();
                        continue;
                    } else if (state == FirmwareTransactionState.TRANSACTION_STATE_VERSION && read.startsWith("V")) {
                        state = FirmwareTransactionState.TRANSACTION_STATE_DONE;
                        mCurrentVersion = Integer.parseInt(read.substring(1));
                        writer.println("X\r");
                        writer.flush();
                        publishProgress(Pair.create(100, "Received version: " + mCurrentVersion));
                        break;
                    } else {
                        state = FirmwareTransactionState.TRANSACTION_STATE_DONE;
                        error = "Unexpected input from Enclave: " + read;
                        Log.e(TAG, "SPP " + "Unexpected input: " + read);
                        break;
                    }
                }

                // Closed here on the normal path; the catch block closes it when a read fails.
                if (mSocket.isConnected())
                    mSocket.close();
            } catch (IOException e) {
                // An IOException after DONE or after a timeout comes from the socket being closed,
                // so it is not reported as its own error.
                if (state != FirmwareTransactionState.TRANSACTION_STATE_DONE && !isReadTimeout()) {
                    publishProgress(Pair.create(100, "Error: \"" + e.getMessage() + "\""));
                    error = e.getMessage();
                }
                if (mSocket != null)
                    close();
            }

            // A timeout overrides any other error text.
            if (isReadTimeout())
                return "Timeout error, received no response";

            return error;
        }

        @Override
        protected void onProgressUpdate(Pair<Integer, String>... progress) {
            mProgress.setIndeterminate(false);
            mProgress.setMax(100);
            // Only the first Pair is used; each publishProgress passes one.
            mProgress.setProgress(progress[0].first);
            if (progress[0].second.length() > 0)
                mProgress.setMessage(progress[0].second);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be dismissed by the user while the socket exchange is running.
            mProgress.setCancelable(false);
            mProgress.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            mProgress.dismiss();

            // Example: a server version of 7 and a device version of 5 give true; a device version
            // of 0 gives false, whatever the server offers.
            mFirmwareUpdateAvailable =
                    mCurrentVersion > 0 &&
                    mAvailableVersion > mCurrentVersion;

            Intent intent = new Intent(ACTION_UPDATE_AVAILABLE);
            intent.putExtra("has_update", mFirmwareUpdateAvailable);
            intent.putExtra("current_version", mCurrentVersion);

            if (mFirmwareUpdateAvailable) {
                intent.putExtra("url", mAvailableVersionUrl);
                intent.putExtra("version", mAvailableVersion);
            }

            // The URL and version extras are added only when an update exists; failure is added
            // independently, so a broadcast can carry both has_update false and a failure.
            if (s != null && s.length() > 0)
                intent.putExtra("failure", s);

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        // A timed out check is cancelled: report it as finished all the same
        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);

            onPostExecute(s);
        }
    }

    /**
     * Streams the downloaded image to the device after the same W and V handshake. Unexpected
     * tokens are logged and skipped, and the device's "X<code>" ends the transfer.
     */
    private class FirmwareUpdateTask extends TimeoutableReadTask<BluetoothDevice, Pair<Integer, String>, String> {
        private PowerManager.WakeLock mWakeLock;

        public FirmwareUpdateTask(ProgressDialog progress) {
            super(progress);
        }

        @Override
        protected String doInBackground(BluetoothDevice... params) {
            // Starts empty rather than null so messages can be tested by length; doInBackground
            // turns it into null on return.
            String error = "";
            PrintWriter writer;
            Scanner scanner;
            FileInputStream fileStream = null;

            FirmwareTransactionState state = FirmwareTransactionState.TRANSACTION_STATE_WHO;
            try {
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                // Uses the insecure RFCOMM variant, unlike the check task, with the same service
                // UUID.
                mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(uuid);

                InputStream inputStream = mSocket.getInputStream();
                OutputStream outputStream = mSocket.getOutputStream();

                // This file name is shared with DownloadTask, which writes it before this task
                // runs.
                File firmwareFile = new File(mContext.getFilesDir(), "enclave_firmwareupdate");
                fileStream = new FileInputStream(firmwareFile);

                publishProgress(Pair.create(0, "Connecting to Enclave.."));

                mSocket.connect();

                publishProgress(Pair.create(0, "Connected to Enclave, waiting.."));

                writer = new PrintWriter(outputStream, true);

                // Bytes already sent, counting one newline per line; progress is this times 100
                // over the file length.
                long progressFileSize = 0;
                long fileSize = firmwareFile.length();
                String prevLine = "";
                String sectionData = "";

                scanner = new Scanner(inputStream);
                Scanner firmwareScanner = new Scanner(fileStream);

                resetReadTimeout();
                while (scanner.hasNext()) {
                    String read = scanner.next();

                    // Read sequence:
                    // 1. bootloader menu
                    // 2. Request version
                    // 3. Receive version
                    // 4. Send 'Y'
                    // 5. Send header
                    // 6. Get 'Next' signal
                    // 7. Send 'section'-lines
                    // 8. Goto 6
                    if (state == FirmwareTransactionState.TRANSACTION_STATE_WHO && read.equals("W")) {
                        writer.println("EFWU\r");
                        writer.flush();
                        state = FirmwareTransactionState.TRANSACTION_STATE_VERSION;
                        publishProgress(Pair.create(0, "Waiting for version.."));
                    } else if (state == FirmwareTransactionState.TRANSACTION_STATE_VERSION && read.startsWith("V")) {
                        // Answering "Y" to the version asks the device to accept a new image.
                        writer.println("Y\r");
                        writer.flush();
                        state = FirmwareTransactionState.TRANSACTION_STATE_HEADER;
                        publishProgress(Pair.create(0, "Waiting for Begin signal"));
                    } else if (state == FirmwareTransactionState.TRANSACTION_STATE_HEADER && read.equals("B")) {
                        // On "B" the file's first line goes out as the header.
                        String header = firmwareScanner.nextLine();
                        writer.println(header);
                        writer.flush();
                        // The +1 counts the newline that nextLine strips.
                        progressFileSize += header.length() + 1;
                        state = FirmwareTransactionState.TRANSACTION_STATE_DATA;
                        publishProgress(Pair.create(0, "Sent firmware header"));
                    } else if (state == FirmwareTransactionState.TRANSACTION_STATE_DATA && read.equals("N")) {
                        // Each "N" from the device asks for the next section of at most 16 lines.
                        int line_count = 16;
                        sectionData = "";
                        while (true) {
                            String line = firmwareScanner.nextLine();
                            // Checking hasNextLine after reading shows that this line was the
                            // file's last. It is sent, the state becomes DONE, and it is not added
                            // to progressFileSize.
                            if (!firmwareScanner.hasNextLine()) {
                                // Last line of the file: send it and finish the transfer
                                writer.println(line);
                                writer.flush();
                                sectionData += line + "\n";
                                prevLine = line;
                                state = FirmwareTransactionState.TRANSACTION_STATE_DONE;
                                break;
                            } else {
                                writer.println(line);
                                writer.flush();
                                sectionData += line + "\n"; // kept for a resend on 'R'
                                progressFileSize += line.length() + 1;

                                if (--line_count <= 0) {
                                    break;
                                }
                            }
                        }
                        Log.d(TAG, "Progress: " + (progressFileSize * 100) / fileSize);
                        // Example: a 2000-byte file with a 40-character header (41) and 16 lines
                        // of 44 characters (720) gives 761 * 100 / 2000 = 38 percent.
                        publishProgress(Pair.create((int) ((progressFileSize * 100) / fileSize), "Sending data"));
                    } else if (read.equals("R")) {
                        // Resend previous data lines
                        publishProgress(Pair.create(
                                (int) ((progressFileSize * 100) / fileSize),
                                "Re-sending data"
                        ));
                        // "R" is handled in any state and resends the whole last section.
                        // sectionData is overwritten at each "N", so only the latest section can
                        // be resent.
                        if (sectionData.length() > 0) {
                            Scanner sectionScanner = new Scanner(sectionData);
                            while(sectionScanner.hasNextLine()) {
                                String line = sectionScanner.nextLine();
                                writer.println(line);
                                writer.flush();
                            }
                        } else if (prevLine.length() > 0) {
                            writer.println(prevLine);
                            writer.flush();
                        }
                    } else if (read.startsWith("X")) {
                        // Example: "X0" and "X1" count as success, while "X2" gives an exit-code
                        // error; the loop ends in every case.
                        int exit_code = Integer.parseInt(read.substring(1));
                        if (exit_code > 1) {
                            error = "Firmware update terminated with exit code: " + exit_code;
                        }
                        break;
                    } else {
                        // Unlike the check task, an unknown token does not stop the transfer.
                        Log.e(TAG, "SPP " + "Unexpected input: " + read);
                    }

                    // Every token restarts the 15-second window, so a long transfer only times out
                    // if the device goes quiet.
                    resetReadTimeout();
                }

                if (mSocket.isConnected())
                    mSocket.close();
            } catch (IOException e) {
                if (state != FirmwareTransactionState.TRANSACTION_STATE_DONE && !isReadTimeout()) {
                    publishProgress(Pair.create(100, "Error: \"" + e.getMessage() + "\""));
                    error = e.getMessage();
                }
                if (mSocket != null)
                    close();
            } finally {
                if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // A timeout overrides an exit-code error too.
            if (isReadTimeout())
                return "Timeout error, received no response";

            return error.length() == 0 ? null : error;
        }

        @Override
        protected void onProgressUpdate(Pair<Integer, String>... progress) {
            super.onProgressUpdate(progress);

            mProgress.setIndeterminate(false);
            mProgress.setMax(100);
            mProgress.setProgress(progress[0].first);
            if (progress[0].second.length() > 0)
                mProgress.setMessage(progress[0].second);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A partial wake lock keeps the CPU running during the transfer, even with the screen
            // off; onPostExecute releases it.
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();

            // The dialog is already showing from DownloadTask, so it is not shown again here.
            mProgress.setCancelable(false);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            mWakeLock.release();

            // A null result means success; only then is the update flag cleared and has_update
            // false broadcast.
            if (s != null) {
                if (mListener != null)
                    mListener.onFirmwareUpdateFailed(s);
            } else {
                if (mListener != null)
                    mListener.onFirmwareUpdateSucceeded();

                mFirmwareUpdateAvailable = false;
                Intent intent = new Intent(ACTION_UPDATE_AVAILABLE);
                intent.putExtra("has_update", false);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }

            mProgress.dismiss();
        }
    }

    /**
     * Downloads the firmware URL into the file that FirmwareUpdateTask reads; returns an error
     * string, or null when the whole body was written.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private PowerManager.WakeLock mWakeLock;
        private ProgressDialog mProgress;

        public DownloadTask(ProgressDialog progress) {
            mProgress = progress;
        }

        @Override
        protected String doInBackground(String... url) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            HttpURLConnection connection = null;

            try {
                // Only the first URL argument is used.
                URL fileUrl = new URL(url[0]);
                connection = (HttpURLConnection) fileUrl.openConnection();
                connection.connect();

                // Check response
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 stops the download before the file is opened.
                    return "Server responded an unexpected " + connection.getResponseCode()
                            + ", " + connection.getResponseMessage();
                }

                // Get content length
                int contentLength = connection.getContentLength();

                // Assign input file input stream
                inputStream = connection.getInputStream();
                // Opening the stream truncates any earlier download at that path.
                outputStream = new FileOutputStream(new File(mContext.getFilesDir(), "enclave_firmwareupdate"));

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Example: 50000 of 200000 bytes gives 25 percent. When the server sends no length
                // (-1) or zero, no progress is published.
                while ((count = inputStream.read(data)) != -1) {
                    if (isCancelled()) {
                        inputStream.close();
                        return "Download cancelled";
                    }
                    total += count;

                    Log.d(TAG, "Download: " + total + ", " + count);

                    // Publish progress
                    if (contentLength > 0)
                        publishProgress((int) ((total * 100) / contentLength));

                    outputStream.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception, including a malformed URL, becomes the returned message.
                return e.toString();
            } finally {
                // The streams and connection are closed on every exit path, including the early
                // returns.
                try {
                    if (outputStream != null)
                        outputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException ignored) { }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();

            // The same dialog passes to FirmwareUpdateTask when the download succeeds.
            mProgress.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            mProgress.setIndeterminate(false);
            mProgress.setMax(100);
            mProgress.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            mWakeLock.release();

            if (s != null) {
                if (mListener != null)
                    mListener.onFirmwareUpdateFailed("Download error: " + s);
                // The dialog is dismissed here only on failure; on success FirmwareUpdateTask
                // dismisses it.
                mProgress.dismiss();
            } else {
                // Started from onPostExecute so the transfer only begins after the file has been
                // fully written and closed.
                final FirmwareUpdateTask updateTask = new FirmwareUpdateTask(mProgress);
                updateTask.execute(mDevice);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        updateTask.updateReadTimeout();
                        boolean isTimeout = updateTask.isReadTimeout();
                        if (isTimeout) {
                            // Closing without cancelling makes the blocked read throw.
                            // doInBackground then returns the timeout message, and onPostExecute
                            // reports it to the listener and releases the wake lock.
                            updateTask.close();
                        }

                        if (isTimeout || updateTask.isFinished())
                            return;

                        handler.postDelayed(this, 1000);
                    }
                }, 1000);
            }
        }
    }

}
