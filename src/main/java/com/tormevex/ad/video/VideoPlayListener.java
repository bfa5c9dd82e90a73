/*
 * Callbacks a VideoPlayerView makes as its player prepares, starts, pauses, reports progress,
 * completes or fails.
 */
package com.tormevex.ad.video;

public interface VideoPlayListener {
    void onPrepared(VideoPlayer player);

    void onStart(VideoPlayer player);

    void onPause(VideoPlayer player);

    void onProgress(VideoPlayer player, int position, int duration);

    void onComplete(VideoPlayer player);

    void onError(VideoPlayer player);
}
