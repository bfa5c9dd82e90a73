/*
 * Tests the interstitial flow against the ad server. load creates the ad's WebView, and the ad
 * becomes ready only once its page has finished. show adds a window to the given activity and
 * records the impression, and a link tap or the close button dismisses it. Failures from an
 * unknown placement, an HTTP error and a missing network reach the listener. The last test traces
 * how the request interval, a request in flight and the placement's saved status and daily
 * frequency decide whether a load reaches the server.
 */
package com.tormevex.ad.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.tormevex.ad.common.AdManager;
import com.tormevex.example.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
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
        // adView appears once the response arrives, but isReady turns true only after the page is
        // reported finished, so pageFinished must come between the two waits.
        host.await(() -> ad.adView != null);
        Host.pageFinished(ad.adView);
        host.await(ad::isReady);
    }

    private int adRequests() {
        // Counts requests to the ad path, with 0 before the first.
        return server.hits().getOrDefault(AdServer.AD_PATH, 0);
    }

    @Test
    public void loadsShowsTracksTheImpressionAndCloses() throws Exception {
        InterstitialAd ad = new InterstitialAd(host.app, "Main"); // shows in the activity given to show
        ad.setAdListener(calls);
        loadReady(ad);
        assertTrue(calls.has("onInterstitialAdReady"));
        ad.show(activity);
        host.await(() -> server.hits("main", "imp") == 1);
        assertTrue(calls.has("onInterstitialAdShow"));
        // Showing uses up the ad, so it is no longer ready.
        assertFalse(ad.isReady());

        List<View> views = ShadowWindowManagerImpl.class.cast(shadowOf(activity.getWindowManager())).getViews();
        // The interstitial is the last view added to the activity's window manager.
        View window = views.get(views.size() - 1);
        // The window carries the activity's decor view token, which ties it to that activity
        // although the ad was built with the application context.
        assertEquals(activity.getWindow().getDecorView().getWindowToken(), ((WindowManager.LayoutParams) window.getLayoutParams()).token);
        Host.find(window, ImageButton.class).performClick();
        assertTrue(calls.has("onInterstitialAdClose"));
        // The close button both reports the close and takes the window off the screen.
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
        // The tap sends the click hit, closes the interstitial and starts AdActivity with the link
        // and the advertised package.
        host.await(() -> server.hits("main", "click") == 1);
        assertTrue(calls.has("onInterstitialAdClose"));
        Intent landing = shadowOf(host.app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals(link, landing.getStringExtra("url"));
        assertEquals(AdServer.PACKAGE, landing.getStringExtra(AdKeys.packageKey));
        // The landing page opened from the ad refuses location requests.
        assertNoLocation(Robolectric.buildActivity(AdActivity.class, landing).setup().get());
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        newAd("Elsewhere").load();
        // An unknown placement gets the server's error message through onInterstitialAdFailed.
        host.await(() -> calls.has("onInterstitialAdFailed error msg no ad for elsewhere"));

        // A base with no ad endpoint yields HTTP 404; the request time is reset again because the
        // previous load counts against the interval.
        AdConfig.adServerUrl = server.base() + "/missing";
        AdManager.lastRequestTime = 0;
        newAd("Main").load();
        host.await(() -> calls.has("onInterstitialAdFailed error msg HTTP 404"));

        NetworkInfo online = host.app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        InterstitialAd madeOffline = newAd("Main");
        madeOffline.load();
        // Without an active network, load fails before any request, which is why the check runs
        // right after load with no wait.
        assertTrue(calls.has("onInterstitialAdFailed network error!"));

        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online);
        AdConfig.adServerUrl = server.adUrl();
        AdManager.lastRequestTime = 0;
        // The ad that failed offline loads once the network and URL are back, so a failed load
        // leaves the object usable.
        loadReady(madeOffline);
    }

    @Test
    public void aWindowThatCannotBeAddedIsNotReportedShown() {
        View view = new View(activity);
        InterstitialWindow.attach(activity, view, new WindowManager.LayoutParams(), calls);
        InterstitialWindow.show();
        // A second show on a window that is already added throws IllegalStateException, and the
        // show callback is still counted only once.
        assertThrows(IllegalStateException.class, InterstitialWindow::show); // added already
        assertEquals(1, calls.count("onInterstitialAdShow"));
        // dismiss(true) takes the window down at the end.
        InterstitialWindow.dismiss(true);
    }

    @Test
    public void theIntervalARequestInProgressAndThePlacementConfigGateRequests() throws Exception {
        InterstitialAd ad = newAd("Main");
        ad.load();
        newAd("Main").load(); // within the default interval of 8 s
        // Utils.saveData stores the placement config JSON under "main"; an interval of 0 removes
        // the time gate, so later refusals come from the other rules.
        Utils.saveData(activity, "{\"interval\":0}", "main");
        ad.load(); // its request is in progress
        Utils.saveData(activity, "{\"interval\":0,\"status\":false}", "main");
        newAd("Main").load();
        Utils.saveData(activity, "{\"interval\":0,\"frequency\":0}", "main");
        newAd("Main").load(); // today's count 0 is within the cap
        newAd("Main").load(); // today's count 1 is past it
        // Tracing the loads: the first makes request 1; the second falls within 8 s; the third
        // finds its request in flight; status false refuses the fourth; frequency 0 lets count 0
        // through as request 2 and refuses count 1. The total is 2.
        host.await(() -> adRequests() == 2);
        Thread.sleep(300);
        // The sleep and the empty await leave time for a late request to show up before the count
        // is checked again.
        host.await(() -> true);
        assertEquals(2, adRequests());

        // Only the stored day is changed, and the next load then becomes request 3, so a count
        // from another day is not held against today's cap.
        activity.getSharedPreferences("tormevex_frequency", 0).edit().putInt("day", 20000101).commit();
        newAd("Main").load(); // the count past the cap is of an earlier day
        host.await(() -> adRequests() == 3);
    }
}
