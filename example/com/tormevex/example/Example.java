/*
 * Drives the ad SDK end to end from a Robolectric activity. An interstitial is loaded, shown,
 * closed and clicked, a reward video is fetched and played, and an APK is downloaded and
 * installed, first from the video's end card and then from the interstitial's landing page. The
 * steps share the Calls record, the Host that runs the looper and services, and the server's hit
 * counters, and each step waits on them through host.await. The three steps must run in order,
 * because download reuses the landing activity that interstitial opened.
 */
package com.tormevex.example;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.tormevex.ad.core.AdConfig;
import com.tormevex.ad.core.InterstitialAd;
import com.tormevex.ad.core.Utils;
import com.tormevex.ad.core.VideoAd;
import com.tormevex.ad.util.FileUtil;
import com.tormevex.ad.util.Md5Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;

/**
 * The README's example: a host app's activity uses the SDK against the stand-in ad server, and
 * each step is printed. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Host host = new Host();
    /**
     * Every ad in the run shares this record, so the waits compare counts rather than presence.
     */
    private final Calls calls = new Calls(true);
    private AdServer server;
    private Activity activity;
    /**
     * Set by interstitial and used again by download, which taps the APK link on the same landing
     * page.
     */
    private ActivityController<? extends Activity> landing;

    @Test
    public void run() throws Exception {
        server = AdServer.start(new File("target/game.apk"), "mainscreen", "reward");
        // Must be set before any ad is created or loaded, because InterstitialAd and VideoAd post
        // their requests to this URL.
        AdConfig.adServerUrl = server.adUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            interstitial();
            video();
            download();
        } finally {
            // Stops the server even when a wait times out with an AssertionError.
            server.stop();
        }
    }

    private void interstitial() throws Exception {
        System.out.println("== Interstitial ad, placement \"Unknown\"");
        InterstitialAd unknown = new InterstitialAd(activity, "Unknown");
        unknown.setAdListener(calls);
        unknown.load();
        // An unknown placement gets no ad, so the run waits for exactly one failure call rather
        // than a ready one.
        host.await(() -> calls.count("onInterstitialAdFailed") == 1);

        System.out.println("== Interstitial ad, placement \"Main Screen\"");
        InterstitialAd ad = new InterstitialAd(activity, "Main Screen");
        ad.setAdListener(calls);
        // The placement's config: no minimum interval, so that the example can load twice.
        Utils.saveData(activity, "{\"interval\":0}", "mainscreen");
        WebView page = loadInterstitial(ad);
        System.out.println("  isReady: " + ad.isReady());
        ad.show(activity);
        host.await(() -> server.hits("mainscreen", "imp") == 1);
        System.out.println("  impression hits: " + server.hits("mainscreen", "imp") + ", isReady: " + ad.isReady());
        // The interstitial is added as its own window, and the last view that the window manager
        // holds is taken as that window.
        List<View> views = ShadowWindowManagerImpl.class.cast(shadowOf(activity.getWindowManager())).getViews();
        View window = views.get(views.size() - 1);
        System.out.println("  tap on the close button");
        Host.find(window, ImageButton.class).performClick();
        System.out.println("  window open: " + window.isAttachedToWindow());

        // A second load and show is needed because the close tap dismissed the first one. This
        // page is the one whose link is tapped.
        page = loadInterstitial(ad);
        ad.show(activity);
        host.await(() -> calls.count("onInterstitialAdShow") == 2);
        String link = server.base() + "/landing/mainscreen.html";
        System.out.println("  tap on the link " + link);
        // Goes through AdWebViewClient.shouldOverrideUrlLoading, which sends the click URLs,
        // dismisses the interstitial and starts AdActivity with the link.
        Host.tapLink(page, link);
        host.await(() -> server.hits("mainscreen", "click") == 1);
        System.out.println("  click hits: " + server.hits("mainscreen", "click"));
        // Starts the AdActivity that the tap asked for, and keeps it open for download.
        landing = host.startNextActivity();
        WebView landingPage = Host.find(landing.get().getWindow().getDecorView(), WebView.class);
        System.out.println("  " + landing.get().getClass().getSimpleName() + " shows " + shadowOf(landingPage).getLastLoadedUrl());

    }

    private void video() throws Exception {
        System.out.println("== Video ad, placement \"unknown\"");
        VideoAd.getInstance().setup(activity, "unknown", calls).fetchVideo();
        host.await(() -> calls.count("onVideoAdFailed") == 1);

        System.out.println("== Video ad, placement \"reward\"");
        ActivityController<? extends Activity> screen = playVideo();
        System.out.println("  start hits: imp " + server.hits("reward", "imp") + ", video_start " + server.hits("reward", "video_start"));
        System.out.println("  end hits: video_imp " + server.hits("reward", "video_imp"));
        WebView endCard = Host.find(screen.get().getWindow().getDecorView(), WebView.class);
        System.out.println("  end card shown: " + endCard.isShown() + ", " + shadowOf(endCard).getLastLoadDataWithBaseURL().data);
        System.out.println("  tap on the close button");
        Host.find(screen.get().getWindow().getDecorView(), ImageButton.class).performClick();
        // Destroys the video screen only if the close tap made it finish.
        Host.close(screen);
    }

    /** Fetches the reward video, shows it and plays it to the end. */
    private ActivityController<? extends Activity> playVideo() throws Exception {
        VideoAd video = VideoAd.getInstance().setup(activity, "reward", calls);
        video.fetchVideo();
        host.await(video::isReady);
        video.show();
        // The path where the video is expected in the cache: the MD5 of its URL plus ".mp4", under
        // FileUtil.cacheDir.
        File cached = new File(FileUtil.cacheDir, Md5Util.md5(server.base() + "/video/reward.mp4") + ".mp4");
        System.out.println("  playing " + cached.getName() + " (" + cached.length() + " bytes), 3 s long");
        // Gives the media player a length of 3000 ms. play(3000) then advances the main looper by
        // 3500 ms, so playback reaches its end.
        host.registerMedia(cached, 3000);
        ActivityController<? extends Activity> screen = host.startNextActivity();
        host.play(3000);
        return screen;
    }

    private void download() throws Exception {
        System.out.println("== APK download from the video's end card");
        // A second full playback, so that a fresh end card with its APK link is on screen.
        ActivityController<? extends Activity> screen = playVideo();
        WebView endCard = Host.find(screen.get().getWindow().getDecorView(), WebView.class);
        String apk = server.base() + "/apk/game.apk";
        System.out.println("  tap on the link " + apk);
        Host.tapLink(endCard, apk);
        Host.close(screen);
        // Waits for the install_start hit before printInstaller reads the installer intent.
        host.await(() -> server.hits("reward", "install_start") == 1);
        System.out.println("  click hits: click " + server.hits("reward", "click") + ", video_click " + server.hits("reward", "video_click"));
        printInstaller();
        System.out.println("  Android installs " + AdServer.PACKAGE + " and reports it");
        // Registers the package and sends PACKAGE_ADDED to the receivers in the manifest. The run
        // then waits for the active hit.
        host.install(AdServer.PACKAGE);
        host.await(() -> server.hits("reward", "active") == 1);
        // The next activity started after the install, printed as the launched component.
        Intent launched = shadowOf(host.app).getNextStartedActivity();
        System.out.println("  launched: " + launched.getComponent());
        printNotifications();
        System.out.print("  download hits:");
        for (String list : new String[] {"down_start", "down_succ", "install_start", "install_succ", "active"})
            System.out.print(" " + list + " " + server.hits("reward", list));
        System.out.println();

        System.out.println("== The same APK from the landing page (AdActivity)");
        // The landing page from interstitial taps the same APK link, so the download runs a second
        // time and down_succ reaches 2.
        Host.tapLink(Host.find(landing.get().getWindow().getDecorView(), WebView.class), apk);
        Host.close(landing);
        host.await(() -> server.hits("reward", "down_succ") == 2);
        printInstaller();
        System.out.println("  down_succ hits: " + server.hits("reward", "down_succ") + ", APK downloads: " + server.hits().get("/apk/game.apk"));
        System.out.println("== Tracking hits of the whole run");
        server.hits().forEach((path, hits) -> System.out.println("  " + path + ": " + hits));
    }

    private void printInstaller() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call reads the
        // next one. The installer's intent is expected to be next here.
        Intent installer = shadowOf(host.app).getNextStartedActivity();
        System.out.println("  installer: " + installer.getAction() + " " + installer.getData() + " " + installer.getType());
        printNotifications();
    }

    private void printNotifications() {
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications())
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private WebView loadInterstitial(InterstitialAd ad) throws Exception {
        // The ready count before this load. The wait below needs exactly one more.
        int ready = calls.count("onInterstitialAdReady");
        // May be null on the first load. The load counts as done once the ad's adView field holds
        // a different WebView.
        WebView before = Host.field(ad, "adView", WebView.class);
        ad.load();
        host.await(() -> Host.field(ad, "adView", WebView.class) != before);
        WebView page = Host.field(ad, "adView", WebView.class);
        // No real engine runs, so onPageFinished is fired here before waiting for the ready call.
        Host.pageFinished(page);
        host.await(() -> calls.count("onInterstitialAdReady") == ready + 1);
        return page;
    }
}
