/*
 * Wraps the Unity Ads SDK as a single shared instance and connects it to the Cocos2d-x JavaScript
 * side. init stores the activity and starts the SDK, and a successful start loads both placements.
 * The static *_Gabriel methods post load and show requests onto the GL thread, so init must run
 * before any of them, because they use the static app field it sets. Each placement moves through
 * the state codes 0, 1 and 2. Every finished or failed show resets its placement to 0 and loads it
 * again, and a rewarded video that ends as completed or skipped calls back into JavaScript.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * Unity aos广告接入
 *
 */
public class UnityAdsManager implements IUnityAdsInitializationListener, IUnityAdsLoadListener, IUnityAdsShowListener {

    private static final String TAG_UNITY_ADS_DEMO = "UnityAdsTag";
    /**
     * Kept as a Context but cast to Activity when an ad is shown, so the value given to init must
     * be an Activity.
     */
    private Context activity = null;

    private static final String DEFAULT_GAME_ID = "YOUR_UNITY_GAME_ID";
    private static final String PLACEMENT_ID_INTERSTITIAL = "Interstitial_Android";
    private static final String PLACEMENT_ID_REWARDED_VIDEO = "Rewarded_Android";
    /**
     * Passed unchanged to UnityAds.initialize as its test-mode flag.
     */
    private static final boolean TEST_MODE = false;
    /**
     * Static and set only by init, so the static entry points below fail until init has run on
     * some instance.
     */
    private static AppActivity app; // Cocos2d-x activity
    /**
     * 0 means idle, 1 means a load was requested and is pending, 2 means loaded and ready to show.
     * The same codes apply to rewardedState.
     */
    private int interstitialState = 0; //插屏广告是否加载完成
    private int rewardedState = 0; //视频广告是否加载完成
    private static UnityAdsManager instance;
    /**
     * Builds the instance lazily on the first call, and every static method goes through it, so
     * init must be called on this same object.
     */
    public static UnityAdsManager getInstance() {

        if(instance == null) {
            instance = new UnityAdsManager();
        }
        return instance;
    }

    /**
     * Returns the 0/1/2 state code and not a boolean, so callers must compare against 2 to know
     * whether an ad can be shown.
     */
    public static int isInterstitialLoaded() {
        return getInstance().interstitialState;
    }

    public static int isVideoLoaded() {
        return getInstance().rewardedState;
    }


    void InitRewardAD() {
        this.LoadRewardedAd();
    }

    void InitInterstitial() {

        this.LoadInterstitialAd();
    }

