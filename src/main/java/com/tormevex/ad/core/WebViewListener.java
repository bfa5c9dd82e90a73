/*
 * Page start and finish callbacks that AdWebViewClient forwards to its listener.
 */
package com.tormevex.ad.core;

import android.webkit.WebView;

public interface WebViewListener {
    void onPageStarted();

    void onPageFinished(WebView webView);
}
