/*
 * Robolectric tests of UnityAdsManager over the Unity Ads stub, which posts its listener answers
 * to the main looper. A test runs those answers with idle, or one at a time with runOneTask. Each
 * test first clears the manager's static instance and the recorded scripts, then starts
 * AppActivity and checks the load-state numbers and the scripts sent to the bridge.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.ads.UnityAds;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UnityAdsManagerTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void forgetTheLastGame() throws Exception {
        // The static instance outlives a test; nulling it by reflection keeps one test's manager
        // from carrying into the next.
        java.lang.reflect.Field ins = UnityAdsManager.class.getDeclaredField("instance");
        ins.setAccessible(true);
        ins.set(null, null);
        // evaluated is one static list shared by every test.
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
    }

    private void start() {
        Robolectric.buildActivity(AppActivity.class).setup();
        idle();
    }

    @Test
    public void theGameStartsLoadsBothAndTheRewardGoesToTheScripts() {
        start();
        assertEquals(2, UnityAdsManager.isInterstitialLoaded());
        assertEquals(2, UnityAdsManager.isVideoLoaded());
        UnityAdsManager.showInterstitial_Gabriel();
        // This runs only the show's posted answer, so the state before the reload answers is
        // visible: 1 here, 2 after idle.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(1, UnityAdsManager.isInterstitialLoaded());
        idle();
        assertEquals(2, UnityAdsManager.isInterstitialLoaded());

        UnityAdsManager.showRewardVideo_Gabriel();
        idle();
        // Only the next show ends SKIPPED, so the expected scripts are the reward and then the
        // skip.
        UnityAds.nextShowSkipped();
        UnityAdsManager.showRewardVideo_Gabriel();
        idle();
        assertEquals(Arrays.asList("DataSdk.videoReward()", "DataSdk.videoSkip()"), Cocos2dxJavascriptJavaBridge.evaluated);
        assertEquals(2, UnityAdsManager.isVideoLoaded());
    }

    @Test
    public void aFailedLoadWaitsForTheNextShowToLoadAgain() {
        // This is set before start, so the first load fails; here that is the interstitial one,
        // hence 0 until a show.
        UnityAds.nextLoadFails("no fill");
        start();
        assertEquals(0, UnityAdsManager.isInterstitialLoaded());
        // Right after the show call, with no task run, 1 is expected; idle then runs the load
        // answer and gives 2.
        UnityAdsManager.showInterstitial_Gabriel();
        assertEquals(1, UnityAdsManager.isInterstitialLoaded());
        idle();
        assertEquals(2, UnityAdsManager.isInterstitialLoaded());
    }

    @Test
    public void aFailedShowLoadsAgainAndGivesNoReward() {
        start();
        UnityAds.nextShowFails("not ready");
        UnityAdsManager.showRewardVideo_Gabriel();
        // The failure arrives in the stub's posted task, so 1 is seen before the reload answers,
        // and no script is sent.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(1, UnityAdsManager.isVideoLoaded());
        idle();
        assertEquals(2, UnityAdsManager.isVideoLoaded());
        assertEquals(Collections.emptyList(), Cocos2dxJavascriptJavaBridge.evaluated);
    }

    @Test
    public void aFailedInitializationLoadsNothing() {
        // After a failed initialization nothing is loaded until the explicit Load calls, whose
        // answers give 2 after idle.
        UnityAds.nextInitializeFails("no network");
        start();
        assertEquals(0, UnityAdsManager.isInterstitialLoaded());
        assertEquals(0, UnityAdsManager.isVideoLoaded());
        UnityAdsManager.LoadInterstitialAd_Gabriel();
        UnityAdsManager.LoadRewardedAd_Gabriel();
        idle();
        assertEquals(2, UnityAdsManager.isInterstitialLoaded());
        assertEquals(2, UnityAdsManager.isVideoLoaded());
    }
}
