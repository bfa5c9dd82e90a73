package com.tormevex.ad.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tormevex.ad.common.AdInfo;
import com.tormevex.ad.net.ApiClient;

/**
 * The interstitial's client: reports page start and finish to listener, and turns a tap on a link
 * into a click: the click URLs are sent, the interstitial closes and AdActivity opens the link.
 */
public class AdWebViewClient extends WebViewClient {
    public WebViewListener listener;
    private final Context context;
    private AdInfo adInfo;

    public AdWebViewClient(Context context) {
        this.context = context;
    }

    public void setAd(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (listener != null)
            listener.onPageStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (listener != null)
            listener.onPageFinished(view);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        for (String clickUrl : adInfo.clickUrls)
            ApiClient.get(clickUrl, null, 260, new TrackParser(), null);
        InterstitialWindow.dismiss(true);
        Intent intent = new Intent(context, AdActivity.class);
        intent.putExtra("url", url);
        intent.putExtra(AdKeys.packageKey, adInfo.packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
