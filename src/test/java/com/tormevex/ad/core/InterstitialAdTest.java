package com.tormevex.ad.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageButton;

import com.tormevex.ad.common.AdManager;
import com.tormevex.example.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

public class InterstitialAdTest extends AdTestBase {

    private InterstitialAd newAd(String placement) {
        InterstitialAd ad = new InterstitialAd(activity, placement);
        ad.setAdListener(calls);
        return ad;
    }

    private void loadReady(InterstitialAd ad) throws Exception {
        ad.load();
        host.await(() -> ad.adView != null);
        Host.pageFinished(ad.adView);
        host.await(ad::isReady);
    }

    private int adRequests() {
        return server.hits().getOrDefault(AdServer.AD_PATH, 0);
    }

    @Test
    public void loadsShowsTracksTheImpressionAndCloses() throws Exception {
        InterstitialAd ad = newAd("Main");
        loadReady(ad);
        assertTrue(calls.has("onInterstitialAdReady"));
        ad.show(activity);
        host.await(() -> server.hits("main", "imp") == 1);
        assertTrue(calls.has("onInterstitialAdShow"));
        assertFalse(ad.isReady());

        List<View> views = ShadowWindowManagerImpl.class.cast(shadowOf(activity.getWindowManager())).getViews();
        View window = views.get(views.size() - 1);
        Host.find(window, ImageButton.class).performClick();
        assertTrue(calls.has("onInterstitialAdClose"));
        assertFalse(window.isAttachedToWindow());
    }

    @Test
    public void aTapOnALinkSendsTheClickClosesAndOpensTheLandingPage() throws Exception {
        InterstitialAd ad = newAd("Main");
        loadReady(ad);
        ad.show(activity);
        host.await(() -> calls.has("onInterstitialAdShow"));
        String link = server.base() + "/landing/main.html";
        assertTrue(Host.tapLink(ad.adView, link));
        host.await(() -> server.hits("main", "click") == 1);
        assertTrue(calls.has("onInterstitialAdClose"));
        Intent landing = shadowOf(host.app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals(link, landing.getStringExtra("url"));
        assertEquals(AdServer.PACKAGE, landing.getStringExtra(AdKeys.packageKey));
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        newAd("Elsewhere").load();
        host.await(() -> calls.has("onInterstitialAdFailed error msg no ad for elsewhere"));

        AdConfig.adServerUrl = server.base() + "/missing";
        AdManager.lastRequestTime = 0;
        newAd("Main").load();
        host.await(() -> calls.has("onInterstitialAdFailed error msg HTTP 404"));

        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        newAd("Main").load();
        assertTrue(calls.has("onInterstitialAdFailed network error!"));
    }

    @Test
    public void theIntervalARequestInProgressAndThePlacementConfigGateRequests() throws Exception {
        InterstitialAd ad = newAd("Main");
        ad.load();
        newAd("Main").load(); // within the default interval of 8 s
        Utils.saveData(activity, "{\"interval\":0}", "main");
        ad.load(); // its request is in progress
        Utils.saveData(activity, "{\"interval\":0,\"status\":false}", "main");
        newAd("Main").load();
        Utils.saveData(activity, "{\"interval\":0,\"frequency\":0}", "main");
        newAd("Main").load(); // today's count 0 is within the cap
        newAd("Main").load(); // today's count 1 is past it
        host.await(() -> adRequests() == 2);
        Thread.sleep(300);
        host.await(() -> true);
        assertEquals(2, adRequests());
    }
}