    /**
     * Moves the call onto the GL thread through app, and the load runs later on that thread rather
     * than before this method returns.
     */
    public static void LoadInterstitialAd_Gabriel() {
        app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                getInstance().LoadInterstitialAd();
            }
        });
    }

    public static void LoadRewardedAd_Gabriel() {
        app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                getInstance().LoadRewardedAd();
            }
        });

    }

    public static void showInterstitial_Gabriel() {
        app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                getInstance().ShowInterstitialAd();
            }
        });

    }

    public static void showRewardVideo_Gabriel() {
        app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                getInstance().ShowRewardedAd();
            }
        });

    }
    /**
     * Starts a load only from idle, so a repeated request while pending (1) or loaded (2) is
     * ignored and the SDK never gets two loads for one placement.
     */
    public void LoadInterstitialAd() {
        if (interstitialState != 0) {
            return;
        }
        Log.d(TAG_UNITY_ADS_DEMO, "Loading Ads 加载插屏广告ID: "+PLACEMENT_ID_INTERSTITIAL);
        // Pending before the load: its answer may come before the load returns.
        interstitialState = 1;
        UnityAds.load(PLACEMENT_ID_INTERSTITIAL, this);
    }

    public void LoadRewardedAd() {
        if (rewardedState != 0) {
            return;
        }
        Log.d(TAG_UNITY_ADS_DEMO, "Loading Ads 加载视频广告ID: "+PLACEMENT_ID_REWARDED_VIDEO);
        rewardedState = 1;
        UnityAds.load(PLACEMENT_ID_REWARDED_VIDEO, this);
    }

    /**
     * Shows only when the state is 2. From 0 it starts a load instead, which does not show
     * anything yet, and while a load is pending (1) the call does nothing. The state stays 2
     * during the show until a completion or failure callback resets it.
     */
    public void ShowInterstitialAd() {
        if (interstitialState == 2) {
            Log.d(TAG_UNITY_ADS_DEMO, "Showing Ads 显示广告ID: "+PLACEMENT_ID_INTERSTITIAL);
            UnityAds.show((Activity) activity, PLACEMENT_ID_INTERSTITIAL, new UnityAdsShowOptions(), this);
        }else if ( interstitialState == 0) {
            this.LoadInterstitialAd();
        }
    }

    public void ShowRewardedAd() {
        if (rewardedState == 2) {
            Log.d(TAG_UNITY_ADS_DEMO, "Showing Ads 显示广告ID: "+PLACEMENT_ID_REWARDED_VIDEO);
            UnityAds.show((Activity) activity, PLACEMENT_ID_REWARDED_VIDEO, new UnityAdsShowOptions(), this);
        }else if ( rewardedState == 0) {
            LoadRewardedAd();
        }
    }

    /**
     * The context must be an AppActivity, or the cast throws before the SDK is initialized.
     */
    public void init(Context activity) {
        this.activity = activity;
        app = (AppActivity) activity;

        initialize();
    }

    public void initialize() {
        UnityAds.initialize(activity, DEFAULT_GAME_ID, TEST_MODE,this);
    }

    /**
     * Both placements start loading only once the SDK reports it is ready.
     */
    @Override
    public void onInitializationComplete() {
        Log.d(TAG_UNITY_ADS_DEMO, "广告初始化完成");
        InitInterstitial();
        InitRewardAD();
    }

    /**
     * Nothing is retried here, so both states stay 0 and a later Load or Show call will try to
     * load again.
     */
    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        Log.d(TAG_UNITY_ADS_DEMO, "广告初始化失败: " + error + " - " + message);
    }

    /**
     * 加载完成
     * @param placementId
     */
    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        Log.d(TAG_UNITY_ADS_DEMO, "Showing Ads 加载广告完成ID: "+ placementId);
        if (placementId.equals(PLACEMENT_ID_INTERSTITIAL)) {
            interstitialState = 2;
        } else if (placementId.equals(PLACEMENT_ID_REWARDED_VIDEO)) {
            rewardedState = 2;
        }
    }
    /**
     * 加载失败
     * @param placementId
     */
    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        Log.d(TAG_UNITY_ADS_DEMO, "加载广告失败 Unity Ads failed to load ad for " + placementId + " with error: [" + error + "] " + message);
        if (placementId.equals(PLACEMENT_ID_INTERSTITIAL)) {
            interstitialState = 0;
        } else if (placementId.equals(PLACEMENT_ID_REWARDED_VIDEO)) {
            rewardedState = 0;
        }
    }

    /**
     * 广告开始播放
     * @param placementId
     */
    @Override
    public void onUnityAdsShowStart(String placementId) {

    }

    /**
     * 广告点击
     * @param placementId
     */
    @Override
    public void onUnityAdsShowClick(String placementId) {

    }

    /**
     * 广告播放失败
     * @param placementId
     * @param error
     * @param message
     */
    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        Log.d(TAG_UNITY_ADS_DEMO, "展示广告失败 Unity Ads failed to show ad for " + placementId + " with error: [" + error + "] " + message);
        if (placementId.equals(PLACEMENT_ID_INTERSTITIAL)) {
            interstitialState = 0;
            this.LoadInterstitialAd();
        } else if (placementId.equals(PLACEMENT_ID_REWARDED_VIDEO)) {
            rewardedState = 0;
            this.LoadRewardedAd();
        }
    }

    /**
     * 广告播放完成
     * @param placementId
     * @param state
     */
    @Override
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        Log.d(TAG_UNITY_ADS_DEMO, "广告显示完成 onUnityAdsShowComplete: " + placementId + " 显示状态："+state);
        if (placementId.equals(PLACEMENT_ID_REWARDED_VIDEO)
                && state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
            Log.d(TAG_UNITY_ADS_DEMO, "Unity Ads 激励视频播放完成 调用js给予奖励");
            app.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("DataSdk.videoReward()");
                }
            });

        }else if (placementId.equals(PLACEMENT_ID_REWARDED_VIDEO) && state.equals(UnityAds.UnityAdsShowCompletionState.SKIPPED)) {
            app.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("DataSdk.videoSkip()");
                }
            });
        }

        // Runs for both placements whatever the end state, which readies the next ad.
        if (placementId.equals(PLACEMENT_ID_INTERSTITIAL)) {
            interstitialState = 0;
            this.LoadInterstitialAd();
        } else if (placementId.equals(PLACEMENT_ID_REWARDED_VIDEO)) {
            rewardedState = 0;
            this.LoadRewardedAd();
        }
    }
}
