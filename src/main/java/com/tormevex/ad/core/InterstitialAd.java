/*
 * Requests one interstitial from the ad server, renders the returned HTML in an AdWebView and
 * shows it in a centered, dimmed window through InterstitialWindow. load() checks the network, the
 * per-placement config and the request gap, then posts the request. For a code 0 result,
 * onResponse builds a fresh AdWebView, and WebPageListener marks the ad ready when its page
 * finishes loading. show(Activity) sizes the web view to the screen, adds a close button, and
 * posts the display and impression tracking to the main looper. The gap between requests comes
 * from the static AdManager.lastRequestTime.
 */
package com.tormevex.ad.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.tormevex.ad.common.AdInfo;
import com.tormevex.ad.common.AdManager;
import com.tormevex.ad.common.AdSizeUtil;
import com.tormevex.ad.common.AdTrackCallback;
import com.tormevex.ad.common.AdWebView;
import com.tormevex.ad.net.ApiClient;
import com.tormevex.ad.net.ApiRequest;
import com.tormevex.ad.util.AdLogger;
import com.tormevex.ad.util.DeviceInfo;
import com.tormevex.ad.util.FrequencyStore;
import com.tormevex.ad.util.NetworkUtil;
import com.tormevex.listener.InterstitialListener;

import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Loads one interstitial into a web view and shows it in a window through InterstitialWindow. status
 * blocks overlapping requests. ready becomes true only when the page finishes loading, and it is
 * cleared once the ad is shown.
 */
public class InterstitialAd implements ApiRequest.Response {
    /**
     * Set only by onPageFinished. load() clears it before each request, and the posted show task
     * clears it after display.
     */
    private boolean ready;
    private InterstitialListener listener;
    protected AdWebView adView;
    /**
     * -1 marks an unset size. Every size lookup in show() and load() uses whatever init picked.
     */
    private int sizeId = -1;
    private String placementId;
    /**
     * The minimum gap between requests. The placement's "interval" config is in seconds, so a
     * value of 5 makes this 5000.
     */
    private int intervalMillis = 8000;
    private Context context;

    /**
     * Created once in init and reused by every AdWebView that onResponse builds, so page events
     * from any loaded ad reach the same WebPageListener.
     */
    private AdWebViewClient adWebViewClient;
    /**
     * Holds the last code 0 response. trackShow reads its impUrls, so show() relies on a
     * successful response having arrived first.
     */
    private AdInfo adInfo;

    public InterstitialAd(Context context, String placementKey) {
        init(context, placementKey);
    }

    /**
     * sizeId is still -1 on the first call, so the default size is picked only once. With no
     * network the ad is still set up, so that load() can request it once the network is back.
     */
    private void init(Context context, String placementKey) {
        this.context = context;
        if (sizeId == -1) {
            sizeId = AdSizeUtil.getDefaultSizeId();
        }

        // Spaces are removed and the key is lowercased, so "Foo Bar" becomes "foobar". This form
        // is the key for Utils config lookups and the request's magic key. AdManager receives
        // the key as given.
        placementId = placementKey.replace(" ", "").toLowerCase();

        AdManager.getInstance().init(context, placementKey);
        adWebViewClient = new AdWebViewClient(context);
        adWebViewClient.listener = new WebPageListener();

        NetworkUtil networkUtil = NetworkUtil.getInstance(context);
        boolean isNetworkAvailable = networkUtil.isNetworkAvailable();
        if (!isNetworkAvailable) {
            if (listener != null) {
                listener.onInterstitialAdFailed("Network Error");
            }
        }
    }

    /**
     * The request counts as in progress until the page has finished loading, not merely until the
     * server has answered.
     */
    private class WebPageListener implements WebViewListener {

        @Override
        public void onPageStarted() {

        }

        @Override
        public void onPageFinished(WebView webView) {
            ready = true;
            // Clearing status here rather than in onResponse keeps load() blocked while the HTML
            // is still rendering.
            status = 0;
            if (listener != null) {
                listener.onInterstitialAdReady();
            }
        }
    }

    // 0: idle, 1: request in progress
    protected int status;

