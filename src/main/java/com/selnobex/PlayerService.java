/*
 * Plays a queue of JSON track objects in the background. For each track it picks one backend
 * behind the private PlayerImp interface: the platform MediaPlayer, ExoPlayer, the Spotify SDK, or
 * remote playback on a selected media route. An ACTION_QUEUE start command replaces the queue, and
 * resolveAndStartQueue then does one of three things: asks the app server to resolve the item,
 * downloads a pls/m3u playlist, or passes the item to startQueue/startTrack, which create or swap
 * mImp. Backends report back through onPlayerImpCompletion and onPlayerImpError, which advance
 * mQueuePosition or arm a playlist retry. Every change goes out as a local "currentItem"
 * broadcast, a foreground notification and MediaSessionCompat state, while bound clients call the
 * public getters and controls through PlayerBinder.
 */
package com.selnobex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaItemMetadata;
import android.support.v7.media.MediaItemStatus;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaSessionStatus;
import android.support.v7.media.RemotePlaybackClient;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer.extractor.ts.AdtsExtractor;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerNotificationCallback;
import com.spotify.sdk.android.player.PlayerState;
import com.spotify.sdk.android.player.PlayerStateCallback;
import com.spotify.sdk.android.player.Spotify;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {
    public final static String TAG = "PlayerService";
    /**
     * Allows one playlist-resolution retry per track. onPlayerImpError consumes it and sets
     * mResolvePlaylist, and it is re-armed whenever the queue is replaced or the position moves by
     * completion or skipPrevious.
     */
    private boolean mRetryOnError = false;
    /**
     * When set, the next onPlayerImpCompletion re-fetches the current item's url as a pls/m3u
     * playlist instead of advancing the queue; it is cleared as soon as that retry begins.
     */
    private boolean mResolvePlaylist = false;
    /**
     * Written by the playlist request's parseNetworkResponse from the response content type before
     * onResponse runs. The body parser reads it to choose between pls File entries and bare m3u
     * URLs.
     */
    public boolean mPlaylistIsPls = false;
    private final IBinder mBinder = new PlayerBinder();
    /**
     * Track objects in play order. Each needs a "url" and may carry title, artist, artwork, icon,
     * membership_id, credentials, uid and direct. redirect_url and remoteId are added while
     * resolving or casting, and resolvers replace whole entries with merged objects.
     */
    List<JSONObject> mQueue = new ArrayList<>();
    private MediaRouter mMediaRouter;
    private MediaRouter.Callback mMediaRouterCallback;
    private MediaSessionCompat mMediaSession;
    /**
     * Route that was selected before the latest onRouteSelected call. Keeping it lets the callback
     * notice a switch away from a remote-playback route and restart the queue locally.
     */
    private MediaRouter.RouteInfo mRoute;
    /**
     * Index of the current item in mQueue. After the last track completes it is left one past the
     * end, and getCurrentItem then returns null.
     */
    int mQueuePosition = 0;
    /**
     * Index expected for the next track a backend reports as started. updateQueuePosition tries it
     * first, and skipNext and skipPrevious set it before moving.
     */
    int mNextQueuePosition = 0;
    /**
     * Offset in milliseconds for the next backend start. It is set from the old backend's position
     * when the route changes and reset to 0 on queue replacement, completion and skipPrevious.
     */
    private int mStartPosition;
    /**
     * Active playback backend, or null before the first track and after onDestroy. startTrack and
     * startQueue release it and create a new one when the required backend class differs.
     */
    private PlayerImp mImp;
    /**
     * Filled once from the server on the first Spotify start and kept for the life of the service.
     * SpotifyPlayerImp does not create an SDK player until it is known.
     */
    private String mSpotifyClientId;
    /**
     * The notification's action buttons broadcast ACTION_PLAY, ACTION_ADVANCE and ACTION_CLOSE,
     * and RemoteControlReceiver handles them. ACTION_QUEUE instead arrives through onStartCommand
     * with a "json" extra.
     */
    public static final String ACTION_PLAY = "com.selnobex.action.PLAY";
    public static final String ACTION_ADVANCE = "com.selnobex.action.ADVANCE";
    public static final String ACTION_QUEUE = "com.selnobex.action.QUEUE";
    public static final String ACTION_CLOSE = "com.selnobex.action.CLOSE";
    /**
     * One id shared by startForeground and every later notify call, so each update replaces the
     * same ongoing notification.
     */
    public static final int NOTIFICATION_ID = 1;
    BroadcastReceiver mRemoteControlReceiver;
    /**
     * Built lazily by the first sendNotification and reused afterwards. Its first action slot is
     * the play/pause button, which later updates overwrite in place.
     */
    NotificationCompat.Builder mNotificationBuilder;

    /**
     * Common contract for the playback backends. start(String,int) plays one URL from a
     * millisecond offset. Only the Spotify backend accepts start(List); the others return false.
     * next and previous return false when a backend cannot skip by itself, which makes the service
     * move the queue instead. The request methods answer through callbacks, sometimes later and
     * sometimes not at all.
     */
    private interface PlayerImp
    {
        public boolean start(String url, int startPosition);
        public boolean start(List<String> urlList);
        public void release();
        public void reset();
        public void togglePlayState();
        public void seek(int position);
        public boolean next();
        public boolean previous();
        public boolean canPlay();
        public void requestPlayState(PlayStateCallback callback);
        public void requestDuration(DurationCallback callback);
        public void requestPosition(PositionCallback callback);
    }

    /**
     * onBind returns this, so clients in the same process can reach the service object and call
     * its public methods directly.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Reports whether audio is currently playing. The Spotify and remote backends call it later
     * from their own asynchronous status callbacks.
     */
    public interface PlayStateCallback
    {
        public void onCurrentPlayState(boolean playing);
    }

    /**
     * Reports the duration in milliseconds: 0 from MediaPlayer before preparation, -1 from the
     * Spotify backend while no SDK player exists.
     */
    public interface DurationCallback {
        public void onCurrentDuration(int duration);
    }

    /**
     * Reports position and duration in milliseconds together. Before any data is available,
     * backends send 0 or -1 depending on the backend.
     */
    public interface PositionCallback
    {
        public void onCurrentPosition(int positionInMs, int durationInMs);
    }

    /**
     * Passed to MediaSessionCompat in onCreate as the media button receiver component.
     */
    public static class MediaButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onCreate for the three notification actions, each mapped to a service control.
     * ACTION_CLOSE stops the service, which then runs onDestroy and releases the backend.
     */
    public class RemoteControlReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase(ACTION_PLAY))
            {
                togglePlayState();
            }
            else if(intent.getAction().equalsIgnoreCase(ACTION_ADVANCE))
            {
                skipNext();
            }
            else if(intent.getAction().equalsIgnoreCase(ACTION_CLOSE))
            {
                stopSelf();
            }
        }
    }

    /**
     * Plays one URL at a time with the platform MediaPlayer. It prepares asynchronously and starts
     * from the pending offset once onPrepared fires. It cannot skip, so next() resets the player
     * and returns false to let the service advance the queue. Track ends and errors are forwarded
     * to the service.
     */
    private static class MediaPlayerImp
            implements PlayerImp,
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener
    {
        private static final String TAG = "PS.MediaPlayerImp";
        private MediaPlayer mPlayer;
        private PlayerService mService;
        /**
         * True only between onPrepared and the next reset or completion. The request methods
         * report 0 rather than query a player that is not prepared.
         */
        private boolean mPrepared = false;
        private int mStartPosition = 0;

        public MediaPlayerImp(PlayerService service)
        {
            mService = service;

            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);

            // A partial wake lock keeps the CPU running while audio plays with the screen off;
            // MediaPlayer holds it only during playback.
            mPlayer.setWakeMode(mService.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        }

        public void release()
        {
            // The current stream is stopped and reset before the native player is released. After
            // release this instance cannot be used again.
            reset();
            mPlayer.release();
            mPlayer = null;
        }

        @Override
        public void reset() {
            // stop is valid only in certain MediaPlayer states, so it is guarded by isPlaying.
            // reset then returns the player to the idle state, where setDataSource is accepted
            // again.
            if(mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.reset();

            mPrepared = false;
        }

        @Override
        public boolean start(String url, int startPosition)
        {
            try {
                // Cleared before the new data source so that nothing queries duration or position
                // until onPrepared confirms the stream.
                mPrepared = false;
                mStartPosition = startPosition;

                // setDataSource is accepted only in the idle state, which is why startTrack resets
                // a reused instance before calling start.
                mPlayer.setDataSource(url);
                mPlayer.prepareAsync();
            } catch (IOException ex) {
                Log.e(TAG, ex.getMessage());
            } catch (IllegalStateException ex){
                Log.e(TAG, ex.getMessage());
            }

            return true;
        }

        @Override
        public boolean start(List<String> urlList) {
            return false;
        }

        @Override
        public void togglePlayState() {
            // After pausing or starting, the new state is broadcast and written into the
            // notification so the UI and the notification button match the player.
            if(mPlayer.isPlaying()) {
                mPlayer.pause();
            } else {
                mPlayer.start();
            }

            Intent intent = new Intent("currentItem");
            intent.putExtra("isPlaying", mPlayer.isPlaying());
            LocalBroadcastManager.getInstance(mService).sendBroadcast(intent);

            mService.sendNotification(mService.getCurrentItem(), mPlayer.isPlaying());
        }

        @Override
        public void seek(int position) {
            mPlayer.seekTo(position);
        }

        @Override
        public boolean next() {
            // Stops the current stream and returns false, which makes skipNext call
            // onPlayerImpCompletion to start the next queue item.
            reset();
            return false;
        }

        @Override
        public boolean previous() {
            return false;
        }

        @Override
        public boolean canPlay() {
            return mPrepared;
        }

        @Override
        public void requestPlayState(final PlayStateCallback callback) {
            // An unprepared player always counts as not playing.
            callback.onCurrentPlayState(mPrepared && mPlayer.isPlaying());
        }

        @Override
        public void requestDuration( final DurationCallback callback) {
            callback.onCurrentDuration((mPrepared) ? mPlayer.getDuration() : 0);
        }

        @Override
        public void requestPosition(PositionCallback callback) {
            callback.onCurrentPosition(
                    (mPrepared) ? mPlayer.getCurrentPosition() : 0,
                    (mPrepared) ? mPlayer.getDuration() : 0);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Applies the pending start offset, starts playback and broadcasts the full item
            // state, including duration, with loading cleared and the item playable.
            Log.i(TAG, "onPrepared: " + Integer.toString(mp.getDuration()));

            mPrepared = true;

            // A non-zero offset comes from handing playback over after a route change; 0 starts
            // the track from the beginning.
            if(mStartPosition != 0)
            {
                mp.seekTo(mStartPosition);
            }

            mp.start();

            Intent intent = new Intent("currentItem");
            intent.putExtra("duration", mp.getDuration());
            intent.putExtra("position", mp.getCurrentPosition());
            intent.putExtra("canPlay", true);
            intent.putExtra("isPlaying", true);
            intent.putExtra("isLoading", false);
            LocalBroadcastManager.getInstance(mService).sendBroadcast(intent);

            mService.sendNotification(mService.getCurrentItem(), true);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Returns the player to idle before telling the service, so the next start can set a
            // new data source on this same instance.
            if(mp != null) {
                mp.stop();
                mp.reset();

                mPrepared = false;
            }

            mService.onPlayerImpCompletion();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Asks the service for a playlist retry. Returning false makes MediaPlayer also call
            // onCompletion, which then performs the retry or advances the queue.
            mService.onPlayerImpError(true);
            return false;
        }
    }

    /**
     * Plays a list of spotify: URIs through the Spotify SDK player, which keeps its own queue and
     * moves through tracks itself. Creating that player needs the service-wide client id and the
     * membership's token, both fetched asynchronously, so start may finish only after network
     * callbacks. SDK playback events are mapped back to queue positions through
     * updateQueuePosition, and that mapping drives the broadcasts and the notification.
     */
    private static class SpotifyPlayerImp
            implements PlayerImp, ConnectionStateCallback, PlayerNotificationCallback
    {
        private PlayerService mService;
        private Player mPlayer;

        public SpotifyPlayerImp(PlayerService service)
        {
            mService = service;
        }

        public void release()
        {
            mPlayer.shutdown();
            Spotify.destroyPlayer(this);
            mPlayer = null;
        }

        @Override
        public void reset() {
            // Empties the SDK player's queue before startQueue passes it a new URI list.
            mPlayer.clearQueue();
        }

        @Override
        public boolean start(String url, int startPosition)
        {
            // Wraps the single URI in a list so both entry points share the list path.
            List<String> urlList = new ArrayList<>();
            urlList.add(url);
            return start(urlList);
        }

        @Override
        public boolean start(final List<String> urlList)
        {
            try {
                // The membership_id of the current queue item selects both the client id request
                // and the stored credentials used to create the player.
                final int membershipId = mService.getCurrentItem().getInt("membership_id");

                // Three stages, and each re-enters start once its prerequisite exists. First the
                // client id is fetched. Then the player is created, after any pending membership
                // refresh. Once the player exists, the list is played on it.
                if(mService.mSpotifyClientId == null) {
                    String url = String.format("%s/memberships/%d/client_id.json", AppController.getInstance().getServerUrl(), membershipId);

                    ObjectRequest request = new ObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                mService.mSpotifyClientId = response.getString("client_id");
                                // Runs start again now that the client id is cached, which moves
                                // on to player creation.
                                start(urlList);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });

                    AppController.getInstance().addToRequestQueue(request);
                }
                else if(mPlayer == null) {
                    // When refreshMembership returns false, createPlayer runs immediately with the
                    // stored credentials. Otherwise the completion listener runs it once the
                    // refresh finishes.
                    boolean refreshPending = AppController.getInstance().refreshMembership(membershipId, new AppController.RefreshCompleteListener() {
                        @Override
                        public void onRefreshComplete() {
                            createPlayer(membershipId, urlList);
                        }
                    });
                    if(!refreshPending)
                    {
                        createPlayer(membershipId, urlList);
                    }
                }
                else
                {
                    // An existing player is given the new URI list without being recreated.
                    mPlayer.play(urlList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        public void togglePlayState() {
            // Before the player exists there is nothing to toggle. The choice between pause and
            // resume is made inside the asynchronous state callback, from the SDK's own playing
            // flag.
            if(mPlayer == null) return;
            mPlayer.getPlayerState(new PlayerStateCallback() {
                @Override
                public void onPlayerState(PlayerState playerState) {
                    if(playerState.playing)
                    {
                        mPlayer.pause();
                    }
                    else
                    {
                        mPlayer.resume();
                    }
                }
            });
        }

        @Override
        public void seek(int position) {
            mPlayer.seekToPosition(position);
        }

        @Override
        public boolean next() {
            if(mPlayer == null) return false;
            // The SDK advances by itself, and its TRACK_START event moves mQueuePosition through
            // updateQueuePosition. Returning true stops skipNext from also advancing the service
            // queue.
            mPlayer.skipToNext();

            return true;
        }

        @Override
        public boolean previous() {
            if(mPlayer == null) return false;
            // Same as next: the SDK steps back itself and the queue position follows its
            // TRACK_START event.
            mPlayer.skipToPrevious();

            return true;
        }

        @Override
        public boolean canPlay() {
            return true;
        }

        @Override
        public void requestPlayState(final PlayStateCallback callback) {
            if(mPlayer == null) {
                callback.onCurrentPlayState(false);
                return;
            }
            mPlayer.getPlayerState(new PlayerStateCallback() {
                @Override
                public void onPlayerState(PlayerState playerState) {
                    callback.onCurrentPlayState(playerState.playing);
                }
            });
        }

        @Override
        public void requestDuration(final DurationCallback callback) {
            if(mPlayer == null) {
                // -1 signals that no SDK player exists yet, for example while the client id or
                // credentials are still being fetched.
                callback.onCurrentDuration(-1);
                return;
            }
            mPlayer.getPlayerState(new PlayerStateCallback() {
                @Override
                public void onPlayerState(PlayerState playerState) {
                    callback.onCurrentDuration(playerState.durationInMs);
                }
            });
        }

        @Override
        public void requestPosition(final PositionCallback callback) {
            if(mPlayer == null) {
                callback.onCurrentPosition(-1, -1);
                return;
            }
            mPlayer.getPlayerState(new PlayerStateCallback() {
                @Override
                public void onPlayerState(PlayerState playerState) {
                    callback.onCurrentPosition(playerState.positionInMs, playerState.durationInMs);
                }
            });
        }

        /**
         * Discards any previous SDK player, then builds a new one from the membership token and
         * the cached client id. It starts urlList as soon as the SDK reports the player
         * initialized. Without stored credentials, nothing is created or played.
         */
        private void createPlayer(int membershipId, final List<String> urlList)
        {
            if(mPlayer != null) {
                Spotify.destroyPlayer(this);
                mPlayer = null;
            }
            JSONObject credentials = AppController.getInstance().getCredentials(membershipId);
            if(credentials != null)
            {
                try {
                    String token = credentials.getString("token");
                    Config config = new Config(mService, token, mService.mSpotifyClientId);
                    // Player creation is asynchronous, so mPlayer stays null until onInitialized.
                    // State requests made in between get the -1 or false answers above.
                    Spotify.getPlayer(config, this, new Player.InitializationObserver() {
                        @Override
                        public void onInitialized(Player player) {
                            mPlayer = player;
                            // Registers this object for login and playback events before playing,
                            // so the first TRACK_START for urlList reaches onPlaybackEvent.
                            mPlayer.addConnectionStateCallback(SpotifyPlayerImp.this);
                            mPlayer.addPlayerNotificationCallback(SpotifyPlayerImp.this);
                            mPlayer.play(urlList);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Log.e(TAG, "Spotify player error: " + throwable.getMessage());
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onLoggedIn() {
            Log.i(TAG, "Spotify logged in");
        }

        @Override
        public void onLoggedOut() {
            Log.i(TAG, "Spotify logged out");
        }

        @Override
        public void onLoginFailed(Throwable throwable) {
            Log.e(TAG, "Spotify login failed: " + throwable.getMessage());
        }

        @Override
        public void onTemporaryError() {
            Log.w(TAG, "Spotify temporary error");
        }

        @Override
        public void onConnectionMessage(String s) {
            Log.i(TAG, "Spotify connection message: " + s);
        }

        @Override
        public void onPlaybackEvent(EventType eventType, PlayerState playerState) {
            // Turns SDK events into currentItem broadcasts and notification updates. The queue
            // position is derived from playerState.trackUri because the SDK moves through its list
            // on its own.
            Log.i(TAG, "Spotify playback event: " + eventType.toString() + ", " + playerState.trackUri);

            if(eventType == EventType.TRACK_START) {
                // A negative result means the reported URI matches no url in mQueue, and then
                // nothing is broadcast or shown.
                int queuePosition = mService.updateQueuePosition(playerState.trackUri);
                if(queuePosition >= 0) {
                    JSONObject obj = mService.getCurrentItem();

                    try {
                        // Missing title or artist become empty strings; missing artwork or icon
                        // stay null, matching what broadcastMetadata sends for other backends.
                        String title = (obj.has("title")) ? obj.getString("title") : "";
                        String artist = (obj.has("artist")) ? obj.getString("artist") : "";
                        String artwork = (obj.has("artwork")) ? obj.getString("artwork") : null;
                        String icon = (obj.has("icon")) ? obj.getString("icon") : null;

                        Intent intent = new Intent("currentItem");
                        intent.putExtra("title", title);
                        intent.putExtra("artist", artist);
                        intent.putExtra("isPlaying", playerState.playing);
                        intent.putExtra("canPlay", true);
                        intent.putExtra("canSkipNext", mService.canSkipNext());
                        intent.putExtra("canSkipPrevious", mService.canSkipPrevious());
                        intent.putExtra("artwork", artwork);
                        intent.putExtra("icon", icon);
                        intent.putExtra("duration", playerState.durationInMs);
                        intent.putExtra("position", playerState.positionInMs);
                        LocalBroadcastManager.getInstance(mService).sendBroadcast(intent);

                        mService.sendNotification(obj, playerState.playing);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
            else if(eventType == EventType.TRACK_END) {
                // At a track end only canPlay is cleared. The following TRACK_START, if any, sends
                // the full state for the next track.
                Intent intent = new Intent("currentItem");
                intent.putExtra("canPlay", false);
                LocalBroadcastManager.getInstance(mService).sendBroadcast(intent);
            }
            else if(eventType == EventType.PLAY) {
                Intent intent = new Intent("currentItem");
                intent.putExtra("isPlaying", true);
                intent.putExtra("isLoading", false);
                LocalBroadcastManager.getInstance(mService).sendBroadcast(intent);

                // PLAY and PAUSE also resynchronize the queue position, so the notification shows
                // the track the SDK is actually on.
                int queuePosition = mService.updateQueuePosition(playerState.trackUri);
                if(queuePosition >= 0) {
                    JSONObject obj = mService.getCurrentItem();
                    mService.sendNotification(obj, true);
                }
            }
            else if(eventType == EventType.PAUSE) {
                Intent intent = new Intent("currentItem");
                intent.putExtra("isPlaying", false);
                LocalBroadcastManager.getInstance(mService).sendBroadcast(intent);

                int queuePosition = mService.updateQueuePosition(playerState.trackUri);
                if(queuePosition >= 0) {
                    JSONObject obj = mService.getCurrentItem();
                    mService.sendNotification(obj, false);
                }
            }
        }

        @Override
        public void onPlaybackError(ErrorType errorType, String s) {
            Log.e(TAG, "Spotify playback error: " + errorType.toString() + ", " + s);
        }
    }

    /**
     * Streams one URL through ExoPlayer's extractor pipeline and recognizes MP3 and ADTS audio.
     * startTrack uses it for items marked direct and for rtmp URLs. HTTP streams are read through
     * OkHttpDataSource, whose StreamTitle metadata callback replaces the current artist while
     * playing. Toggling stops the stream; from idle, the current item is started again through
     * startTrack.
     */
    private static class ExoPlayerImp
            implements PlayerImp, ExoPlayer.Listener
    {
        private ExoPlayer mPlayer;
        private PlayerService mService;

        public ExoPlayerImp(PlayerService service)
        {
            mService = service;
            // Built with a single renderer slot, which matches the one audio renderer passed to
            // prepare.
            mPlayer = ExoPlayer.Factory.newInstance(1, 500, 5000);
            mPlayer.addListener(this);
        }

        @Override
        public void release() {
            mPlayer.stop();
            mPlayer.removeListener(this);
            mPlayer.release();
            mPlayer = null;
        }

        @Override
        public void reset() {
            // Stops the stream and rewinds so a reused instance is ready for the next prepare
            // call.
            mPlayer.stop();
            mPlayer.seekTo(0);
        }

        @Override
        public boolean start(String url, int startPosition) {
            Uri uri = Uri.parse(url);

            Log.i(TAG, "PLAYIN EXO: " + uri.toString());
            Allocator allocator = new DefaultAllocator(2048);

            // rtmp URIs get a null DataSource. Any other scheme is read through OkHttpDataSource
            // with a metadata callback attached.
            DataSource dataSource = (uri.getScheme().equals("rtmp")) ? null : new OkHttpDataSource("SelnoBex/1.0", null, new OkHttpDataSource.PlayerCallback()
            {
                @Override
                public void playerMetadata(String key, String value)
                {
                    // Only the StreamTitle key is used. Its value becomes the current item's
                    // artist in the queue, the broadcast and the notification.
                    if (key.equals("StreamTitle")) {
                        mService.updateArtistMetadata(value);
                    }
                }
            });

            // Extractors are tried in order against the stream, so only MP3 and ADTS AAC
            // containers can be played by this backend.
            SampleSource source = new ExtractorSampleSource(
                    uri,
                    dataSource,
                    allocator,
                    65536,
                    new Extractor[] {
                            new Mp3Extractor(),
                            new AdtsExtractor() });

            MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(source);

            mPlayer.prepare(audioRenderer);
            // Playback begins by itself as soon as enough is buffered; onPlayerStateChanged
            // reports the READY state that follows.
            mPlayer.setPlayWhenReady(true);

            return true;
        }

        @Override
        public boolean start(List<String> urlList) {
            return false;
        }

        @Override
        public void togglePlayState() {
            // READY counts as playing here, so toggling stops the stream. From IDLE, startTrack
            // reuses this backend, resets it and starts the current item's url again. BUFFERING
            // and ENDED do nothing.
            if(mPlayer.getPlaybackState() == ExoPlayer.STATE_READY)
            {
                mPlayer.stop();
            }
            else if(mPlayer.getPlaybackState() == ExoPlayer.STATE_IDLE)
            {
                mService.startTrack(mService.getCurrentItem(), false);
            }
        }

        @Override
        public void seek(int position) {
            mPlayer.seekTo(position);
        }

        @Override
        public boolean next() {
            return false;
        }

        @Override
        public boolean previous() {
            return false;
        }

        @Override
        public boolean canPlay() {
            return mPlayer.getPlaybackState() == ExoPlayer.STATE_READY;
        }

        @Override
        public void requestPlayState(PlayStateCallback callback) {
            callback.onCurrentPlayState(mPlayer.getPlaybackState() == ExoPlayer.STATE_READY && mPlayer.getPlayWhenReady() == true);
        }

        @Override
        public void requestDuration(DurationCallback callback) {
            callback.onCurrentDuration((int)mPlayer.getDuration());
        }

        @Override
        public void requestPosition(PositionCallback callback) {
            callback.onCurrentPosition((int)mPlayer.getCurrentPosition(), (int)mPlayer.getDuration());
        }

        @Override
        public void onPlayerStateChanged(boolean b, int state) {
            // Only READY and IDLE are reported. READY is broadcast as playing, with duration and
            // position attached. IDLE is broadcast as stopped but still playable, so the play
            // button can restart it. notifyPlaying keeps the notification button in step.
            if(state == ExoPlayer.STATE_READY || state == ExoPlayer.STATE_IDLE)
            {
                boolean playing = (state == ExoPlayer.STATE_READY);

                Intent intent = new Intent("currentItem");
                intent.putExtra("isPlaying", playing);
                intent.putExtra("isLoading", false);
                intent.putExtra("canPlay", true);
                if(state == ExoPlayer.STATE_READY) {
                    intent.putExtra("duration", (int) mPlayer.getDuration());
                    intent.putExtra("position", (int) mPlayer.getCurrentPosition());
                }
                LocalBroadcastManager.getInstance(mService).sendBroadcast(intent);

                mService.notifyPlaying(playing);
            }
        }

        @Override
        public void onPlayWhenReadyCommitted() {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.e(TAG, "ExoPlayer error: " + error.getMessage());
            // Marks a playlist retry that the next onPlayerImpCompletion call performs.
            mService.onPlayerImpError(true);
        }
    }

    /**
     * Sends the current item to the selected media route with RemotePlaybackClient and follows it
     * through status broadcasts caught by its own StatusReceiver. The id of the item the route is
     * playing, learned from those updates, gates every control and query; until it is known they
     * return without calling back. A FINISHED status for that item, or a failed play request,
     * advances the service's queue.
     */
    private static class RemotePlaybackClientImp
            implements PlayerImp
    {
        RemotePlaybackClient mClient;
        PlayerService mService;
        String mCurrentItemId;
        private StatusReceiver mStatusReceiver;

        public RemotePlaybackClientImp(PlayerService service)
        {
            mService = service;
            // Bound to whichever route is selected at construction. startTrack picks this class
            // only while that route supports remote playback.
            mClient = new RemotePlaybackClient(mService, mService.mMediaRouter.getSelectedRoute());

            IntentFilter filter = new IntentFilter();
            filter.addAction(StatusReceiver.ACTION_ITEM_STATUS_CHANGED);
            filter.addAction(StatusReceiver.ACTION_SESSION_STATUS_CHANGED);
            mStatusReceiver = new StatusReceiver();
            // Registered on the service context and unregistered in release, so release must run
            // before the backend is dropped or replaced.
            mService.registerReceiver(mStatusReceiver, filter);
        }

        public void release()
        {
            mService.unregisterReceiver(mStatusReceiver);
            mClient.release();
            mClient = null;
        }

        @Override
        public void reset() {

        }

        @Override
        public boolean start(String url, int startPosition) {
            Bundle itemExtras = new Bundle();
            // The queue index travels with the remote item as an extra named queuePosition.
            itemExtras.putInt("queuePosition", mService.mQueuePosition);
            // Clears cached values from the previous item, so a failed status query right after
            // the switch reports -1 rather than stale numbers.
            mLastKnownPosition = -1;
            mLastKnownDuration = -1;

            JSONObject obj = mService.getCurrentItem();
            Bundle metadata = new Bundle();
            try {
                // title is required. A missing title throws and skips the artist and artwork
                // entries, but playback is still requested with whatever metadata was set.
                metadata.putString(MediaItemMetadata.KEY_TITLE, obj.getString("title"));

                if(obj.has("artist")) {
                    metadata.putString(MediaItemMetadata.KEY_ARTIST, obj.getString("artist"));
                }

                // Artwork is preferred over icon, and at most one of them becomes the artwork URI.
                if(obj.has("artwork"))
                {
                    metadata.putString(MediaItemMetadata.KEY_ARTWORK_URI, obj.getString("artwork"));
                }
                else if(obj.has("icon"))
                {
                    metadata.putString(MediaItemMetadata.KEY_ARTWORK_URI, obj.getString("icon"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
            Uri uri = uriBuilder.build();

            // The item is always declared as audio/mpeg. mItemActionCallback stores the returned
            // item id on the queue entry, or advances the queue on error.
            mClient.play(uri, "audio/mpeg", metadata, startPosition, itemExtras, mItemActionCallback);
            return true;
        }

        public boolean start(List<String> urlList) {
            return false;
        }

        @Override
        public void togglePlayState() {
            // With no known remote item there is nothing to pause or resume; the state is read
            // from the route before choosing.
            if(mCurrentItemId == null) return;

            mClient.getStatus(mCurrentItemId, null, new RemotePlaybackClient.ItemActionCallback() {
                @Override
                public void onResult(Bundle data, String sessionId,
                                     MediaSessionStatus sessionStatus, String itemId,
                                     MediaItemStatus itemStatus)
                {
                    // Only PLAYING and PAUSED toggle. Buffering, finished and other states leave
                    // the remote item as it is.
                    if(itemStatus.getPlaybackState() == MediaItemStatus.PLAYBACK_STATE_PLAYING) {
                        mClient.pause(null, new RemotePlaybackClient.SessionActionCallback() {
                            @Override
                            public void onResult(Bundle data, String sessionId,
                                                 MediaSessionStatus sessionStatus)
                            {
                                Log.d(TAG, "pause:onResult: " + sessionId + ", " + sessionStatus.getSessionState());
                            }
                        });
                    }
                    else if(itemStatus.getPlaybackState() == MediaItemStatus.PLAYBACK_STATE_PAUSED){
                        mClient.resume(null, new RemotePlaybackClient.SessionActionCallback() {
                            @Override
                            public void onResult(Bundle data, String sessionId,
                                                 MediaSessionStatus sessionStatus)
                            {
                                Log.d(TAG, "resume:onResult: " + sessionId + ", " + sessionStatus.getSessionState());
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void seek(final int position) {
            if(mCurrentItemId == null) return;

            mClient.getStatus(mCurrentItemId, null, new RemotePlaybackClient.ItemActionCallback() {
                @Override
                public void onResult(Bundle data, String sessionId,
                                     MediaSessionStatus sessionStatus, String itemId,
                                     MediaItemStatus itemStatus)
                {
                    // Seeking is sent only while the remote item is playing or paused; in any
                    // other state the request is dropped.
                    if( itemStatus.getPlaybackState() == MediaItemStatus.PLAYBACK_STATE_PAUSED ||
                        itemStatus.getPlaybackState() == MediaItemStatus.PLAYBACK_STATE_PLAYING)
                    {
                        mClient.seek(mCurrentItemId, position, null, new RemotePlaybackClient.ItemActionCallback() {
                            @Override
                            public void onResult(Bundle data, String sessionId,
                                                 MediaSessionStatus sessionStatus, String itemId,
                                                 MediaItemStatus itemStatus)
                            {
                            }
                        });
                    }
                }
            });
        }

        @Override
        public boolean next() {
            return false;
        }

        @Override
        public boolean previous() {
            return false;
        }

        @Override
        public boolean canPlay() {
            return true;
        }

        @Override
        public void requestPlayState(final PlayStateCallback callback) {
            // Without a known remote item the callback is never invoked, so callers must not wait
            // on it.
            if(mCurrentItemId == null) return;

            mClient.getStatus(mCurrentItemId, null, new RemotePlaybackClient.ItemActionCallback() {
                @Override
                public void onResult(Bundle data, String sessionId,
                                     MediaSessionStatus sessionStatus, String itemId,
                                     MediaItemStatus itemStatus)
                {
                    callback.onCurrentPlayState(itemStatus.getPlaybackState() == MediaItemStatus.PLAYBACK_STATE_PLAYING);
                }
            });

        }

        @Override
        public void requestDuration(final DurationCallback callback)
        {
            if(mCurrentItemId == null) return;

            mClient.getStatus(mCurrentItemId, null, new RemotePlaybackClient.ItemActionCallback() {
                @Override
                public void onResult(Bundle data, String sessionId,
                                     MediaSessionStatus sessionStatus, String itemId,
                                     MediaItemStatus itemStatus)
                {
                    callback.onCurrentDuration((int)itemStatus.getContentDuration());
                }
            });
        }

        /**
         * Position from the last successful status query, reused when a later query fails. It is
         * -1 until the first success and again after each start.
         */
        private long mLastKnownPosition = -1;
        @Override
        public void requestPosition(final PositionCallback callback) {
            Log.d(PlayerService.TAG, "requestPosition: " + mCurrentItemId);
            if(mCurrentItemId == null) return;

            mClient.getStatus(mCurrentItemId, null, new RemotePlaybackClient.ItemActionCallback() {
                @Override
                public void onResult(Bundle data, String sessionId,
                                     MediaSessionStatus sessionStatus, String itemId,
                                     MediaItemStatus itemStatus)
                {
                    // Both values are cached before answering, so the error branch below can
                    // repeat them if the next query fails.
                    mLastKnownPosition = itemStatus.getContentPosition();
                    mLastKnownDuration = itemStatus.getContentDuration();
                    callback.onCurrentPosition((int)mLastKnownPosition, (int)mLastKnownDuration);
                }

                @Override
                public void onError(String error, int resultCode, Bundle data)
                {
                    callback.onCurrentPosition((int)mLastKnownPosition, (int)mLastKnownDuration);
                }
            });
        }

        /**
         * Duration counterpart of mLastKnownPosition, with the same -1 reset on every start.
         */
        private long mLastKnownDuration = -1;

        /**
         * Receives the status broadcasts that StatusReceiver forwards. Session changes are only
         * logged; each item status becomes a currentItem broadcast.
         */
        private RemotePlaybackClient.StatusCallback mStatusCallback = new RemotePlaybackClient.StatusCallback() {
            @Override
            public void onSessionChanged(String sessionId)
            {
                Log.d(TAG, "onSessionChanged: " + sessionId);
            }

            @Override
            public void onSessionStatusChanged(Bundle data, String sessionId,
                                               MediaSessionStatus sessionStatus)
            {
                Log.d(TAG, "onSessionStatusChagned: " + data + ", " + sessionId + ", " + sessionStatus);
            }

            @Override
            public void onItemStatusChanged(Bundle data, String sessionId,
                                            MediaSessionStatus sessionStatus, String itemId,
                                            MediaItemStatus itemStatus)
            {
                Log.d(TAG, "onItemStatusChanged: " + sessionId + ", " + itemId + ", " + itemStatus.getPlaybackState());

                int playerState = itemStatus.getPlaybackState();

                Intent intent = new Intent("currentItem");
                // Mapping: PLAYING sets isPlaying, PLAYING or PAUSED set canPlay, and BUFFERING
                // sets isLoading. For example, a PAUSED status sends isPlaying false, canPlay true
                // and isLoading false.
                intent.putExtra("isPlaying", (playerState == MediaItemStatus.PLAYBACK_STATE_PLAYING));
                intent.putExtra("canPlay", (playerState == MediaItemStatus.PLAYBACK_STATE_PLAYING || playerState == MediaItemStatus.PLAYBACK_STATE_PAUSED));
                intent.putExtra("isLoading", (playerState == MediaItemStatus.PLAYBACK_STATE_BUFFERING));
                // A buffering or playing status makes itemId the current item, so later controls
                // target whatever the route is actually playing.
                if(playerState == MediaItemStatus.PLAYBACK_STATE_BUFFERING || playerState == MediaItemStatus.PLAYBACK_STATE_PLAYING)
                {
                    mCurrentItemId = itemId;
                    intent.putExtra("duration", (int)itemStatus.getContentDuration());
                    intent.putExtra("position", (int)itemStatus.getContentPosition());
                }
                else if(playerState == MediaItemStatus.PLAYBACK_STATE_FINISHED)
                {
                    // Only the end of the tracked item advances the queue. A FINISHED status for
                    // any other item id is broadcast but otherwise ignored.
                    if(itemId.equals(mCurrentItemId)) {
                        mService.onPlayerImpCompletion();
                    }
                }
                LocalBroadcastManager.getInstance(mService).sendBroadcast(intent);
            }
        };

        private RemotePlaybackClient.ItemActionCallback mItemActionCallback = new RemotePlaybackClient.ItemActionCallback()
        {
            // Result of the play request. It stores the route's item id under remoteId on the
            // entry at the current index, while mCurrentItemId is set only later by status
            // updates.
            @Override
            public void onResult(Bundle data, String sessionId,
                                 MediaSessionStatus sessionStatus, String itemId,
                                 MediaItemStatus itemStatus)
            {
                try {
                    mService.mQueue.get(mService.mQueuePosition).put("remoteId", itemId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.i(TAG, "RemotePlaybackClientImp onResult: " + sessionId + ", " + sessionStatus + ", " + itemId + ", " + itemStatus);
            }

            @Override
            public void onError(String error, int resultCode, Bundle data)
            {
                // false arms no playlist retry for this failure, so the completion call that
                // follows moves on to the next queue item.
                mService.onPlayerImpError(false);
                mService.onPlayerImpCompletion();
            }
        };

        /**
         * Parses item and session status broadcasts from the route into MediaItemStatus and
         * MediaSessionStatus objects and passes them to mStatusCallback. Broadcasts that lack an
         * item id, an item status or a session status are logged and dropped.
         */
        private final class StatusReceiver extends BroadcastReceiver {
            /**
             * Intent action for a media item status change.
             */
            public static final String ACTION_ITEM_STATUS_CHANGED =
                    "android.support.v7.media.actions.ACTION_ITEM_STATUS_CHANGED";

            /**
             * Intent action for a session status change.
             */
            public static final String ACTION_SESSION_STATUS_CHANGED =
                    "android.support.v7.media.actions.ACTION_SESSION_STATUS_CHANGED";

            private static final boolean DEBUG = true;

            @Override
            public void onReceive(Context context, Intent intent) {
                String sessionId =
                        intent.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID);
                MediaSessionStatus sessionStatus =
                        MediaSessionStatus.fromBundle(intent.getBundleExtra(
                                MediaControlIntent.EXTRA_SESSION_STATUS));
                String action = intent.getAction();
                // Item updates need both an item id and a parsable item status; session updates
                // need only the session status.
                if (action.equals(ACTION_ITEM_STATUS_CHANGED)) {
                    String itemId = intent.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID);
                    if (itemId == null) {
                        Log.w(TAG, "Discarding spurious status callback with missing item id.");
                        return;
                    }

                    MediaItemStatus itemStatus = MediaItemStatus.fromBundle(intent.getBundleExtra(
                            MediaControlIntent.EXTRA_ITEM_STATUS));
                    if (itemStatus == null) {
                        Log.w(TAG, "Discarding spurious status callback with missing item status.");
                        return;
                    }

                    Log.d(TAG, "Received item status callback: "
                            + "sessionId=" + sessionId
                            + ", sessionStatus=" + sessionStatus
                            + ", itemId=" + itemId
                            + ", itemStatus=" + itemStatus);

                    if (mStatusCallback != null) {
                        mStatusCallback.onItemStatusChanged(intent.getExtras(),
                                sessionId, sessionStatus, itemId, itemStatus);
                    }
                } else if (action.equals(ACTION_SESSION_STATUS_CHANGED)) {
                    if (sessionStatus == null) {
                        Log.w(TAG,
                                "Discarding spurious media status callback with missing session"
                                        + " status.");
                        return;
                    }

                    Log.d(TAG,
                            "Received session status callback: " + "sessionId=" + sessionId
                                    + ", sessionStatus=" + sessionStatus);

                    if (mStatusCallback != null) {
                        mStatusCallback.onSessionStatusChanged(intent.getExtras(),
                                sessionId, sessionStatus);
                    }
                }
            }
        }

    }


    /**
     * Writes a live stream title into the current queue item's artist field, broadcasts it, and
     * rewrites the notification text in place. It expects a current item and an already built
     * notification, both of which exist once startTrack has announced the track.
     */
    private void updateArtistMetadata(String artist) {
        JSONObject obj = getCurrentItem();
        try {
            obj.put("artist", artist);

            Intent intent = new Intent("currentItem");
            intent.putExtra("artist", artist);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            String title = (obj.has("title")) ? obj.getString("title") : "";
            mNotificationBuilder.setTicker( title + " - " + artist);
            mNotificationBuilder.setContentText(title + " - " + artist);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        intentFilter.addAction(PlayerService.ACTION_PLAY);
        intentFilter.addAction(PlayerService.ACTION_ADVANCE);
        intentFilter.addAction(PlayerService.ACTION_CLOSE);
        mRemoteControlReceiver = new RemoteControlReceiver();
        registerReceiver(mRemoteControlReceiver, intentFilter);

        mMediaRouter = MediaRouter.getInstance(this);

        mMediaRouterCallback = new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                // The queue is restarted only when an item is current and either the new route or
                // the one being left supports remote playback. Playback then moves between local
                // and remote backends.
                if(getCurrentItem() != null && (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK) ||
                        (mRoute != null && mRoute.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK))))
                {
                    if (mImp != null) {
                        // The old backend's position becomes the start offset, so playback resumes
                        // where it was. Negative sentinel values such as -1 are clamped to 0.
                        mImp.requestPosition(new PositionCallback() {
                            @Override
                            public void onCurrentPosition(int positionInMs, int durationInMs) {
                                mStartPosition = Math.max(0, positionInMs);
                                resolveAndStartQueue(false);
                            }
                        });
                    } else {
                        resolveAndStartQueue(false);
                    }
                }

                // Recorded after the check, so the next selection can see which route was left.
                mRoute = route;
            }

            @Override
            public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
                Log.d(TAG, "Route removed: " + route);
            }
        };

        // Seeds mRoute with the route already selected when the service starts, before any
        // callback fires.
        mRoute = mMediaRouter.getSelectedRoute();

        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();

        // The selector limits callbacks to routes in these two control categories.
        mMediaRouter.addCallback(selector, mMediaRouterCallback);

        ComponentName mediaButtonReceiver = new ComponentName(this, MediaButtonReceiver.class);

        // Media button events go to the MediaButtonReceiver component, and transport controls
        // arrive through the callback set below.
        mMediaSession = new MediaSessionCompat(this, TAG, mediaButtonReceiver, null);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mMediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                // Play and pause read the current state first, so a repeated play or pause does
                // not flip playback the way togglePlayState alone would.
                requestPlayState(new PlayStateCallback() {
                    @Override
                    public void onCurrentPlayState(boolean playing) {
                        if(!playing)
                        {
                            togglePlayState();
                        }
                    }
                });
            }

            @Override
            public void onPause() {
                requestPlayState(new PlayStateCallback() {
                    @Override
                    public void onCurrentPlayState(boolean playing) {
                        if(playing)
                        {
                            togglePlayState();
                        }
                    }
                });

            }

            @Override
            public void onSkipToNext() {
                skipNext();
            }

            @Override
            public void onSkipToPrevious() {
                skipPrevious();
            }
        });

        mMediaSession.setActive(true);
    }

    @Override
    public void onDestroy() {
        // Tears down in reverse order of setup. Receiver and route callback go first, then the
        // media session, then the active backend, which frees its player and any receiver it
        // registered.
        unregisterReceiver(mRemoteControlReceiver);
        mMediaRouter.removeCallback(mMediaRouterCallback);

        if(mMediaSession != null) {
            mMediaSession.release();
            mMediaSession = null;
        }

        if(mImp != null) {
            mImp.release();
            mImp = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service, and it is ignored.
        String action = (intent != null) ? intent.getAction() : null;

        if(action != null)
        {
            // Replaces the whole queue. The current backend is reset, and every position, offset
            // and retry flag returns to its starting value before the items from the json extra
            // are added.
            if(action.equals(ACTION_QUEUE)) {
                if(mImp != null) {
                    mImp.reset();
                }

                mQueue.clear();
                mQueuePosition = 0;
                mNextQueuePosition = 0;
                mStartPosition = 0;
                mRetryOnError = true;
                mResolvePlaylist = false;

                try {
                    // True here because of the clear above, so resolveAndStartQueue runs from
                    // position 0 once the items are copied.
                    boolean startQueue = mQueue.isEmpty();
                    JSONArray incomingArray = new JSONArray(intent.getStringExtra("json"));
                    for(int i = 0; i < incomingArray.length(); ++i)
                    {
                        // Each array element must be a JSON object, or the cast throws.
                        mQueue.add((JSONObject)incomingArray.get(i));
                    }

                    if(startQueue)
                    {
                        resolveAndStartQueue(false);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed; that restart
        // delivers the null intent handled above.
        return Service.START_STICKY;
    }

    /**
     * Decides how the item at mQueuePosition becomes playable. URLs on the app server go to
     * resolveJsonTrack, URLs whose path ends in .pls or .m3u go to resolvePlaylistTrack, and
     * anything else is started directly. The resolvers replace the queue entry and call back here,
     * so one item may pass through several times. With redirect set, a stored redirect_url takes
     * precedence over url.
     */
    private void resolveAndStartQueue(boolean redirect)
    {
        try {
            JSONObject obj = mQueue.get(mQueuePosition);
            String url = (redirect && obj.has("redirect_url")) ? obj.getString("redirect_url") : obj.getString("url");
            // A url that begins with the configured server URL is treated as a server item and
            // must be resolved before it can play.
            if(url.startsWith(AppController.getInstance().getServerUrl()))
            {
                resolveJsonTrack(redirect);
            } else {
                boolean playlist = false;

                Uri uri = Uri.parse(url);
                if( uri != null)
                {
                    String path = uri.getPath();
                    if( path != null && path.contains("."))
                    {
                        // Worked example: the path /radio/stream.PLS gives ext "pls" after
                        // lowercasing. The path /a.b/stream gives "b/stream", because the last dot
                        // sits in a directory name, so it is not a playlist.
                        int index = path.lastIndexOf('.');
                        String ext = path.substring(index + 1).toLowerCase();

                        if(ext.equals("pls") || ext.equals("m3u")){
                            playlist = true;
                            resolvePlaylistTrack(url);
                        }
                    }
                }

                // Playlist downloads start playback from their own response, so the queue is
                // started here only for plain streams.
                if(!playlist){
                    startQueue(mQueue, redirect);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Asks the app server for the playable form of the current item and merges the reply into it,
     * with reply keys winning. Resolution then restarts with the merged object at the same index.
     * A redirect is intercepted instead: its location is stored as redirect_url and resolution
     * restarts following it. A failed request skips to the next item.
     */
    private void resolveJsonTrack(final boolean redirect)
    {
        // Index and object are captured now because the reply arrives later, after the service may
        // have moved on.
        final int position = mQueuePosition;
        final JSONObject input = mQueue.get(mQueuePosition);

        try {
            final int membershipId = input.getInt("membership_id");
            boolean sendToken = input.has("credentials") && input.getBoolean("credentials");
            boolean sendUIDs = input.has("uid") && input.getBoolean("uid");
            ObjectRequest.QueryParameters params;
            // credentials takes precedence over uid. With neither flag set, NONE is passed as the
            // query parameter choice.
            if(sendToken) {
                params = ObjectRequest.QueryParameters.TOKEN;
            }
            else if(sendUIDs) {
                params = ObjectRequest.QueryParameters.UID;
            }
            else {
                params = ObjectRequest.QueryParameters.NONE;
            }
            String url = (redirect && input.has("redirect_url")) ? input.getString("redirect_url") : input.getString("url");

            // While a remote-playback route is selected, the server is told the target device
            // through a playback_device query parameter.
            if(mMediaRouter.getSelectedRoute().supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
                uriBuilder.appendQueryParameter("playback_device", "chromecast");
                url = uriBuilder.build().toString();
            }

            ObjectRequest request = new ObjectRequest(url, membershipId, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject result) {
                            try {
                                // Reply keys go in first, so they all survive; input keys are
                                // added only where the reply lacks them. For example, reply {url:
                                // B} and input {url: A, title: T} give {url: B, title: T}.
                                JSONObject obj = new JSONObject();
                                Iterator<String>i = result.keys();
                                while(i.hasNext())
                                {
                                    String key = i.next();
                                    if(!obj.has(key)) {
                                        obj.put(key, result.get(key));
                                    }
                                }

                                i = input.keys();
                                while(i.hasNext())
                                {
                                    String key = i.next();
                                    if(!obj.has(key)) {
                                        obj.put(key, input.get(key));
                                    }
                                }

                                mQueue.set(position, obj);

                                // The merged item is re-examined with redirect off. If its new url
                                // still points at the server, it is resolved again.
                                resolveAndStartQueue(false);
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onPlayerImpCompletion(); // not playable: on to the next track
                        }
                    },
                    new ObjectRequest.RedirectListener() {
                        @Override
                        public boolean intercept(final NetworkResponse response) {
                            // The location header gives the redirect target, which replaces the
                            // url for the next pass.
                            String url = response.headers.get("location");

                            try {
                                // Stored on the original input object, which is still the queue
                                // entry, so resolveAndStartQueue(true) finds it through mQueue.
                                input.put("redirect_url", url);

                                // If the target is on the server too, resolveJsonTrack follows it.
                                // Otherwise it is played, or treated as a playlist when its
                                // extension says so.
                                resolveAndStartQueue(true);
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage());
                            }

                            return true;
                        }
                    });

            AppController.getInstance().addToRequestQueue(this, request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the backend class for one track, reusing mImp if it already has that class and
     * replacing it otherwise. It then starts the URL at mStartPosition and announces the track as
     * loading. Choice order: a remote-playback route always wins, then spotify: URIs, then direct
     * items or rtmp URLs go to ExoPlayer, and everything else uses MediaPlayer.
     */
    private void startTrack(JSONObject track, boolean resolve) {
        try {
            // The resolve flag works like redirect elsewhere: it chooses redirect_url over url
            // when one is stored.
            String url = (resolve && track.has("redirect_url")) ? track.getString("redirect_url") : track.getString("url");
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            Class cls;

            if(mMediaRouter.getSelectedRoute().supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK))
            {
                cls = RemotePlaybackClientImp.class;
            }
            else if(scheme != null && scheme.equals("spotify"))
            {
                cls = SpotifyPlayerImp.class;
            }
            else if((track.has("direct") && track.getBoolean("direct")) ||
                    (scheme != null && scheme.equals("rtmp")))
            {
                cls = ExoPlayerImp.class;
            }
            else
            {
                cls = MediaPlayerImp.class;
            }

            if(mImp != null)
            {
                // Backends are compared by exact class. The old one is released first, so its
                // player and receivers are freed before the new one is created.
                if(mImp.getClass() != cls) {
                    mImp.release();
                    mImp = null;
                }
            }

            if(mImp != null)
            {
                // A reused backend is reset so it can accept a fresh start, for example by
                // returning MediaPlayer to the idle state.
                mImp.reset();
            }
            else
            {
                // Each backend must declare a constructor taking only PlayerService. Any
                // reflection failure is caught by the generic handler below, and then nothing
                // plays.
                Constructor constructor = cls.getDeclaredConstructor(PlayerService.class);
                mImp = (PlayerImp)constructor.newInstance(this);
            }

            mImp.start(url, mStartPosition);

            // Announced after start, so the UI first sees the item as loading, and the backend's
            // own ready event later marks it playable.
            broadcastMetadata(track);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the current item. If it is a spotify: URI, the whole run of consecutive spotify items
     * from there goes to the Spotify backend as one list, so the SDK can play through them. Any
     * other item goes to startTrack. Nothing happens for an empty queue.
     */
    private void startQueue(List<JSONObject> queue, boolean redirect)
    {
        if(queue.isEmpty()) return;

        JSONObject track = queue.get(mQueuePosition);
        try {
            String url = (redirect && track.has("redirect_url")) ? track.getString("redirect_url") : track.getString("url");
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            boolean spotify = scheme != null && scheme.equals("spotify");
            if(spotify)
            {
                if(mMediaRouter.getSelectedRoute().supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                    // Spotify items are not sent to a remote route. Selecting the default route
                    // fires onRouteSelected, and because the route being left supported remote
                    // playback, that callback starts the queue again, this time locally.
                    mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
                    return;
                }

                List<String> urlList = new ArrayList<String>();

                // Collect the run of consecutive spotify tracks starting at the current position
                for(int i = mQueuePosition; i < queue.size(); ++i)
                {
                    try {
                        JSONObject obj = queue.get(i);
                        url = (redirect && obj.has("redirect_url")) ? obj.getString("redirect_url") : obj.getString("url");
                        scheme = Uri.parse(url).getScheme();
                        spotify = scheme.equals("spotify");

                        if(spotify){
                            urlList.add(url);
                        } else {
                            break;
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }

                Class cls = SpotifyPlayerImp.class;
                if(mImp != null)
                {
                    if(mImp.getClass() != cls) {
                        mImp.release();
                        mImp = null;
                    }
                }

                if(mImp != null)
                {
                    mImp.reset();
                }
                else
                {
                    Constructor constructor = cls.getDeclaredConstructor(PlayerService.class);
                    mImp = (PlayerImp)constructor.newInstance(this);
                }

                // This path does not call broadcastMetadata; SpotifyPlayerImp broadcasts the item
                // when the SDK reports TRACK_START.
                mImp.start(urlList);
            } else {
                startTrack(track, redirect);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resolvePlaylistTrack(String url)
    {
        final int position = mQueuePosition;
        final JSONObject input = mQueue.get(mQueuePosition);

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        BufferedReader br = new BufferedReader(new StringReader(response)); // Wrap the received string
                        try {
                            // A trimmed line "File1=stream-url" yields group(1) "stream-url".
                            // Lines such as Title1= or NumberOfEntries= do not match and are
                            // skipped.
                            Pattern regex = Pattern.compile("^File[0-9]+=(.*)$");


                            for (String line = br.readLine(); line != null; line = br.readLine())
                            {
                                if(mPlaylistIsPls) {
                                    Matcher m = regex.matcher(line.trim());
                                    if (m.find()) {
                                        String url = m.group(1);
                                        JSONObject obj = new JSONObject();
                                        try {
                                            // url is put first, so the copy loop below keeps the
                                            // listed stream rather than the playlist URL from the
                                            // original entry.
                                            obj.put("url", url);

                                            Iterator<String> j = input.keys();
                                            while (j.hasNext()) {
                                                String key = j.next();
                                                if (!obj.has(key)) {
                                                    obj.put(key, input.get(key));
                                                }
                                            }

                                            mQueue.set(position, obj);
                                            // The listed stream is re-examined from the start, so
                                            // it may itself be a server URL or another playlist.
                                            resolveAndStartQueue(false);
                                            break;
                                        } catch (JSONException e) {
                                            Log.e(TAG, e.getMessage());
                                            break;
                                        }

                                    }
                                }
                                else if(line.startsWith("http://") || line.startsWith("https://")) {
                                    try {
                                        JSONObject obj = new JSONObject();
                                        obj.put("url", line.trim());

                                        Iterator<String> j = input.keys();
                                        while (j.hasNext()) {
                                            String key = j.next();
                                            if (!obj.has(key)) {
                                                obj.put(key, input.get(key));
                                            }
                                        }

                                        mQueue.set(position, obj);
                                        resolveAndStartQueue(false);
                                        break;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                }

                            }
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onPlayerImpCompletion();
                    }
                })
        {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                String type = response.headers.get("content-type");
                if(type == null) {
                    type = response.headers.get("Content-Type");
                }

                // Matching uses contains on the lowercased type, so a value with a charset suffix
                // still matches. audio/x-mpegurl means m3u; audio/x-scpls or application/pls+xml
                // mean pls.
                if(type.toLowerCase().contains("audio/x-mpegurl"))
                {
                    mPlaylistIsPls = false;
                    return super.parseNetworkResponse(response);
                }
                else if(type.toLowerCase().contains("audio/x-scpls") || type.toLowerCase().contains("application/pls+xml"))
                {
                    mPlaylistIsPls = true;
                    return super.parseNetworkResponse(response);
                }

                // Any other content type fails the request, so onErrorResponse advances the queue
                // through onPlayerImpCompletion.
                return Response.error(new ParseError());
            }
        };

        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Announces a newly started track as loading and not yet playable, together with whether
     * skipping is possible. It then updates the notification as paused and sets the media
     * session's title, artist and optional album art.
     */
    private void broadcastMetadata(JSONObject track)
    {
        try {
            String title = (track.has("title")) ? track.getString("title") : "";
            String artist = (track.has("artist")) ? track.getString("artist") : "";
            String artwork = (track.has("artwork")) ? track.getString("artwork") : null;
            String icon = (track.has("icon")) ? track.getString("icon") : null;

            Intent intent = new Intent("currentItem");
            intent.putExtra("title", title);
            intent.putExtra("artist", artist);
            intent.putExtra("canPlay", false);
            intent.putExtra("canSkipNext", canSkipNext());
            intent.putExtra("canSkipPrevious", canSkipPrevious());
            intent.putExtra("isLoading", true);
            intent.putExtra("artwork", artwork);
            intent.putExtra("icon", icon);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            // On the first track this builds the notification and moves the service into the
            // foreground.
            sendNotification(track, false);

            if(mMediaSession != null) {
                MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
                metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
                metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);

                if(artwork != null) {
                    metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artwork);
                }

                mMediaSession.setMetadata(metadata.build());
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * Returns the channel id for the notification builder. The same id is returned below API 26,
     * where channels do not exist and NotificationCompat ignores it.
     */
    private String createNotificationChannel()
    {
        // NotificationChannels are required for Notifications on O (API 26) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id of the channel.
            String channelId = "enclave_audio_service";

            // The user-visible name of the channel.
            CharSequence name = "Enclave Audio Service";

            // Low importance lets track changes post without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(channelId, name, importance);

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            return channelId;
        } else {
            return "enclave_audio_service";
        }
    }

    /**
     * On first use, builds the ongoing notification and enters the foreground. On every call it
     * rewrites the text, the play/pause action and the optional large icon, and mirrors the play
     * state into the media session.
     */
    private void sendNotification(JSONObject track, boolean isPlaying)
    {
        try
        {
            if(mNotificationBuilder == null) {
                Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // All three broadcasts use request code 0, but their actions differ, so each stays
                // a separate PendingIntent.
                PendingIntent playIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_PLAY), PendingIntent.FLAG_CANCEL_CURRENT);
                PendingIntent advanceIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_ADVANCE), PendingIntent.FLAG_CANCEL_CURRENT);
                PendingIntent closeIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_CLOSE), PendingIntent.FLAG_CANCEL_CURRENT);

                String notificationChannelId = createNotificationChannel();
                mNotificationBuilder = new NotificationCompat.Builder(this, notificationChannelId);
                mNotificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                mNotificationBuilder.setAutoCancel(false);
                mNotificationBuilder.setOngoing(true);
                mNotificationBuilder.setOnlyAlertOnce(true);
                mNotificationBuilder.setContentIntent(resultPendingIntent);
                mNotificationBuilder.setSmallIcon(R.drawable.ic_launcher);
                mNotificationBuilder.setContentTitle("Enclave Audio");
                // Action order matters: index 0 is play/pause, and later updates replace it
                // through mActions.get(0).
                mNotificationBuilder.addAction((isPlaying) ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp, (isPlaying) ? getString(R.string.pause_service) : getString(R.string.play_service), playIntent);
                mNotificationBuilder.addAction(R.drawable.ic_skip_next_white_48dp, getString(R.string.skip_next), advanceIntent);
                mNotificationBuilder.addAction(R.drawable.ic_clear_white_48dp, getString(R.string.close_service), closeIntent);

                // Called only once, when the builder is first created; later calls just notify
                // with the same id.
                startForeground(NOTIFICATION_ID, mNotificationBuilder.build());
            }

            String title = (track.has("title")) ? track.getString("title") : "";
            String artist = (track.has("artist")) ? track.getString("artist") : "";
            String icon = (track.has("icon")) ? track.getString("icon") : null;

            mNotificationBuilder.setTicker( title + " - " + artist);
            mNotificationBuilder.setContentText( title + " - " + artist);

            // The original action's PendingIntent is kept, and only the icon and label switch
            // between pause and play.
            NotificationCompat.Action oldActionPlay = mNotificationBuilder.mActions.get(0);

            mNotificationBuilder.mActions.set(0, (isPlaying) ?
                    new NotificationCompat.Action(R.drawable.ic_pause_white_48dp, getString(R.string.pause_service), oldActionPlay.getActionIntent()) :
                    new NotificationCompat.Action(R.drawable.ic_play_arrow_white_48dp, getString(R.string.play_service), oldActionPlay.getActionIntent()));

            if(icon != null) {
                // Volley's ImageLoader can call back immediately, with a cached bitmap or none,
                // and again when the image arrives. Each call sets the large icon and reposts the
                // notification.
                AppController.getInstance().getImageLoader().get(icon, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer container, boolean immediate) {
                        if (container != null) {
                            Bitmap icon = container.getBitmap();
                            mNotificationBuilder.setLargeIcon(icon);
                            NotificationManager notificationManager =
                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError err) {
                    }
                });
            } else {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
            }

            if(mMediaSession != null)
            {
                int playState = (isPlaying) ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                // Play/pause and both skip actions are always advertised, whatever the queue
                // position.
                long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
                float speed = 1;
                mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions).setState(playState, 0, speed).build());
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lighter update used by ExoPlayerImp. If the notification already exists, it swaps only the
     * play/pause action and the session state. Otherwise it builds everything through
     * sendNotification with the current item.
     */
    private void notifyPlaying(boolean isPlaying)
    {
        if(mNotificationBuilder != null)
        {
            NotificationCompat.Action oldActionPlay = mNotificationBuilder.mActions.get(0);
            mNotificationBuilder.mActions.set(0, new NotificationCompat.Action(
                    (isPlaying) ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp,
                    (isPlaying) ? getString(R.string.pause_service) : getString(R.string.play_service),
                    oldActionPlay.getActionIntent()));

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());

            if(mMediaSession != null)
            {
                int playState = (isPlaying) ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
                float speed = 1;
                mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions).setState(playState, 0, speed).build());
            }

        } else {
            sendNotification(getCurrentItem(), isPlaying);
        }
    }

    /**
     * Maps a URI reported by a backend to a queue index by exact comparison with each item's url.
     * It tries the expected next index, then the current one, then scans from the start. A hit
     * updates mQueuePosition and mNextQueuePosition; -1 means no item has that url. With duplicate
     * urls the scan picks the earliest.
     */
    private int updateQueuePosition(String url)
    {
        // Example: urls [a, b, c] at position 0 with next 1. Reporting b moves to 1 with next 2.
        // Reporting a again keeps 0 with next 1. Reporting c falls through to the scan and moves
        // to 2 with next 3.
        if( mNextQueuePosition < mQueue.size()) {
            try {
                if ((mQueue.get(mNextQueuePosition)).getString("url").equals(url)) {
                    mQueuePosition = mNextQueuePosition;
                    mNextQueuePosition = mQueuePosition + 1;

                    return mQueuePosition;
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        if(mQueuePosition < mQueue.size())
        {
            try {
                if(mQueue.get(mQueuePosition).getString("url").equals(url))
                {
                    mNextQueuePosition = mQueuePosition + 1;
                    return mQueuePosition;
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        for(int i = 0; i < mQueue.size(); ++i)
        {
            try {
                if(mQueue.get(i).getString("url").equals(url))
                {
                    mQueuePosition = i;
                    mNextQueuePosition = mQueuePosition + 1;
                    return i;
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return -1;
    }

    /**
     * Arms a one-time playlist re-resolution, but only when the backend asks for a retry and none
     * has been used for this track. It does not stop or advance anything; the next
     * onPlayerImpCompletion acts on mResolvePlaylist.
     */
    public void onPlayerImpError(boolean retry)
    {
        if(retry && mRetryOnError) {
            mRetryOnError = false;
            mResolvePlaylist = true;
        }
    }

    /**
     * If an error armed a retry, fetches the current item's url as a playlist. Otherwise it
     * advances to the next item, re-arming the retry and clearing the start offset. Past the last
     * item nothing is started, and mQueuePosition is left past the end.
     */
    public void onPlayerImpCompletion()
    {
        Log.i(TAG, "onPlayerImpCompletion: " + Integer.toString(mQueuePosition));
        if(mResolvePlaylist)
        {
            mResolvePlaylist = false;
            JSONObject obj = getCurrentItem();
            try {
                String url = obj.getString("url");
                // Covers streams that are really playlists without a telling extension. The
                // content type decides, and a non-playlist type fails the request, which calls
                // back here and this time advances.
                resolvePlaylistTrack(url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
        {
            mQueuePosition++;
            mRetryOnError = true;
            mStartPosition = 0;

            if(mQueuePosition < mQueue.size()) {
                resolveAndStartQueue(false);
            }
        }
    }

    public JSONObject getCurrentItem()
    {
        // Returns null once playback has run past the last item or the queue is empty.
        return (mQueuePosition < mQueue.size()) ? mQueue.get(mQueuePosition) : null;
    }

    public void requestPlayState(PlayStateCallback callback)
    {
        // With no backend the callback is never invoked; the media session's onPlay and onPause
        // therefore do nothing before the first track.
        if(mImp != null) {
            mImp.requestPlayState(callback);
        }
    }

    public void requestCurrentDuration(DurationCallback callback)
    {
        if(mImp != null) {
            mImp.requestDuration(callback);
        }
    }

    public void requestCurrentPosition(PositionCallback callback)
    {
        if(mImp != null) {
            mImp.requestPosition(callback);
        }
    }

    /**
     * A missing title is logged and reported as an empty string, as is the case with no current
     * item.
     */
    public String getCurrentTitle()
    {
        JSONObject obj = getCurrentItem();
        if(obj != null){
            try {
                return obj.getString("title");
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return "";
    }

    /**
     * Same rules as getCurrentTitle, applied to the artist field.
     */
    public String getCurrentArtist()
    {
        JSONObject obj = getCurrentItem();
        if(obj != null){
            try {
                return obj.getString("artist");
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return "";
    }

    /**
     * Unlike title and artist, missing artwork is reported as null.
     */
    public String getCurrentArtwork()
    {
        JSONObject obj = getCurrentItem();
        if(obj != null && obj.has("artwork"))
        {
            try {
                return obj.getString("artwork");
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return null;
    }

    public String getCurrentIcon()
    {
        JSONObject obj = getCurrentItem();
        if(obj != null && obj.has("icon"))
        {
            try {
                return obj.getString("icon");
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return null;
    }

    public void togglePlayState() {
        if(mImp != null) {
            mImp.togglePlayState();
        }
    }

    public boolean canPlay() {
        // False until a backend exists; afterwards the backend decides, and the Spotify and remote
        // backends always say true.
        return (mImp != null) && mImp.canPlay();
    }

    /**
     * Example: with three items, positions 0 and 1 give true and position 2 gives false.
     */
    public boolean canSkipNext() {
        return !mQueue.isEmpty() && mQueuePosition < (mQueue.size() - 1);
    }

    public boolean canSkipPrevious() {
        return !mQueue.isEmpty() && mQueuePosition > 0;
    }

    /**
     * Sets the expected next index, then lets the backend skip. A backend that cannot skip by
     * itself returns false, and the service advances through onPlayerImpCompletion. If a playlist
     * retry is pending, that completion performs the retry instead.
     */
    public void skipNext() {
        if (mImp != null && canSkipNext()) {
            mNextQueuePosition = mQueuePosition + 1;

            if (!mImp.next()) {
                onPlayerImpCompletion();
            }
        }
    }

    /**
     * When the backend cannot step back by itself, the service moves back one item, re-arms the
     * retry and starts at offset 0. The Spotify backend steps back within its own list, and the
     * position follows its TRACK_START event.
     */
    public void skipPrevious() {
        if (mImp != null && canSkipPrevious()) {
            mNextQueuePosition = Math.max(0, mQueuePosition - 1);

            if (!mImp.previous()) {
                mQueuePosition = mNextQueuePosition;

                mRetryOnError = true;
                mStartPosition = 0;

                if(mQueuePosition < mQueue.size()) {
                    resolveAndStartQueue(false);
                }
            }
        }
    }

    /**
     * Position in milliseconds, passed straight to the active backend; ignored when none exists.
     */
    public void seek(int position) {
        if(mImp != null) {
            mImp.seek(position);
        }
    }

}
