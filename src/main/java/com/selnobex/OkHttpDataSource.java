/*
 * open builds the HTTP request, keeps the response and its byte stream, and reads the ICY metadata
 * interval. read then passes on audio bytes, counting down to the next metadata block, and
 * consumes that block before continuing. open must come before read. close releases the response
 * and can run after a failed open.
 */
package com.selnobex;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads a stream over HTTP for ExoPlayer. Asks for ICY (SHOUTcast) metadata and, when the
 * server sends it, strips the metadata blocks from the audio and hands their key='value'; pairs
 * to the callback on the main thread.
 */
public class OkHttpDataSource implements DataSource {
    public interface PlayerCallback {
        void playerMetadata(String key, String value);
    }

    private static final Pattern METADATA_PAIR = Pattern.compile("(\\w+)='(.*?)';");
    /**
     * A single client is created on first use and shared by every instance that is given no
     * client.
     */
    private static OkHttpClient sDefaultClient;

    private final String mUserAgent;
    private final OkHttpClient mClient;
    private final PlayerCallback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Response mResponse;
    private InputStream mStream;
    /**
     * 0 means the server sent no "icy-metaint" header, so no metadata is interleaved with the
     * audio.
     */
    private int mMetaInterval;
    /**
     * Audio bytes left before the next metadata block.
     */
    private int mBytesUntilMetadata;

    public OkHttpDataSource(String userAgent, OkHttpClient client, PlayerCallback callback) {
        mUserAgent = userAgent;
        if (client == null) {
            if (sDefaultClient == null) {
                sDefaultClient = new OkHttpClient();
            }
            client = sDefaultClient;
        }
        mClient = client;
        mCallback = callback;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(dataSpec.uri.toString())
                .header("User-Agent", mUserAgent)
                .header("Icy-MetaData", "1");
        // Position 100 with length 50 gives "bytes=100-149", and position 100 with length -1 gives
        // "bytes=100-".
        if (dataSpec.position != 0 || dataSpec.length != -1) { // -1: to the end
            builder.header("Range", "bytes=" + dataSpec.position + "-"
                    + (dataSpec.length != -1 ? Long.toString(dataSpec.position + dataSpec.length - 1) : ""));
        }
        Request request = builder.build();

        mResponse = mClient.newCall(request).execute();
        // The status code is read before close, because close clears mResponse; closing releases
        // the failed response before the throw.
        if (!mResponse.isSuccessful()) {
            int code = mResponse.code();
            close();
            throw new IOException("HTTP " + code + " for " + dataSpec.uri);
        }

        String metaInt = mResponse.header("icy-metaint");
        // A header that is not a number makes parseInt throw NumberFormatException out of open.
        mMetaInterval = (metaInt != null) ? Integer.parseInt(metaInt.trim()) : 0;
        mBytesUntilMetadata = mMetaInterval;
        long length = mResponse.body().contentLength();
        // A plain 200 means the Range header was ignored. For example, position 1000 and a content
        // length of 5000 skip 1000 bytes and report 4000.
        if (mResponse.code() != 206 && dataSpec.position > 0) {
            // the server sent the whole stream: skip to the position
            mResponse.body().source().skip(dataSpec.position);
            length = (length != -1) ? length - dataSpec.position : -1;
        }
        mStream = mResponse.body().byteStream();

        // When metadata is interleaved, the body length also counts metadata bytes, so -1
        // (unknown) is returned.
        return (mMetaInterval > 0) ? -1 : (dataSpec.length != -1 ? dataSpec.length : length);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // At a block boundary the metadata is consumed first; end of stream inside it ends the
        // read with -1.
        if (mMetaInterval > 0 && mBytesUntilMetadata == 0) {
            if (!readMetadata()) {
                return -1;
            }
            mBytesUntilMetadata = mMetaInterval;
        }

        // Clamping keeps a read from running into a metadata block. With 100 bytes left and
        // readLength 4096, at most 100 bytes are read.
        int length = (mMetaInterval > 0) ? Math.min(readLength, mBytesUntilMetadata) : readLength;
        int read = mStream.read(buffer, offset, length);
        if (read > 0 && mMetaInterval > 0) {
            mBytesUntilMetadata -= read;
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        // Repeated calls do nothing once the response is cleared.
        if (mResponse != null) {
            mResponse.close();
            mResponse = null;
            mStream = null;
        }
    }

    // A metadata block: one length byte (times 16), then text such as StreamTitle='...';
    private boolean readMetadata() throws IOException {
        // A length byte of 0 gives an empty block with no pairs; the largest block is 255 × 16 =
        // 4080 bytes.
        int length = mStream.read();
        if (length < 0) {
            return false;
        }

        byte[] block = new byte[length * 16];
        int filled = 0;
        // A single read may return fewer bytes, so reading loops until the block is full.
        while (filled < block.length) {
            int read = mStream.read(block, filled, block.length - filled);
            if (read < 0) {
                return false;
            }
            filled += read;
        }

        // The non-greedy match ends each value at the first "';": StreamTitle='A - B'; gives key
        // StreamTitle and value "A - B".
        Matcher matcher = METADATA_PAIR.matcher(new String(block, Charset.forName("UTF-8")));
        while (matcher.find()) {
            final String key = matcher.group(1);
            final String value = matcher.group(2);
            // The callback is posted to the main looper, so it runs on the main thread and not on
            // the reading thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.playerMetadata(key, value);
                }
            });
        }
        return true;
    }
}
