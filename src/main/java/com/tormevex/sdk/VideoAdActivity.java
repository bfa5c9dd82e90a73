/*
 * Plays a full-screen video ad described by a PlayInfo extra, then shows a landing page in a
 * WebView once playback completes. onCreate copies the tracking lists and page fields, then plays
 * the cached file named by the MD5 of the video URL, or else streams the URL. Player callbacks go
 * to the VideoListener held by VideoAdImpl, and the start, completion and click tracking URLs are
 * fired through ApiClient with no Response. An APK link, an APK download from the page, or a tap
 * with touch enabled stores an AdRecord, starts DownloadService and closes the screen. onDestroy
 * reports close or failure depending on videoCompleted and playFailed.
 */
package com.tormevex.sdk;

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
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import android.widget.ImageButton;

import com.tormevex.ad.core.AdKeys;
import com.tormevex.ad.core.PlayInfo;
import com.tormevex.ad.core.TrackParser;
import com.tormevex.ad.core.Utils;
import com.tormevex.ad.helper.UriHelper;
import com.tormevex.ad.net.ApiClient;
import com.tormevex.ad.util.AdLauncher;
import com.tormevex.ad.util.AdLogger;
import com.tormevex.ad.util.AdRecord;
import com.tormevex.ad.util.DeviceInfo;
import com.tormevex.ad.util.FileUtil;
import com.tormevex.ad.util.Md5Util;
import com.tormevex.ad.video.VideoPlayListener;
import com.tormevex.ad.video.VideoPlayer;
import com.tormevex.ad.video.VideoPlayerView;

import java.io.File;
import java.util.ArrayList;

public class VideoAdActivity extends Activity {

    /**
     * Also names the cache file: its MD5 plus .mp4, looked up in FileUtil.cacheDir.
     */
    private String videoUrl;
    /**
     * Copied from playInfo.getShowUrls and fired when the video completes.
     */
    private ArrayList<String> completeUrls;
    /**
     * Fired for APK downloads, touch-triggered downloads and every handled navigation except a
     * plain http(s) page.
     */
    private ArrayList<String> clickUrls;
    /**
     * Fired once, on the first onStart.
     */
    private ArrayList<String> startUrls;
    /**
     * These five lists are not fired here; they are joined into the AdRecord that reportEvent
     * stores.
     */
    private ArrayList<String> downloadStartUrls;
    private ArrayList<String> downloadTrackUrls;
    private ArrayList<String> installedTrackUrls;
    private ArrayList<String> installTrackUrls;
    private ArrayList<String> launchTrackUrls;
    /**
     * setupWebView loads htmlContent when it is non-empty, else pageUrl, else fallbackUrl.
     */
    private String htmlContent;
    private String pageUrl;
    private String fallbackUrl;
    /**
     * When true, lifting a finger on the WebView downloads fallbackUrl if it ends in .apk.
     */
    private boolean touchEnabled = false;
    /**
     * Stored in the AdRecord and sent to DownloadService under AdKeys.packageKey.
     */
    private String adId;
    private String extraInfo;
    private int adType;
    /**
     * When true, the close button is added during onCreate instead of after completion.
     */
    private boolean skippable = false;
    boolean startReported = false;

    private Context context;
    private WebView webView;
    private FrameLayout webContainer;
    private VideoPlayerView videoPlayer;
    private FrameLayout rootLayout;
    /**
     * Once true, onPause and onResume leave the player alone, and onDestroy reports close instead
     * of failure.
     */
    private boolean videoCompleted = false;
    // The failure is told to the listener once, where it happens.
    private boolean playFailed = false;
    /**
     * Created in onCreate, but it is added to rootLayout only by closeHandler.
     */
    private ImageButton closeButton;
    private PlayInfo playInfo;

