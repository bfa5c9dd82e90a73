/*
 * Shows an ad page full-screen in a WebView opened from the intent's "url" extra, with a small
 * spinner and a top-right close button layered over it in a FrameLayout. WebClient routes the
 * links the page follows by scheme: web links stay in the view, while paths ending in .apk go to
 * downloadApk. DownloadService then receives the URL, and the activity finishes. APK downloads the
 * WebView starts itself take the same route. ChromeClient answers JavaScript dialogs and
 * geolocation requests and drives the spinner from load progress. The static adFinished flag is
 * reset in onCreate and set by an APK link or by messageHandler, and it decides whether the back
 * key is honored.
 */
package com.tormevex.ad.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.tormevex.ad.util.AdLauncher;
import com.tormevex.ad.util.AdLogger;
import com.tormevex.ad.util.AdRecord;
import com.tormevex.ad.util.AppUtil;
import com.tormevex.sdk.DownloadService;

import java.io.File;

public class AdActivity extends Activity implements DownloadListener {

    private WebView webView;

    /**
     * Static and volatile, so every instance shares it. onCreate resets it to false, and while it
     * is false onKeyDown swallows the back key.
     */
    private static volatile boolean adFinished = false;

    /**
     * Set to this in onCreate and used as the Context for toasts, intents and the download
     * service.
     */
    private Activity hostActivity;

    ProgressBar progressBar;

    FrameLayout rootLayout;

    String adId;

    /**
     * Reset to 0 on each onCreate.
     */
    public static long loadStartTime = 0;

    /**
     * Steps run in this order: the click is recorded and launched through recordAndLaunch, a
     * "downloading" toast is shown, then the service starts with the URL under AdKeys.lpgKey and
     * an empty package under AdKeys.packageKey. Both callers finish the activity right after, so
     * the service carries the download.
     */
    private void downloadApk(String url) {
        recordAndLaunch(hostActivity, url);
        Utils.showToast(hostActivity, "正在下载中...请稍候!");
        Bundle bundle = new Bundle();
        bundle.putString(AdKeys.lpgKey, url);
        bundle.putString(AdKeys.packageKey, "");
        DownloadService.start(hostActivity, "b", bundle);
    }

    /**
     * Posts a low-profile request on the main looper, then reapplies it 2000 ms after the bars
     * report fully visible again. Only a flags value exactly equal to View.VISIBLE (0) triggers
     * the repost. Below Honeycomb nothing happens.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable doHideWork = new Runnable() {

                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void run() {
                    // Dims the system bars
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            };
            handler.post(doHideWork);
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                public void onSystemUiVisibilityChange(int flags) {
                    if (flags == View.VISIBLE)
                        handler.postDelayed(doHideWork, 2000);
                }
            });
        }
    }

    /*
     * 记录和跳转
     */

