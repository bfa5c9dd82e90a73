package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Unity Ads client: no ad service is reached. Each call answers its listener on
 * the main thread, as the service would: initialization completes, a load loads, a show starts
 * and completes. A failure, or a show that ends skipped, comes only when a test has asked for it
 * with one of the next* calls, which hold for the next such call only.
 */
public class UnityAds {
    public enum UnityAdsInitializationError { INTERNAL_ERROR }

    public enum UnityAdsLoadError { NO_FILL }

    public enum UnityAdsShowError { INTERNAL_ERROR }

    public enum UnityAdsShowCompletionState { COMPLETED, SKIPPED }

    private static String initializeFailure;
    private static String loadFailure;
    private static String showFailure;
    private static boolean showSkipped;

    public static void nextInitializeFails(String message) {
        initializeFailure = message;
    }

    public static void nextLoadFails(String message) {
        loadFailure = message;
    }

    public static void nextShowFails(String message) {
        showFailure = message;
    }

    public static void nextShowSkipped() {
        showSkipped = true;
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        final String failure = initializeFailure;
        initializeFailure = null;
        post(() -> {
            if (failure == null)
                listener.onInitializationComplete();
            else
                listener.onInitializationFailed(UnityAdsInitializationError.INTERNAL_ERROR, failure);
        });
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        final String failure = loadFailure;
        loadFailure = null;
        post(() -> {
            if (failure == null)
                listener.onUnityAdsAdLoaded(placementId);
            else
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, failure);
        });
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions options, IUnityAdsShowListener listener) {
        final String failure = showFailure;
        final UnityAdsShowCompletionState state = showSkipped ? UnityAdsShowCompletionState.SKIPPED : UnityAdsShowCompletionState.COMPLETED;
        showFailure = null;
        showSkipped = false;
        post(() -> {
            if (failure != null) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.INTERNAL_ERROR, failure);
                return;
            }
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, state);
        });
    }
}
