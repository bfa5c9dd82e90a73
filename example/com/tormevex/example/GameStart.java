package com.tormevex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.UnityAdsManager;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.unity3d.ads.UnityAds;

/**
 * Starts the game as Android would (its AppActivity), then calls the Unity Ads bridge as the
 * game's scripts do, and prints the states and the scripts evaluated.
 * Run it with: mvn -q test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void run() {
        System.out.println("== The game starts");
        Robolectric.buildActivity(AppActivity.class).setup();
        System.out.println("  after start: " + states());

        UnityAdsManager.showInterstitial_Gabriel();
        step("interstitial shown");

        UnityAdsManager.showRewardVideo_Gabriel();
        step("rewarded video shown, completed");

        UnityAds.nextShowSkipped();
        UnityAdsManager.showRewardVideo_Gabriel();
        step("rewarded video shown, skipped");
    }

    /** Runs the first answer of Unity Ads, then the rest, printing the states after each. */
    private static void step(String what) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.runOneTask();
        String first = states();
        looper.idle();
        System.out.println("  " + what + ": " + first + " -> " + states()
                + "; scripts evaluated " + Cocos2dxJavascriptJavaBridge.evaluated);
    }

    private static String states() {
        return "interstitial " + UnityAdsManager.isInterstitialLoaded() + ", video " + UnityAdsManager.isVideoLoaded();
    }
}
