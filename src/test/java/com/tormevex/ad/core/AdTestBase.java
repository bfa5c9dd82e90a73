/*
 * Gives each Robolectric test a fresh ad server that serves the game APK with the "main" and
 * "reward" placements, and points the SDK at it. It also resets the SDK's static state: the last
 * request time, the video state, the VideoAd singleton and the queued download keys. Subclasses
 * share the Host, the Calls recorder and a plain activity. playVideo runs the rewarded flow from
 * fetch to playback, while assertNoLocation and rewardVideo check what the SDK produced.
 */
package com.tormevex.ad.core;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.webkit.WebView;

import com.tormevex.ad.common.AdManager;
import com.tormevex.ad.util.FileUtil;
import com.tormevex.ad.util.Md5Util;
import com.tormevex.example.Calls;
import com.tormevex.example.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;

/** A host activity, the stand-in ad server, and the SDK's static state set back for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
    protected final Host host = new Host();
    /**
     * Records listener callbacks by name so tests can check has and count; it is given as the
     * listener to ads and videos.
     */
    protected final Calls calls = new Calls(false);
    protected AdServer server;
    protected Activity activity;

    @Before
    public void startServer() throws Exception {
        server = AdServer.start(new File("target/game.apk"), "main", "reward");
        AdConfig.adServerUrl = server.adUrl();
        // Zero lets the first load of a test pass the request interval, which otherwise refuses a
        // load within the default 8 s.
        AdManager.lastRequestTime = 0;
        VideoAd.state = 0;
        // getInstance would otherwise return the singleton set up by an earlier test with its
        // activity and listener, so the private field is cleared through reflection.
        Field instance = VideoAd.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The set is static, so keys from an earlier test would stay in it unless cleared here.
        Field queued = DownloadTaskService.class.getDeclaredField("queuedKeys");
        queued.setAccessible(true);
        ((Set<?>) queued.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A page of screen asks for the location: it gets none. */
    protected static void assertNoLocation(Activity screen) {
        WebView page = Host.find(screen.getWindow().getDecorView(), WebView.class);
        boolean[] allowed = {true};
        // Calls the page's chrome client prompt directly with a callback that records the allow
        // flag. Starting the flag at true makes the assertion fail if the callback never runs, as
        // well as when it allows.
        shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt(page.getUrl(), (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
    }

    /** The cached file of the reward video. */
    protected File rewardVideo() {
        // Cached files are named by the MD5 of the full video URL plus .mp4, so the path depends
        // on this test's server base.
        return new File(FileUtil.cacheDir, Md5Util.md5(server.base() + "/video/reward.mp4") + ".mp4");
    }

    /** Fetches the reward video, shows it and lets millis of its 3 s go by. */
    protected ActivityController<? extends Activity> playVideo(int millis) throws Exception {
        VideoAd video = VideoAd.getInstance().setup(activity, "reward", calls);
        video.fetchVideo();
        // The video must be ready before show. registerMedia then gives the cached file a length
        // of 3000 ms so play can advance through it, and a millis of 3000 reaches the end.
        host.await(video::isReady);
        video.show();
        host.registerMedia(rewardVideo(), 3000);
        ActivityController<? extends Activity> screen = host.startNextActivity();
        host.play(millis);
        return screen;
    }
}
