/*
 * Clicks go up to the host activity through OnFragmentInteractionListener, which is captured in
 * onAttach and cleared in onDetach. Player state comes down through "currentItem" local
 * broadcasts, and the receiver is registered only while the view exists: added in onCreateView,
 * removed in onDestroyView. The public on* methods update the views and are also what the receiver
 * calls. The view fields are set in onCreateView, so those methods must not run before it.
 */
package com.selnobex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

/**
 * The mini player at the bottom of the home screen: follows PlayerService's "currentItem" broadcasts.
 */
public class ToolbarFragment extends Fragment {
    /**
     * Click handlers call this without a null check, so they are valid only while the fragment is
     * attached.
     */
    private OnFragmentInteractionListener mListener;
    private TextView mTitleView;
    private TextView mArtistView;
    private NetworkImageView mIconView;
    private ImageButton mPlayButton;
    private ImageButton mNextButton;
    private ImageButton mPreviousButton;

    /**
     * The host activity must implement this; onAttach fails otherwise.
     */
    public interface OnFragmentInteractionListener {
        void onToolbarShowPlayer();
        void onToolbarTogglePlaying();
        void onToolbarSkipNext();
        void onToolbarSkipPrevious();
    }

    /**
     * Applies only the extras present. Unlike the player screen, it reads only "icon", never
     * "artwork", and ignores duration and position.
     */
    private final BroadcastReceiver mCurrentItemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("title")) {
                onCurrentTitle(intent.getStringExtra("title"));
            }
            if (intent.hasExtra("artist")) {
                onCurrentArtist(intent.getStringExtra("artist"));
            }
            if (intent.hasExtra("icon")) {
                onCurrentIcon(intent.getStringExtra("icon"));
            }
            if (intent.hasExtra("canPlay")) {
                onCanPlay(intent.getBooleanExtra("canPlay", false));
            }
            if (intent.hasExtra("isPlaying")) {
                onIsPlaying(intent.getBooleanExtra("isPlaying", false));
            }
            if (intent.hasExtra("canSkipNext")) {
                mNextButton.setEnabled(intent.getBooleanExtra("canSkipNext", false));
            }
            if (intent.hasExtra("canSkipPrevious")) {
                mPreviousButton.setEnabled(intent.getBooleanExtra("canSkipPrevious", false));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_toolbar, container, false);
        mTitleView = (TextView)view.findViewById(R.id.toolbarTitleView);
        mArtistView = (TextView)view.findViewById(R.id.toolbarArtistView);
        mIconView = (NetworkImageView)view.findViewById(R.id.toolbarIconView);
        mPlayButton = (ImageButton)view.findViewById(R.id.toolbarPlayButton);
        mNextButton = (ImageButton)view.findViewById(R.id.toolbarNextButton);
        mPreviousButton = (ImageButton)view.findViewById(R.id.toolbarPreviousButton);

        // A tap anywhere on the toolbar outside the three buttons opens the full player.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onToolbarShowPlayer();
            }
        });
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onToolbarTogglePlaying();
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onToolbarSkipNext();
            }
        });
        mPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onToolbarSkipPrevious();
            }
        });

        // getActivity is not null here, because onCreateView runs only while the fragment is
        // attached.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mCurrentItemReceiver, new IntentFilter("currentItem"));
        return view;
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onCreateView, so a recreated view registers again
        // without doubling receivers.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCurrentItemReceiver);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here with a message naming it,
            // instead of later on the first click.
            mListener = (OnFragmentInteractionListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void onCurrentTitle(String title) {
        mTitleView.setText(title);
    }

    public void onCurrentArtist(String artist) {
        mArtistView.setText(artist);
    }

    public void onCurrentIcon(String icon) {
        // Uses the shared image loader from AppController, the same loader the player screen uses.
        mIconView.setImageUrl(icon, AppController.getInstance().getImageLoader());
    }

    public void onCanPlay(boolean canPlay) {
        mPlayButton.setEnabled(canPlay);
    }

    public void onIsPlaying(boolean playing) {
        // The same play and pause icons as the full player screen.
        mPlayButton.setImageResource(playing ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp);
    }
}
