/*
 * Robolectric tests of the VideoAd singleton against the local ad server, using the activity,
 * calls, host and server of the test base. Each test sets VideoAd up for a placement with calls as
 * the listener. To play, a test waits for isReady, calls show, then starts the next activity as
 * the ad screen. Results are the callback names kept in calls and the server's per-path request
 * counts, polled with Host.await.
 */
package com.tormevex.ad.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.widget.ImageButton;

import com.tormevex.ad.common.AdInfo;
import com.tormevex.ad.net.ApiRequest;
import com.tormevex.example.Host;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.net.Uri;

public class VideoAdTest extends AdTestBase {

    @Test
    public void fetchesCachesPlaysTracksAndCloses() throws Exception {
        ActivityController<? extends Activity> screen = playVideo(1000);
        assertTrue(calls.has("onVideoAdReady"));
        assertTrue(rewardVideo().exists());
        // During play the server must count one imp and one video_start tracking request for
        // placement reward, but no video_imp yet.
        host.await(() -> server.hits("reward", "imp") == 1 && server.hits("reward", "video_start") == 1);
        assertEquals(0, server.hits("reward", "video_imp"));
        assertTrue(calls.count("onVideoAdPlayProgress") >= 2);
        assertNoLocation(screen.get());

        // After 2000 ms more the completion callback comes and video_imp is counted once, while
        // imp stays at one.
        host.play(2000);
        assertTrue(calls.has("onVideoAdPlayComplete"));
        host.await(() -> server.hits("reward", "video_imp") == 1);
        assertEquals(1, server.hits("reward", "imp"));
        // The close button is taken to be the ImageButton that Host.find returns from the screen's
        // views; clicking it and closing must report onVideoAdClose.
        Host.find(screen.get().getWindow().getDecorView(), ImageButton.class).performClick();
        Host.close(screen);
        assertTrue(calls.has("onVideoAdClose"));
    }

    @Test
    public void leavingBeforeTheEndFailsThePlayAndSkipShowsTheCloseButtonAtOnce() throws Exception {
        VideoAd.getInstance().setup(activity, "reward", calls);
        // With video_skip true saved for placement reward, leaving after 1000 ms of play must
        // report the play failed with Video play error.
        Utils.saveData(activity, "{\"video_skip\":true}", "reward");
        ActivityController<? extends Activity> screen = playVideo(1000);
        Host.find(screen.get().getWindow().getDecorView(), ImageButton.class).performClick();
        Host.close(screen);
        assertTrue(calls.has("onVideoAdPlayFailed Video play error"));
    }

    @Test
    public void aPlayerErrorFailsThePlayAndClosesTheScreen() throws Exception {
        VideoAd video = VideoAd.getInstance().setup(activity, "reward", calls);
        video.fetchVideo();
        host.await(video::isReady);
        video.show();
        // The media lasts 3000 ms and raises error what 1, extra 0 at 1000 ms. It is registered
        // for the cached file's URI before the screen starts, and 1500 ms of play passes the
        // error.
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(3000, 0);
        media.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.fromFile(rewardVideo())), media);
        ActivityController<? extends Activity> screen = host.startNextActivity();
        host.play(1500);
        assertTrue(calls.has("onVideoAdPlayFailed Video player error"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void failedAnswersReachTheListener() throws Exception {
        // Placement other is not one the server offers, so the server answers code 1 with msg no
        // ad for other, and that msg must reach onVideoAdFailed.
        VideoAd video = VideoAd.getInstance().setup(activity, "other", calls);
        video.fetchVideo();
        host.await(() -> calls.has("onVideoAdFailed no ad for other"));

        // This calls onResponse directly. Code 0 without a video must give video url error, and a
        // null result must give Video Ad not found.
        ApiRequest request = new ApiRequest(256, server.adUrl());
        AdInfo noVideo = new AdInfo();
        noVideo.code = 0;
        request.result = noVideo;
        video.onResponse(request);
        assertTrue(calls.has("onVideoAdFailed video url error"));
        request.result = null;
        video.onResponse(request);
        assertTrue(calls.has("onVideoAdFailed Video Ad not found"));
    }

    @Test
    public void aFailingDownloadIsFetchedAgainThreeTimes() throws Exception {
        // Four 500 answers on the video path make the first fetch and three more fail, ending in
        // Video cache error after four ad requests.
        server.fail("/video/reward.mp4", 4);
        VideoAd.getInstance().setup(activity, "reward", calls).fetchVideo();
        host.await(() -> calls.has("onVideoAdFailed Video cache error"));
        assertEquals(4, server.hits().get(AdServer.AD_PATH).intValue());
    }

    @Test
    public void anInstalledAppIsNotAdvertised() throws Exception {
        // With the served ad's package installed, four ad requests are expected, the first and
        // three more, before Video Ad not found.
        host.install(AdServer.PACKAGE);
        VideoAd.getInstance().setup(activity, "reward", calls).fetchVideo();
        host.await(() -> calls.has("onVideoAdFailed Video Ad not found"));
        assertEquals(4, server.hits().get(AdServer.AD_PATH).intValue());
    }
}