    /**
     * Must run after the PlayInfo fields are copied, since it reads htmlContent, pageUrl and
     * fallbackUrl. Loading starts at once while the page is still hidden behind the video, so it
     * can be ready when playback ends.
     */
    private void setupWebView() {
        webView = new WebView(this);

        webView.setAnimationCacheEnabled(true);
        webView.setDrawingCacheEnabled(true);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.setVerticalScrollbarOverlay(true);
        CookieManager.getInstance().setAcceptCookie(true);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setGeolocationEnabled(true);
        // File-scheme access is turned off, including access from file URLs on API 16 and up.
        settings.setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setSaveFormData(true);
        settings.setAppCacheEnabled(false);
        // Serves any cached copy, even a stale one, and goes to the network only on a miss.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setLightTouchEnabled(true);
        settings.setSavePassword(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        }
        // 1024 * 1024 * 80 = 83,886,080 bytes, that is 80 MiB.
        settings.setAppCacheMaxSize(1024 * 1024 * 80);

        File cacheDirFile = getCacheDir();
        if (cacheDirFile != null)
            settings.setAppCachePath(cacheDirFile.getAbsolutePath());
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.setScrollBarSize(2);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        webView.setBackgroundColor(Color.WHITE);
        webView.setWebViewClient(new VideoWebViewClient());
        webView.setWebChromeClient(new VideoWebChromeClient());
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                AdLogger.debug("onDownloadStart ", " --> " + url + mimeType);
                // Only this exact MIME string starts a download; any other type is ignored and the
                // page stays open.
                if (mimeType.equals("application/vnd.android.package-archive")) {
                    // Stores and queues the download, fires the click URLs, then closes the
                    // screen, so onDestroy reports close or failure.
                    downloadApk(url);
                    trackUrls(clickUrls);
                    finish();
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        if (TextUtils.isEmpty(htmlContent)) {
            if (!TextUtils.isEmpty(pageUrl)) {
                webView.loadUrl(pageUrl);
            } else {
                webView.loadUrl(fallbackUrl);
            }
        } else {
            webView.loadDataWithBaseURL("", htmlContent, "text/html", "UTF-8", "");
        }
    }

    /**
     * Stores the AdRecord before starting the service, so the record exists under this URL and
     * adId when the service runs. The service is then started with action "b", the URL and adId.
     */
    private void downloadApk(String url) {
        reportEvent(context, url);
        Utils.showToast(context, "正在下载中...请稍候!");
        Bundle bundle = new Bundle();
        bundle.putString(AdKeys.lpgKey, url);
        bundle.putString(AdKeys.packageKey, adId);
        DownloadService.start(context, "b", bundle);
    }

    /**
     * Builds an AdRecord from this ad's tracking lists. AdLauncher.addRecord skips it when a
     * record with the same URL or adId already exists. packageName here is the host app's own
     * package, which saveRecord replaces when it runs. Any failure is only logged.
     */
    public void reportEvent(Context context, String url) {
        try {
            AdRecord record = new AdRecord();
            record.setDownloadUrl(url);
            if (!TextUtils.isEmpty(adId))
                record.setAdId(adId);
            record.setDownloadStartUrls(Utils.joinList(downloadStartUrls));
            record.setDownloadTrackUrls(Utils.joinList(downloadTrackUrls));
            record.setInstallTrackUrls(Utils.joinList(installTrackUrls));
            record.setAdType(adType);
            record.setExtraInfo(extraInfo);
            record.setPackageName(context.getPackageName());
            record.setDeviceId(DeviceInfo.getDeviceId());
            record.setInstalledTrackUrls(Utils.joinList(installedTrackUrls));
            record.setLaunchTrackUrls(Utils.joinList(launchTrackUrls));
            AdLauncher.addRecord(context, record);
        } catch (Exception e) {
            AdLogger.error(e.getMessage());
        }
    }

    /**
     * Fires one GET per URL with no Response, so each answer is parsed and dropped. A null list
     * throws, and the exception is only logged.
     */
    public void trackUrls(ArrayList<String> urls) {
        try {
            for (String url : urls)
                ApiClient.get(url, null, 260, new TrackParser(), null);
        } catch (Exception e) {
            AdLogger.error(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Adds the close button to the top right corner
    Handler closeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message 0 adds closeButton. A second add throws because the button already has
            // a parent, and the empty catch swallows it, so the button appears once even when both
            // skippable and completion send the message.
            if (msg.what == 0)
                try {
                    float dip = getResources().getDisplayMetrics().density;
                    int left = (int) (0 * dip);
                    // At a density of 2.0 the button is 58 px square; the top and right margins
                    // are a fixed 13 px, not scaled by density.
                    int size = (int) (29.0 * dip);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP
                            | Gravity.RIGHT);
                    params.setMargins(left, 13, 13, left);
                    rootLayout.addView(closeButton, params);
                    rootLayout.requestLayout();
                } catch (Exception e) {

                }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            context = this;
            // requestFeature must come before setContentView further down, or it throws.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            if (getIntent().hasExtra("play_info")) {//获取PlyInfo
                playInfo = (PlayInfo) getIntent().getSerializableExtra("play_info");
            }
            // finish only schedules the close, and onCreate goes on. A null playInfo then throws
            // at getVideoUrl; the outer catch reports a play failure.
            if (playInfo == null)
                finish();

            videoUrl = playInfo.getVideoUrl();
            // Here too the method continues; a null URL later throws in md5 and is caught by the
            // outer catch.
            if (videoUrl == null || "".equals(videoUrl))
                finish();
            // Each list is copied into a new ArrayList; a null list from PlayInfo makes addAll
            // throw, which ends in the outer catch.
            completeUrls = new ArrayList<>();
            completeUrls.addAll(playInfo.getShowUrls());
            clickUrls = new ArrayList<>();
            clickUrls.addAll(playInfo.getClickUrls());
            startUrls = new ArrayList<>();
            startUrls.addAll(playInfo.getStartUrls());
            downloadStartUrls = new ArrayList<>();
            downloadStartUrls.addAll(playInfo.getDownloadStartUrls());
            downloadTrackUrls = new ArrayList<>();
            downloadTrackUrls.addAll(playInfo.getDownloadTrackUrls());
            installedTrackUrls = new ArrayList<>();
            installedTrackUrls.addAll(playInfo.getInstalledTrackUrls());
            installTrackUrls = new ArrayList<>();
            installTrackUrls.addAll(playInfo.getInstallTrackUrls());
            launchTrackUrls = new ArrayList<>();
            launchTrackUrls.addAll(playInfo.getLaunchTrackUrls());
            htmlContent = playInfo.getHtmlContent();
            pageUrl = playInfo.getPageUrl();
            fallbackUrl = playInfo.getFallbackUrl();
            touchEnabled = playInfo.getTouchEnabled();
            adId = playInfo.getAdId();
            extraInfo = playInfo.getExtraInfo();
            adType = playInfo.getAdType();
            skippable = playInfo.getSkippable();

            rootLayout = new FrameLayout(this);
            rootLayout.setBackgroundColor(Color.BLACK);

            videoCompleted = false;
            webContainer = new FrameLayout(this);

            setupWebView();
            FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            webContainer.addView(webView, webParams);
            // Hidden until onComplete shows it; the video view added after it sits on top in the
            // FrameLayout.
            webContainer.setVisibility(View.GONE);
            rootLayout.addView(webContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            videoPlayer = new VideoPlayerView(this);
            rootLayout.addView(videoPlayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // A null cacheDir makes the File constructor throw, which the outer catch reports as a
            // play failure.
            File cacheDir = new File(FileUtil.cacheDir);
            // The name depends only on the URL, so any file saved as md5(url).mp4 in that folder
            // is played instead of streaming.
            String fileName = Md5Util.md5(videoUrl) + ".mp4";
            File file = new File(cacheDir, fileName);
            Uri uri = UriHelper.fromFile(context, file);
            // Play the cached file if present, otherwise stream from the URL
            if (file.exists())
                videoPlayer.setVideoUri(uri);
            else
                videoPlayer.setVideoUrl(videoUrl);


            // Preparation is asynchronous and source errors are posted, so no callback can arrive
            // before this listener is set.
            videoPlayer.setPlayListener(new VideoPlayListener() {
                @Override
                public void onComplete(VideoPlayer mediaPlayer) {
                    try {
                        if (VideoAdImpl.getInstance().getVideoAdListener() != null)
                            VideoAdImpl.getInstance().getVideoAdListener().onVideoAdPlayComplete();

                        // Set before the page is shown, so onPause, onResume and onDestroy act on
                        // the completed state.
                        videoCompleted = true;
                        videoPlayer.setVisibility(View.GONE);
                        webView.requestFocus();
                        webView.requestLayout();
                        webContainer.setVisibility(View.VISIBLE);
                        trackUrls(completeUrls);
                    } catch (Exception e) {
                        AdLogger.error(e.getMessage());
                    } finally {
                        // Placed in finally, so the close button still appears if the listener or
                        // tracking throws.
                        closeHandler.sendEmptyMessageDelayed(0, 0);
                    }
                }

                @Override
                public void onError(VideoPlayer mediaPlayer) {
                    if (VideoAdImpl.getInstance().getVideoAdListener() != null)
                        VideoAdImpl.getInstance().getVideoAdListener().onVideoAdPlayFailed("Video player error");
                    // Set before finish, so onDestroy does not report a second failure.
                    playFailed = true;
                    finish();
                }

                @Override
                public void onPrepared(VideoPlayer mediaPlayer) {

                }

                @Override
                public void onStart(VideoPlayer mediaPlayer) {
                    // Resuming after a pause calls onStart again; only the first start is tracked.
                    if (!startReported) {
                        trackUrls(startUrls);
                        startReported = true;
                    }
                }

                @Override
                public void onPause(VideoPlayer mediaPlayer) {

                }

                @Override
                public void onProgress(VideoPlayer mediaPlayer, int position, int duration) {
                    if (VideoAdImpl.getInstance().getVideoAdListener() != null)
                        VideoAdImpl.getInstance().getVideoAdListener().onVideoAdPlayProgress(position, duration);
                }
            });


            setContentView(rootLayout);

            try {
                closeButton = new ImageButton(context);

                // Looks up a drawable named tormevex_close in the host app's resources; id 0 means
                // none, and the button keeps its default background.
                int buttonId = context.getResources().getIdentifier("tormevex_close", "drawable", context.getPackageName());
                if (buttonId != 0)
                    closeButton.setBackgroundResource(buttonId);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            } catch (Exception e) {
                AdLogger.error(e.getMessage());
            }

            if (touchEnabled) {
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        try {
                            // Acts only on a finger lift. Unlike the other download paths, the
                            // clicks are fired before the download. A null fallbackUrl throws here
                            // and is only logged.
                            if (view == webView) {
                                switch (motionEvent.getAction()) {
                                    case MotionEvent.ACTION_UP: {
                                        String url = fallbackUrl;
                                        if (url.endsWith(".apk")) {
                                            trackUrls(clickUrls);
                                            downloadApk(url);
                                            finish();
                                        }
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            AdLogger.error(e.getMessage());
                        }
                        // Returning false lets the WebView handle the touch as well.
                        return false;
                    }
                });
            }
            if (skippable) {
                closeHandler.sendEmptyMessageDelayed(0, 0);
            }
        } catch (Exception e) {
            AdLogger.error(e.getMessage());
            if (VideoAdImpl.getInstance().getVideoAdListener() != null)
                VideoAdImpl.getInstance().getVideoAdListener().onVideoAdPlayFailed(e.getMessage());
            playFailed = true;
            finish();
        }
    }

    private class VideoWebChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            // The page gets no location: nobody is asked for it.
            callback.invoke(origin, false, false);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // While the activity is finishing, the alert is confirmed without showing a dialog.
            if (isFinishing()) {
                result.confirm();
                return true;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    VideoAdActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setMessage(message).setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }

                    });
            builder.create().show();
            // The script is released at once rather than when the button is pressed, so the page
            // runs on while the dialog is still up.
            result.confirm();

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // Every confirm() call is answered as accepted, and prompt() is confirmed without a
            // value.
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            VideoAdActivity.this.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            VideoAdActivity.this.setTitle(title);
            super.onReceivedTitle(view, title);
        }
    }

    private class VideoWebViewClient extends WebViewClient {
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
            // Cancelling stops the load of any page with a certificate error.
            handler.cancel();
        }

        /**
         * The scheme decides. An http(s) path ending in .apk, in any case, starts a download and
         * closes the screen; other http(s) URLs stay in this WebView. tel and sms open a matching
         * app and keep the ad open. Any other scheme opens through a browsable VIEW intent and
         * closes the ad.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Uri uri = Uri.parse(url);
                // A URL without a scheme gives null here; the exception is caught and the default
                // handling applies.
                String scheme = uri.getScheme().toLowerCase();

                if (scheme.equals("http") || scheme.equals("https")) {
                    String path = uri.getPath().toLowerCase();
                    if (path.endsWith(".apk")) {
                        AdLogger.debug("shouldOverrideUrlLoading ", " --> " + url);
                        trackUrls(clickUrls);
                        downloadApk(url);
                        finish();
                        return true;
                    }

                    // The URL is loaded here, and the false returned below also lets the WebView
                    // go on with the same navigation.
                    view.loadUrl(url);
                } else if (scheme.equals("tel")) {
                    trackUrls(clickUrls);
                    Intent dial = new Intent();
                    dial.setAction(Intent.ACTION_VIEW);
                    dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dial.setData(Uri.parse(url));
                    // If no app handles the intent, startActivity throws; the catch falls through
                    // to the default handling after the click URLs have already been fired.
                    context.startActivity(dial);
                    return true;
                } else if (scheme.equals("sms")) {
                    trackUrls(clickUrls);
                    Intent sms = new Intent();
                    sms.setAction(Intent.ACTION_VIEW);
                    sms.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sms.setData(Uri.parse(url));
                    context.startActivity(sms);
                    return true;
                } else {
                    trackUrls(clickUrls);
                    Intent other = new Intent();
                    other.setAction(Intent.ACTION_VIEW);
                    other.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Without a component the intent stays implicit, so the system resolves it by
                    // its data scheme.
                    other.setComponent(null);
                    other.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    other.setData(Uri.parse(url));
                    context.startActivity(other);
                    finish();
                    return true;
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if (videoPlayer != null) {
                // A completed video reports close. An unfinished one reports failure unless one
                // was already reported, so closing early through the button counts as a play
                // failure.
                if (videoCompleted) {
                    if (VideoAdImpl.getInstance().getVideoAdListener() != null)
                        VideoAdImpl.getInstance().getVideoAdListener().onVideoAdClose();
                } else if (!playFailed) {
                    if (VideoAdImpl.getInstance().getVideoAdListener() != null)
                        VideoAdImpl.getInstance().getVideoAdListener().onVideoAdPlayFailed("Video play error");
                }
                videoPlayer.release();
                videoPlayer = null;
            }
            if (webView != null)
                webView.destroy();
            System.gc();
        } catch (Throwable e) {

        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are not passed to super, so the default back handling in Activity.onKeyDown
        // does not run for them.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After completion the page is showing, and the player is left alone.
        if (videoPlayer != null && !videoCompleted)
            videoPlayer.pause();
    }

    @Override
    protected void onResume() {
        // On the first resume the player is not prepared yet, so resume does nothing; onPrepared
        // starts playback instead.
        if (videoPlayer != null && !videoCompleted)
            videoPlayer.resume();
        super.onResume();
    }
}
