package com.tormevex.ad.common;

import android.content.Context;
import android.webkit.WebView;

import com.tormevex.listener.InterstitialListener;

/** The web view that holds an interstitial's page and the ad it shows. */
public class AdWebView extends WebView {
    private AdInfo adInfo;
    private InterstitialListener listener;

    public AdWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    public void setAd(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public void setInterstitialAdListener(InterstitialListener listener) {
        this.listener = listener;
    }
}