    /**
     * Sends one GET per impression URL as request type 261. onResponse and onError act only on
     * type 256, so these results are dropped. Any exception is caught here, so the posted task
     * still clears ready afterwards.
     */
    private void trackShow() {
        try {
            List<String> showUrls = adInfo.impUrls;
            for (String showUrl : showUrls) {
                ApiClient.get(showUrl, null, 261, new TrackParser(), this);
                AdLogger.debug("debug_init", "interstitialAD send show Track");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show(Activity activity) {
        // Needs adView from a successful response. While a request is in progress, the call does
        // nothing.
        if (status == 1) return;
        int currentOrientation = context.getResources().getConfiguration().orientation;
        FrameLayout.LayoutParams params = null;
        int w = 0, h = 0;

        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            // 调整背景尺寸
            if (width >= height) {
                // In landscape the ad is scaled in raw pixels to the short side minus 55. For a
                // 1920x1080 screen and a 300x250 size, width is 1025, scale is about 3.417 and h
                // is 854.
                width = screenHeight - 55;
                float scale = (float) width / AdSizeUtil.getWidth(sizeId);
                h = (int) (scale * AdSizeUtil.getHeight(sizeId));
                w = width;
            } else {
                // Reached when the configuration says landscape but widthPixels is smaller than
                // heightPixels. The ad then takes the width minus 55.
                width = screenWidth - 55;
                float scale = (float) width / AdSizeUtil.getWidth(sizeId);
                h = (int) (scale * AdSizeUtil.getHeight(sizeId));
                w = width;
            }
            params = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // 实际的像素值

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float density = context.getResources().getDisplayMetrics().density;

            // Portrait starts from the size in density units, so at density 3 a 300x250 size
            // becomes 900x750 pixels.
            int width = (int) (AdSizeUtil.getWidth(sizeId) * density);
            int height = (int) (AdSizeUtil.getHeight(sizeId) * density);
            //调整width height
            if (width > dm.widthPixels) {
                // When the ad is too wide, the width becomes the screen width minus 10 and the
                // height keeps the aspect ratio. On a 720 pixel screen that gives width 710, a
                // scale of about 2.367 and height 591.
                float scale = (float) (dm.widthPixels - 10) / AdSizeUtil.getWidth(sizeId);
                width = dm.widthPixels - 10;
                height = (int) (scale * AdSizeUtil.getHeight(sizeId));
            }
            params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
            w = width;
            h = height;
        }

        // 主背景布局参数
        FrameLayout.LayoutParams wrapperParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // For an orientation that is neither landscape nor portrait, params stays null and w and h
        // stay 0 from here on.
        FrameLayout wrapper = new FrameLayout(context);
        wrapper.setBackgroundColor(Color.argb(144, 0, 0, 0));
        wrapper.setLayoutParams(wrapperParams);
        // content layout params
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        FrameLayout contentLayout = new FrameLayout(context);
        contentLayout.removeAllViews();
        contentLayout.setLayoutParams(contentParams);

        contentLayout.addView(adView, params);

        adView.loadUrl("javascript:getShowUrl()");

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        try {
            ImageButton closeButton = new ImageButton(context);
            // The close icon is looked up by name, so a missing "tormevex_close" drawable leaves the
            // button without a background instead of throwing.
            int identifier = context.getResources().getIdentifier("tormevex_close", "drawable", context.getPackageName());
            if (identifier != 0) {
                closeButton.setBackgroundResource(identifier);
            }


            double density = dm.density;
            int margin = (int) (density * 0);
            int size = (int) (density * 33.0);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size, Gravity.RIGHT | Gravity.TOP);
            // margin is always 0. The top and right margins are 13 raw pixels and are not scaled by
            // density.
            layoutParams.setMargins(margin, 13, 13, margin);
            contentLayout.addView(closeButton, layoutParams);
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closing removes the window and reports the close.
                    InterstitialWindow.dismiss(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        wrapper.removeAllViews();
        wrapper.addView(contentLayout);
        // 最终显示布局参数
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST);
        windowParams.width = w;
        windowParams.height = h;
        windowParams.gravity = Gravity.CENTER;

        InterstitialWindow.attach(activity, wrapper, windowParams, listener);
        // Showing and impression tracking run on the main looper. An error there, such as a
        // window that cannot be added, is reported as a failure, and ready then stays true.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    InterstitialWindow.show();
                    trackShow();
                    ready = false;
                } catch (Throwable e) {
                    if (listener != null)
                        listener.onInterstitialAdFailed(e.getMessage());
                }
            }
        });
    }

    /**
     * Set this before load(). onResponse hands the listener to the new web view only if it is
     * already set; a listener set later reaches only this class's own callbacks.
     */
    public void setAdListener(InterstitialListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(Object response) {
        // Impression tracking calls also arrive here with type 261 and are ignored. Only the ad
        // request, type 256, is handled.
        ApiRequest request = (ApiRequest) response;

        if (request.requestType == 256) {
            AdInfo adInfo = (AdInfo) request.result;
            AdLogger.info(" onResult  ", "code " + adInfo.code);
            // Each code 0 response replaces adView with a new web view and starts loading its
            // HTML. status stays 1 until WebPageListener reports the finished page.
            if (adInfo.code == 0) {
                String data = adInfo.html;
                adView = new AdWebView(context);
                adView.setAd(adInfo);
                adView.getSettings().setSupportZoom(false);
                adView.setBackgroundColor(Color.TRANSPARENT);
                adView.setWebViewClient(adWebViewClient);
                if (listener != null)
                    adView.setInterstitialAdListener(listener);
                adWebViewClient.setAd(adInfo);
                adView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
                this.adInfo = adInfo;
            } else {
                status = 0;
                if (listener != null)
                    listener.onInterstitialAdFailed("error msg " + adInfo.msg);
            }
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The checks run in this order: network, request gap, in-progress flag, the placement's
     * "status" switch, then the daily "frequency" cap. Only the network check sends a callback
     * when it returns early.
     */
    public void load() {
        try {
            boolean net = NetworkUtil.getInstance(context).isNetworkAvailable();
            if (!net) {
                if (listener != null)
                    listener.onInterstitialAdFailed("network error!");
                return;
            }

            // A non-numeric "interval" value throws here. The catch below then resets status and
            // reports the message.
            if (Utils.readConfig(placementId, "interval") != null) {
                intervalMillis = Integer.parseInt(Utils.readConfig(placementId, "interval").toString()) * 1000;
            }
            long cur = AdManager.lastRequestTime;
            long now = System.currentTimeMillis();
            // Math.abs makes a clock that has moved backwards also count as too recent.
            long diff = Math.abs(cur - now);
            if (diff < intervalMillis) {
                return;
            }
            if (status == 1) {
                return;
            }
            if (Utils.readConfig(placementId, "status") != null) {
                boolean enabled = Boolean.parseBoolean(Utils.readConfig(placementId, "status").toString());
                if (!enabled) return;
            }
            int maxCount = 0;
            int count = 0;
            if (Utils.readConfig(placementId, "frequency") != null) {
                maxCount = Integer.parseInt(Utils.readConfig(placementId, "frequency").toString());
                // A count stored on an earlier day is today's 0.
                count = FrequencyStore.getInstance(context).getDay() == DeviceInfo.getToday() ? FrequencyStore.getInstance(context).getCount() : 0;
                AdLogger.info("InterstitialAd", maxCount + " <---> " + count);
                // The count is of requests sent today, and the test is strictly greater. With a
                // frequency of 3, four requests get through: stored counts 0 (a new day), 1, 2 and
                // 3 pass, and 4 stops.
                if (count > maxCount) return;
            }

            ready = false;
            status = 1;

            JSONObject requestParams = new JSONObject();
            // ad
            JSONObject ad = new JSONObject();
            ad.put(AdKeys.magicKey, placementId);
            ad.put(AdKeys.adTypeKey, 3);
            requestParams.put(AdKeys.adKey, ad);
            // app  device
            if (AdConfig.appJson != null && DeviceInfo.deviceJson != null) {
                requestParams.put(AdKeys.appKey, AdConfig.appJson);
                requestParams.put(AdKeys.deviceKey, DeviceInfo.deviceJson);
            } else {
                if (listener != null)
                    listener.onInterstitialAdFailed("参数错误");
                // When either static JSON object is still null, the request is abandoned before
                // anything is sent.
                status = 0;
                return;
            }
            int w = AdSizeUtil.getWidth(sizeId);
            int h = AdSizeUtil.getHeight(sizeId);
            requestParams.put("adwidth", w);
            requestParams.put("adheight", h);
            //流量分组参数
            requestParams.put(AdKeys.pvKey, 4);

            AdLogger.info("interstitialAd", requestParams.toString());
            ApiClient.post(AdConfig.adServerUrl, new StringEntity(requestParams.toString(), "utf-8"),
                    null, 256, new AdTrackCallback(), this);
            // The gap timer starts when the request is sent, not when it is answered, so a failed
            // request still delays the next one.
            AdManager.lastRequestTime = System.currentTimeMillis();
            int today = DeviceInfo.getToday();
            // A new day resets the stored count to 1. Without a "frequency" config, count was
            // never read, so the same-day branch also writes 1.
            if (FrequencyStore.getInstance(context).getDay() != today) {
                FrequencyStore.getInstance(context).setCount(1);
                FrequencyStore.getInstance(context).updateDay();
            } else {
                FrequencyStore.getInstance(context).setCount(++count);
            }
        } catch (Throwable e) {
            // Any failure, including an unparsable config value, clears status so that a later
            // load() can try again.
            e.printStackTrace();
            status = 0;
            if (listener != null)
                listener.onInterstitialAdFailed(e.getMessage());
        }
    }

    @Override
    public void onError(Object response) {
        AdLogger.info("InterstitialAd", "onError " + response.toString());
        ApiRequest request = (ApiRequest) response;
        // Only a failed ad request clears status. A failed tracking call (type 261) is logged and
        // otherwise ignored.
        if (request.requestType == 256) {
            if (listener != null)
                listener.onInterstitialAdFailed("error msg " + request.error.message);
            status = 0;
        }
    }

}
