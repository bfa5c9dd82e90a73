/*
 * setVideoUri or setVideoUrl sets the source and prepares asynchronously. The prepared listener
 * sets the prepared flag and calls resume. resume starts playback and posts progressTask, which
 * reposts itself while the player plays. Pause, completion, errors and release each remove the
 * pending task, so progress reports stop. The surface callbacks attach and detach the display, so
 * frames show only while the surface exists.
 */
package com.tormevex.ad.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tormevex.ad.util.AdLogger;

/**
 * Plays one video with android.media.MediaPlayer on its surface, starting as soon as it is
 * prepared, and reports to the VideoPlayListener: start, progress every PROGRESS_MILLIS while it
 * plays, pause, completion and errors.
 */
public class VideoPlayerView extends SurfaceView implements SurfaceHolder.Callback {
    private static final int PROGRESS_MILLIS = 500;
    private final VideoPlayer player = new VideoPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoPlayListener listener;
    /**
     * Guards pause, resume and progress, because MediaPlayer calls such as isPlaying are not valid
     * before preparation or after release.
     */
    private boolean prepared;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once playback is no longer active, so the loop ends on its
            // own.
            if (prepared && player.isPlaying()) {
                if (listener != null)
                    listener.onProgress(player, player.getCurrentPosition(), player.getDuration());
                handler.postDelayed(this, PROGRESS_MILLIS);
            }
        }
    };

    public VideoPlayerView(Context context) {
        super(context);
        getHolder().addCallback(this);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (listener != null)
                    listener.onPrepared(player);
                // Playback starts by itself once prepared, and the listener gets onPrepared before
                // onStart.
                resume();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progressTask);
                if (listener != null)
                    listener.onComplete(player);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AdLogger.error("video error " + what + " " + extra);
                handler.removeCallbacks(progressTask);
                if (listener != null)
                    listener.onError(player);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
    }

    public void setPlayListener(VideoPlayListener listener) {
        this.listener = listener;
    }

    /**
     * A player takes setDataSource only once, in its idle state; a second call throws and goes to
     * fail.
     */
    public void setVideoUri(Uri uri) {
        try {
            player.setDataSource(getContext(), uri);
            player.prepareAsync();
        } catch (Exception e) {
            fail(e);
        }
    }

    public void setVideoUrl(String url) {
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            fail(e);
        }
    }

    private void fail(Exception e) {
        AdLogger.error("video source: " + e.getMessage());
        // The error is posted rather than called directly, so setVideoUri or setVideoUrl returns
        // before the listener reacts, for example by finishing the activity.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onError(player);
            }
        });
    }

    public void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
            handler.removeCallbacks(progressTask);
            if (listener != null)
                listener.onPause(player);
        }
    }

    public void resume() {
        // Called both from onPrepared and from the host's onResume; before preparation the
        // prepared check makes it do nothing.
        if (prepared && !player.isPlaying()) {
            player.start();
            if (listener != null)
                listener.onStart(player);
            handler.post(progressTask);
        }
    }

    public void release() {
        handler.removeCallbacks(progressTask);
        // Clearing prepared before release makes any later pause, resume or progress run skip the
        // released player.
        prepared = false;
        player.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Preparation can finish before the surface exists; the display is attached here whenever
        // the surface is created.
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        player.setDisplay(null);
    }
}
