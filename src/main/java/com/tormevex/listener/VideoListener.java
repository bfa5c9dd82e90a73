package com.tormevex.listener;

/** Implemented by the host app to follow the VideoAd. */
public interface VideoListener {
    void onVideoAdReady();

    void onVideoAdFailed(String msg);

    void onVideoAdPlayProgress(int position, int duration);

    void onVideoAdPlayComplete();

    void onVideoAdPlayFailed(String msg);

    void onVideoAdClose();
}