    public void recordAndLaunch(Context context, String lpg) {
        // Any exception here is only logged, so a failed record never stops the download that
        // follows it.
        try {
            AdRecord adRecord = new AdRecord();
            // Without an ad id from the intent the record carries none, but adId is still passed
            // to launch, possibly null.
            if (!TextUtils.isEmpty(adId))
                adRecord.setAdId(adId);
            adRecord.setDownloadUrl(lpg);
            AdLauncher.launch(context, adRecord, adId);
        } catch (Exception e) {
            AdLogger.error(e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = this;

        try {
            // The flag is static, so without this reset it would carry over from the previous ad
            // shown.
            adFinished = false;
            loadStartTime = 0;
            // Window flags and requestFeature must come before setContentView below, since
            // requesting a feature after content is set throws.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The package extra is reused as the ad id for recording clicks.
            if (getIntent().hasExtra(AdKeys.packageKey))
                adId = getIntent().getStringExtra(AdKeys.packageKey);
            String url = getIntent().getStringExtra("url");

            AdLogger.debug("AdActivity", url);
            progressBar = new ProgressBar(hostActivity, null, android.R.attr.progressBarStyleSmallInverse);
            FrameLayout mainFrame = new FrameLayout(this);

            rootLayout = new FrameLayout(this);
            rootLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            webView = new WebView(this);
            webView.setAnimationCacheEnabled(true);
            webView.setDrawingCacheEnabled(true);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(true);
            webView.setVerticalScrollbarOverlay(true);

            CookieManager.getInstance().setAcceptCookie(true);
            WebSettings webSetting = webView.getSettings();
            webSetting.setJavaScriptEnabled(true);
            webSetting.setDefaultTextEncodingName("utf-8");
            webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
            webSetting.setGeolocationEnabled(true);
            webSetting.setAllowFileAccess(true);
            webSetting.setSaveFormData(true);
            webSetting.setAppCacheEnabled(false);
            // Cached copies are used even when stale; the network is tried only on a cache miss.
            webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSetting.setLightTouchEnabled(true);

            webSetting.setLoadWithOverviewMode(true);
            webSetting.setUseWideViewPort(true);
            webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSetting.setDomStorageEnabled(true);
            webSetting.setDatabaseEnabled(true);
            // Before KitKat the database path has to be set for database storage to work; later
            // versions ignore it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webSetting.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
            }
            // 80 * 1024 * 1024 = 83,886,080 bytes.
            webSetting.setAppCacheMaxSize(80 * 1024 * 1024);
            File cacheDir = getCacheDir();
            if (cacheDir != null)
                webSetting.setAppCachePath(cacheDir.getAbsolutePath());
            webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webSetting.setSavePassword(true);
            webSetting.setSupportZoom(true);
            webSetting.setBuiltInZoomControls(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webSetting.setAllowFileAccessFromFileURLs(false);
                webSetting.setAllowUniversalAccessFromFileURLs(false);
                webView.setScrollBarSize(2);
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null); // 硬件加速
            }
            // Clients and the download listener are attached before loadUrl, so the very first
            // navigation and any immediate download are already routed.
            webView.setWebViewClient(new WebClient());
            webView.setWebChromeClient(new ChromeClient());
            webView.setDownloadListener(this);
            webView.loadUrl(url);
            webView.setBackgroundColor(Color.WHITE);
            LayoutParams webLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            
            rootLayout.addView(webView, webLayoutParams);

            AdLogger.debug("------------------------------", url);
            // The spinner is 66 raw pixels, not density-scaled, and is centered over the page.
            int progressSize = 66;
            LayoutParams progressLayoutParams = new LayoutParams(progressSize, progressSize,
                                                                 Gravity.CENTER);
            rootLayout.addView(progressBar, progressLayoutParams);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            int leftMargin = 0;
            int bottomMargin = 0;

            // The close button has its own catch, so a failure here still leaves the page and
            // spinner in place.
            try {
                ImageButton closeImageBtn = new ImageButton(hostActivity);
                // 图片路径
                int closeResId = hostActivity.getResources().getIdentifier("tormevex_close", "drawable", hostActivity.getPackageName());

                // getIdentifier returns 0 when the host app has no drawable named tormevex_close,
                // and the button then keeps its default background.
                if (closeResId != 0) {
                    closeImageBtn.setBackgroundResource(closeResId);
                }
                // Both margins multiply the density by 0.0, so they are 0 on any screen.
                leftMargin = (int) (dm.density * 0.0);
                bottomMargin = (int) (dm.density * 0.0);

                // This is 34 dp in pixels: at density 2.0 it gives 68 px.
                int size = (int) (34.0 * dm.density);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size, Gravity.RIGHT | Gravity.TOP);

                // The top and right margins are 25 raw pixels and are not scaled by density.
                layoutParams.setMargins(leftMargin, 25, 25, bottomMargin);

                rootLayout.addView(closeImageBtn, layoutParams);
                closeImageBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            mainFrame.addView(rootLayout);
            setContentView(mainFrame);

            hideSystemUi();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Only the APK MIME type is acted on; other downloads are ignored and the page stays.
        // Unlike the link path, this path leaves adFinished unchanged.
        String apkMime = "application/vnd.android.package-archive";
        if (mimetype.equals(apkMime)) {
            downloadApk(url);
            finish();
        }
    }

    private class WebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Uri uri = Uri.parse(url);
                final String scheme = uri.getScheme().toLowerCase();
                if (scheme.equals("http") || scheme.equals("https")) {
                    if (uri.getPath().toLowerCase().endsWith(".apk")) {
                        downloadApk(url);
                        adFinished = true;
                        finish();
                        return true;
                    }
                    view.loadUrl(url);
                    return true;
                } else if (scheme.equals("tel")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(url));
                    hostActivity.startActivity(intent);
                    return true;
                } else if (scheme.equals("sms")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(url));
                    hostActivity.startActivity(intent);
                    return true;
                } else {
                    // For other schemes the view intent is started only if AppUtil finds a
                    // handler. CLEAR_TASK with NEW_TASK starts the handler in a fresh task.
                    Intent bootIntent = new Intent(Intent.ACTION_VIEW, uri);
                    if (AppUtil.isIntentAvailable(hostActivity, bootIntent)) {
                        bootIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        bootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        hostActivity.startActivity(bootIntent);
                        finish();
                        return true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Unhandled URLs fall through to the default, which lets the WebView load them itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
        }

        /**
         * The denial is not retained, so the page may ask again later.
         */
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            // The page gets no location: nobody is asked for it.
            callback.invoke(origin, false, false);
        }

        /**
         * The message dialog appears only while the activity is alive. The result is confirmed at
         * once either way, so the page's script continues without waiting for the button.
         */
        public boolean onJsAlert(WebView view, final String url, String message, final JsResult result) {
            Log.e("onJsAlert " + isFinishing(), isDestroyed() + " onJsAlert:" + message);
            if (!isDestroyed() && !isFinishing()) {
                new AlertDialog.Builder(AdActivity.this).setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
            }
            result.confirm();
            return true;
        }

        /**
         * Every confirm() is answered as if OK were pressed, and nothing is shown.
         */
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            Log.e("onJsConfirm", "onJsConfirm:" + message);
            result.confirm();
            return true;
        }

        /**
         * prompt() is confirmed without showing any input to the user.
         */
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            Log.e("onJsPrompt", "onJsPrompt:" + message);
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            AdActivity.this.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
            // At 100 the spinner hides. A later load reporting less than 100 shows it again, so it
            // reappears for each new page.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            AdActivity.this.setTitle(title);
            super.onReceivedTitle(view, title);
        }
    }

    /**
     * While adFinished is false, back returns false without calling super, so the base activity
     * never handles the press and the ad stays; the close button remains the way out. Once
     * adFinished is set, back first walks the WebView history, then reaches the default behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!adFinished) {
                return false;
            }
            if (webView.canGoBack()) {
                webView.goBack();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Destroying the WebView releases its resources before the activity itself is destroyed.
        if (webView != null)
            webView.destroy();
        super.onDestroy();
    }

    /**
     * Message 0 adds closeButton to the top-left of rootLayout. adFinished is set in finally, so
     * the back key becomes active even if adding the button fails.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                try {
                    float density = getResources().getDisplayMetrics().density;
                    // The density is multiplied by 0.0, so both margins are 0.
                    double margin = 0.0 * density;
                    int rightMargin = (int) margin;
                    int bottomMargin = (int) margin;
                    // This is 50 dp: at density 3.0 it gives 150 px, with 10 raw pixels of margin
                    // on the top and left.
                    int size = (int) (50.0 * density);

                    LayoutParams layoutParams = new LayoutParams(size, size, Gravity.TOP | Gravity.LEFT);
                    layoutParams.setMargins(10, 10, rightMargin, bottomMargin);
                    rootLayout.addView(closeButton, layoutParams);
                    rootLayout.requestLayout();
                } catch (Exception e) {
                    // ignored
                } finally {
                    adFinished = true;
                }
            }
        }
    };

    /**
     * Read only by messageHandler, which places it over the page.
     */
    ImageButton closeButton;
}
