/*
 * Binds to PlayerService without the auto-create flag, so it connects only while that service
 * exists. On connection it pulls the current track, button states, play state and duration. After
 * that, "currentItem" local broadcasts push changes, and while the activity is resumed a runnable
 * polls the position once a second. The seek bar is measured in milliseconds; while the user drags
 * it, polling stops so the thumb is not moved under the finger.
 */
package com.selnobex;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

/**
 * The player screen: the current track of PlayerService with its controls and a seek bar.
 */
public class PlayerActivity extends AppCompatActivity {
    /**
     * Null until bound and after the service disconnects; every click handler and the poller check
     * it.
     */
    private PlayerService mPlayer;
    private TextView mTitleView;
    private TextView mArtistView;
    private NetworkImageView mArtworkView;
    private ImageButton mPlayButton;
    private ImageButton mNextButton;
    private ImageButton mPreviousButton;
    private SeekBar mSeekBar;
    private TextView mPositionView;
    private TextView mDurationView;
    /**
     * Created with the activity on the main thread, so the runnables it posts run there.
     */
    private final Handler mHandler = new Handler();

    /**
     * Keeps running even while mPlayer is null, so polling starts by itself once the service
     * binds.
     */
    private final Runnable mPositionUpdater = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null) {
                mPlayer.requestCurrentPosition(new PlayerService.PositionCallback() {
                    @Override
                    public void onCurrentPosition(int positionInMs, int durationInMs) {
                        showDuration(durationInMs);
                        showPosition(positionInMs);
                    }
                });
            }
            // The runnable always reposts itself, so it stops only through removeCallbacks in
            // onPause or when a drag starts.
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * A broadcast may carry only some extras, and only the ones present are applied.
     */
    private final BroadcastReceiver mCurrentItemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("title")) {
                mTitleView.setText(intent.getStringExtra("title"));
            }
            if (intent.hasExtra("artist")) {
                mArtistView.setText(intent.getStringExtra("artist"));
            }
            // Artwork takes precedence over the icon; when only "icon" is present, artwork is null
            // and the icon is shown.
            if (intent.hasExtra("artwork") || intent.hasExtra("icon")) {
                String artwork = intent.getStringExtra("artwork");
                showArtwork(artwork != null ? artwork : intent.getStringExtra("icon"));
            }
            if (intent.hasExtra("canPlay")) {
                mPlayButton.setEnabled(intent.getBooleanExtra("canPlay", false));
            }
            if (intent.hasExtra("isPlaying")) {
                showPlaying(intent.getBooleanExtra("isPlaying", false));
            }
            if (intent.hasExtra("canSkipNext")) {
                mNextButton.setEnabled(intent.getBooleanExtra("canSkipNext", false));
            }
            if (intent.hasExtra("canSkipPrevious")) {
                mPreviousButton.setEnabled(intent.getBooleanExtra("canSkipPrevious", false));
            }
            if (intent.hasExtra("duration")) {
                showDuration(intent.getIntExtra("duration", 0));
            }
            if (intent.hasExtra("position")) {
                showPosition(intent.getIntExtra("position", 0));
            }
        }
    };

    private final ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only for the local binder that PlayerService returns in the same
            // process.
            mPlayer = ((PlayerService.PlayerBinder)service).getService();

            mTitleView.setText(mPlayer.getCurrentTitle());
            mArtistView.setText(mPlayer.getCurrentArtist());
            String artwork = mPlayer.getCurrentArtwork();
            showArtwork(artwork != null ? artwork : mPlayer.getCurrentIcon());
            mPlayButton.setEnabled(mPlayer.canPlay());
            mNextButton.setEnabled(mPlayer.canSkipNext());
            mPreviousButton.setEnabled(mPlayer.canSkipPrevious());
            // Play state and duration arrive through callbacks instead of being returned at once.
            mPlayer.requestPlayState(new PlayerService.PlayStateCallback() {
                @Override
                public void onCurrentPlayState(boolean playing) {
                    showPlaying(playing);
                }
            });
            mPlayer.requestCurrentDuration(new PlayerService.DurationCallback() {
                @Override
                public void onCurrentDuration(int duration) {
                    showDuration(duration);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The system calls this when the service is lost unexpectedly, not on unbindService.
            mPlayer = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        mTitleView = (TextView)findViewById(R.id.playerTitleView);
        mArtistView = (TextView)findViewById(R.id.playerArtistView);
        mArtworkView = (NetworkImageView)findViewById(R.id.playerArtworkView);
        mPlayButton = (ImageButton)findViewById(R.id.playerPlayButton);
        mNextButton = (ImageButton)findViewById(R.id.playerNextButton);
        mPreviousButton = (ImageButton)findViewById(R.id.playerPreviousButton);
        mSeekBar = (SeekBar)findViewById(R.id.playerSeekBar);
        mPositionView = (TextView)findViewById(R.id.playerPositionView);
        mDurationView = (TextView)findViewById(R.id.playerDurationView);

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    mPlayer.togglePlayState();
                }
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    mPlayer.skipNext();
                }
            }
        });
        mPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    mPlayer.skipPrevious();
                }
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the label here; showPosition already sets it for programmatic
                // changes.
                if (fromUser) {
                    mPositionView.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops polling so position updates do not move the thumb during a drag.
                mHandler.removeCallbacks(mPositionUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPlayer != null) {
                    mPlayer.seek(seekBar.getProgress());
                }
                // Polling restarts one second after the drag ends instead of at once.
                mHandler.postDelayed(mPositionUpdater, 1000);
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(mCurrentItemReceiver, new IntentFilter("currentItem"));
        // Flag 0 omits BIND_AUTO_CREATE, so the connection waits until the service is created some
        // other way.
        bindService(new Intent(this, PlayerService.class), mPlayerConnection, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polls at once on resume; onPause removes the runnable again.
        mHandler.post(mPositionUpdater);
    }

    @Override
    protected void onPause() {
        mHandler.removeCallbacks(mPositionUpdater);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Paired with bindService in onCreate; the receiver is removed in the same place.
        unbindService(mPlayerConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCurrentItemReceiver);
        super.onDestroy();
    }

    private void showArtwork(String url) {
        mArtworkView.setImageUrl(url, AppController.getInstance().getImageLoader());
    }

    private void showPlaying(boolean playing) {
        mPlayButton.setImageResource(playing ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp);
    }

    private void showDuration(int durationInMs) {
        // A negative duration such as -1 makes the bar's maximum 0.
        mSeekBar.setMax(Math.max(0, durationInMs));
        mDurationView.setText(formatTime(durationInMs));
    }

    /**
     * Negative positions are clamped to 0 on the bar, and formatTime shows them as "0:00".
     */
    private void showPosition(int positionInMs) {
        mSeekBar.setProgress(Math.max(0, positionInMs));
        mPositionView.setText(formatTime(positionInMs));
    }

    /**
     * 125000 ms gives 125 s, shown as "2:05". Minutes do not roll into hours, so 3723000 ms shows
     * as "62:03".
     */
    private static String formatTime(int ms) {
        int seconds = Math.max(0, ms) / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
