/*
 * Fetches a video ad, caches its video file on a one-thread executor, and launches VideoAdActivity
 * with a PlayInfo carrying the tracking URLs. setup() runs first. fetchVideo() posts the request,
 * onResponse stores the AdInfo and queues loadTask, and the download result comes back through
 * handler, which sets the state or refetches. show() proceeds only in state 2 and sets the state
 * back to 0 after starting the activity. state is static, so all VideoAd objects share it.
 */
package com.tormevex.ad.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tormevex.ad.common.AdInfo;
import com.tormevex.ad.common.AdManager;
import com.tormevex.ad.common.AdTrackCallback;
import com.tormevex.ad.net.ApiClient;
import com.tormevex.ad.net.ApiRequest;
import com.tormevex.ad.util.AdLogger;
import com.tormevex.ad.util.AppUtil;
import com.tormevex.ad.util.DeviceInfo;
import com.tormevex.ad.util.FileUtil;
import com.tormevex.ad.util.Md5Util;
import com.tormevex.listener.VideoListener;
import com.tormevex.sdk.VideoAdActivity;
import com.tormevex.sdk.VideoAdImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class VideoAd implements ApiRequest.Response {

    // 0: idle, 1: loading, 2: video cached and ready
    protected static volatile int state;
    /**
     * Returned by getInstance as a VideoAd, so VideoAdImpl is a subtype of this class.
     */
    private static volatile VideoAdImpl instance;
    /**
     * Only ever incremented, by failed or skipped downloads. Once it passes 3, every later failure
     * is reported without a refetch.
     */
    private int retryCount = 0;
    private Context context;
    private String placementId;
    private VideoListener listener;
    /**
     * One worker thread, so downloads run one at a time, off the calling thread.
     */
    private ThreadPoolExecutor executor;

    private String tag = "AdVideo";

    private AdInfo adInfo;

    /**
     * Creates the VideoAdImpl on the first call and returns that same object on every later call.
     */
    public static synchronized VideoAd getInstance() {
        if (instance == null) {
            synchronized (VideoAd.class) {
                if (instance == null) {
                    instance = new VideoAdImpl();
                }
            }
        }
        return instance;
    }

    private void init(Context context, String unitId) {
        this.context = context;
        this.placementId = unitId;
        AdManager.getInstance().init(context, unitId);

        // Kept across setup() calls, so setting up again reuses the same thread.
        if (executor == null) {
            executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        }
    }

    private void startLoad() {
        // Skips queuing when loadTask is already waiting. A running task is no longer in the
        // queue, so a second run can still queue behind it.
        if (!executor.getQueue().contains(loadTask))
            executor.execute(loadTask);
    }


    /**
     * Must run before fetchVideo() or show(), which need placementId, context and the executor. It
     * returns the shared instance, not necessarily this object.
     */
    public VideoAd setup(Context context, String unitId, VideoListener listener) {
        this.init(context, unitId);
        this.listener = listener;
        return instance;
    }

    @Override
    public void onResponse(Object response) {
        ApiRequest request = (ApiRequest) response;
        if (request.requestType == 256) {
            AdInfo adInfo = (AdInfo) request.result;
            if (adInfo == null) {
                if (listener != null) listener.onVideoAdFailed("Video Ad not found");
                state = 0;
                return;
            }
            if (adInfo.code == 0) {
                String url = adInfo.videoUrl;
                // With a video URL, state stays 1 until the download result reaches handler. Every
                // other outcome falls through to idle.
                if (!TextUtils.isEmpty(url)) {
                    this.adInfo = adInfo;
                    startLoad();
                    return;
                } else {
                    if (listener != null) listener.onVideoAdFailed("video url error");
                }
            } else {
                if (listener != null) {
                    listener.onVideoAdFailed(adInfo.msg);
                }

            }
            state = 0;
        }
    }

    public VideoListener getVideoAdListener() {
        return listener;
    }

    @Override
    public void onError(Object response) {
        ApiRequest request = (ApiRequest) response;
        if (request.requestType == 256) {
            if (listener != null) listener.onVideoAdFailed(request.error.message);
            state = 0;
        }
    }

    public void fetchVideo() {
        // Only a load in progress blocks a new fetch. Fetching in state 2 sets state 1, so isReady
        // stays false until the new video is cached.
        if (state == 1) return;
        try {
            state = 1;
            JSONObject requestParams = new JSONObject();
            // ad
            JSONObject ad = new JSONObject();
            ad.put(AdKeys.magicKey, placementId);
            // Ad type 1 requests video; InterstitialAd sends 3.
            ad.put(AdKeys.adTypeKey, 1);
            requestParams.put(AdKeys.adKey, ad);
            // app  device
            if (AdConfig.appJson != null && DeviceInfo.deviceJson != null) {
                requestParams.put(AdKeys.appKey, AdConfig.appJson);
                requestParams.put(AdKeys.deviceKey, DeviceInfo.deviceJson);
            } else {
                if (listener != null) listener.onVideoAdFailed("参数错误");
                state = 0;
                return;
            }
            //流量分组参数
            requestParams.put(AdKeys.pvKey, 4);

            AdLogger.info("fetchedVideoAd", requestParams.toString());
            ApiClient.post(AdConfig.adServerUrl, new StringEntity(requestParams.toString(), "utf-8"),
                    null, 256, new AdTrackCallback(), this);
        } catch (Exception e) {
            // Every exception, such as a JSON error, is reported with the same fixed message.
            if (listener != null) listener.onVideoAdFailed("参数错误");
            state = 0;
        }
    }

    public boolean isReady() {
        return state == 2;
    }

    public void show() {
        try {
            // Only state 2, meaning a cached video, gets past this check.
            if (state == 1 || state == 0) return;
            if (context == null || adInfo == null) {
                return;
            }
            boolean skippable = false;
            if (Utils.readConfig(placementId, "video_skip") != null) {
                skippable = Boolean.parseBoolean(Utils.readConfig(placementId, "video_skip").toString());
            }
            ArrayList<String> startUrls = new ArrayList<>();
            ArrayList<String> clickUrls = new ArrayList<>();
            ArrayList<String> showUrls = new ArrayList<>();
            ArrayList<String> downloadStartUrls = new ArrayList<>();
            ArrayList<String> downloadTrackUrls = new ArrayList<>();
            ArrayList<String> installTrackUrls = new ArrayList<>();
            ArrayList<String> installedTrackUrls = new ArrayList<>();
            ArrayList<String> launchTrackUrls = new ArrayList<>();

            // Impression URLs and video start URLs reach the player as one start list, and click
            // URLs are merged the same way.
            startUrls.addAll(adInfo.impUrls);
            startUrls.addAll(adInfo.videoStartUrls);
            clickUrls.addAll(adInfo.clickUrls);
            clickUrls.addAll(adInfo.videoClickUrls);
            showUrls.addAll(adInfo.showUrls);
            boolean touchEnabled = adInfo.isTouch == 1;

            downloadStartUrls.addAll(adInfo.downloadStartUrls);
            downloadTrackUrls.addAll(adInfo.downloadTrackUrls);
            installTrackUrls.addAll(adInfo.installTrackUrls);
            installedTrackUrls.addAll(adInfo.installedTrackUrls);
            launchTrackUrls.addAll(adInfo.launchTrackUrls);

            Intent intent = new Intent(context, VideoAdActivity.class);
            PlayInfo params = new PlayInfo();
            params.setSkippable(skippable);
            params.setStartUrls(startUrls);
            params.setClickUrls(clickUrls);
            params.setShowUrls(showUrls);
            params.setTouchEnabled(touchEnabled);

            params.setDownloadStartUrls(downloadStartUrls);
            params.setDownloadTrackUrls(downloadTrackUrls);
            params.setInstallTrackUrls(installTrackUrls);
            params.setInstalledTrackUrls(installedTrackUrls);
            params.setLaunchTrackUrls(launchTrackUrls);
            params.setHtmlContent(adInfo.videoHtml);
            params.setPageUrl(adInfo.pageUrl);
            params.setFallbackUrl(adInfo.fallbackUrl);
            params.setVideoUrl(adInfo.videoUrl);

            params.setAdId(adInfo.packageName);
            params.setAdType(adInfo.adType);
            params.setExtraInfo(adInfo.extraInfo);

            intent.putExtra("play_info", params);
            // NEW_TASK lets the activity start from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Back to idle once the activity has started, so isReady stays false until the next
            // fetch finishes.
            state = 0;
        } catch (Throwable e) {
            e.printStackTrace();
            if (listener != null)
                listener.onVideoAdFailed(e.getMessage());
            state = 0;
        }
    }

    /**
     * Runs on the executor thread. An installed package skips the download. Otherwise the file is
     * named by the MD5 of the video URL plus .mp4, so the same URL always maps to the same file.
     * Success is judged only by the file existing after download returns.
     */
    private Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            try {
                AdInfo info = adInfo;
                if (AppUtil.isInstalled(context, info.packageName)) {
                    AdLogger.info(tag, info.packageName + " installed");
                    handler.sendEmptyMessage(VIDEO_DOWNLOAD_APP_INSTALLED);
                } else {
                    File videoFile = new File(new File(FileUtil.cacheDir), Md5Util.md5(adInfo.videoUrl) + ".mp4");
                    FileUtil.download(videoFile, adInfo.videoUrl);
                    if (videoFile.exists()) {
                        handler.sendEmptyMessage(VIDEO_DOWNLOAD_FINISHED);
                    } else {
                        handler.sendEmptyMessage(VIDEO_DOWNLOAD_FAILED);
                    }
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(VIDEO_DOWNLOAD_FAILED);
            }
        }
    };

    /**
     * Codes sent from loadTask to handler; only these three are handled.
     */
    private static final int VIDEO_DOWNLOAD_FINISHED = 0x0101;
    private static final int VIDEO_DOWNLOAD_FAILED = 0x0102;
    private static final int VIDEO_DOWNLOAD_APP_INSTALLED = 0x0103;

    /**
     * The no-argument Handler binds to the looper of the thread that creates this object, so that
     * thread needs a looper. State changes and listener callbacks then run on it.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case VIDEO_DOWNLOAD_FINISHED:
                    state = 2;
                    if (listener != null)
                        listener.onVideoAdReady();
                    break;
                case VIDEO_DOWNLOAD_FAILED:
                    state = 0;
                    retryCount++;
                    // The first three failures each refetch while retryCount is 3 or below, and
                    // the fourth reports the error.
                    if (retryCount <= 3) {
                        fetchVideo();
                        return;
                    }
                    if (listener != null)
                        listener.onVideoAdFailed("Video cache error");
                    break;
                case VIDEO_DOWNLOAD_APP_INSTALLED:
                    // An app that is already installed is handled like a failed download and uses
                    // the same retry budget.
                    state = 0;
                    retryCount++;
                    if (retryCount <= 3) {
                        fetchVideo();
                        return;
                    }
                    if (listener != null)
                        listener.onVideoAdFailed("Video Ad not found");
                    break;
            }
        }
    };
}
