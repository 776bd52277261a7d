/*
 * Plays a video in a loop with a MediaController attached, remembers the position on pause and
 * seeks back to it on resume once the player has been prepared.
 */
package com.mt.downloader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * A VideoView with playback controls that follows the page's pause / resume / destroy.
 */
public class SpecialVideoView extends VideoView {

    /**
     * Position saved by onPause; setVideoPath zeroes it so a new video starts at the beginning.
     */
    private int mPosition;
    private boolean mPrepared;

    public SpecialVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMediaController(new MediaController(context));
        setOnPreparedListener(mp -> {
            mPrepared = true;
            mp.setLooping(true);
        });
    }

    @Override
    public void setVideoPath(String path) {
        mPosition = 0;
        super.setVideoPath(path);
        start();
    }

    public void onPause() {
        if (isPlaying()) {
            mPosition = getCurrentPosition();
            pause();
        }
    }

    public void onResume() {
        // Before the first prepare there is nothing to resume; onDestroy clears the flag again.
        if (mPrepared && !isPlaying()) {
            if (mPosition > 0) {
                seekTo(mPosition);
            }
            start();
        }
    }

    public void onDestroy() {
        stopPlayback();
        mPrepared = false;
    }
}
