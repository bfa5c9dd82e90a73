package com.tormevex.listener;

/** Implemented by the host app to follow an InterstitialAd. */
public interface InterstitialListener {
    void onInterstitialAdReady();

    void onInterstitialAdShow();

    void onInterstitialAdClose();

    void onInterstitialAdFailed(String msg);
}
