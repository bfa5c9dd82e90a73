/*
 * Holds one ad view in static state: attach stores the view, params and listener and silently
 * drops any earlier view, show adds it to the window, and dismiss removes it and clears the window
 * references.
 */
package com.tormevex.ad.core;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.tormevex.listener.InterstitialListener;

public class InterstitialWindow {

    private static Context context;
    private static WindowManager windowManager;
    private static View view;
    private static WindowManager.LayoutParams layoutParams;
    private static InterstitialListener listener;

    public static void show() {
        try {
            if (view != null) {
                windowManager.addView(view, layoutParams);
            }
        } catch (Throwable e) {
            // Nothing is shown: the caller reports the failure.
            throw e;
        }

        // Reached only when addView did not throw, so a failed add never reports a show.
        if (listener != null)
            listener.onInterstitialAdShow();
    }

    public static void attach(Context activity, View adView, WindowManager.LayoutParams params, InterstitialListener adListener) {
        if (windowManager != null && adView != null && params != null) {
            dismiss(false);
        }
        context = activity;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        view = adView;
        layoutParams = params;
        // Overwrites the type on the caller's params object itself.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        listener = adListener;
    }

    public static void dismiss(boolean notifyClose) {

        if (view != null && listener != null) {
            if (notifyClose)
                listener.onInterstitialAdClose();
        }

        try {
            if (view != null) {
                // Removal failures are ignored so the fields below are still cleared.
                windowManager.removeViewImmediate(view);
            }
        } catch (Throwable e) {

        }
        // Listener and layoutParams are kept; only the window references are cleared.
        view = null;
        context = null;
        windowManager = null;
    }

}
