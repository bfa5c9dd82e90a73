/*
 * Drives APK downloads started from a video end card or from a landing page in AdActivity. It
 * checks the tracking hits on the ad server, the installer intent, the notifications and how many
 * times the APK is fetched. server.fail injects failures so the tests can count first tries,
 * retries and a single requeue. The unfinished check is started through DownloadService.start and
 * awaited by reading the private executor.
 */
package com.tormevex.ad.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.tormevex.example.Host;
import com.tormevex.sdk.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

public class DownloadTest extends AdTestBase {

    private String apk() {
        return server.base() + "/apk/game.apk";
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(host.app.getSystemService(NotificationManager.class));
    }

    private Intent nextStarted() {
        return shadowOf(host.app).getNextStartedActivity();
    }

    private void assertInstallerOpened() {
        Intent installer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The standard MIME type for Android package archives.
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().getPath().endsWith("game.apk"));
    }

    /**
     * Compares the exact text against EXTRA_TEXT of every posted notification; String.valueOf
     * turns a missing text into "null", which no expected text equals.
     */
    private void assertNotified(String text) {
        for (Notification n : notifications().getAllNotifications())
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                return;
        throw new AssertionError("no notification " + text);
    }

    /** A tap on the APK link of a landing page, as AdActivity shows it. */
    private void downloadFromLandingPage() throws Exception {
        // packageKey carries the advertised package; the keeps-failing test builds its intent
        // without it.
        Intent intent = new Intent(host.app, AdActivity.class).putExtra("url", server.base() + "/landing/main.html")
                .putExtra(AdKeys.packageKey, AdServer.PACKAGE);
        ActivityController<AdActivity> landing = Robolectric.buildActivity(AdActivity.class, intent).setup();
        assertTrue(Host.tapLink(Host.find(landing.get().getWindow().getDecorView(), WebView.class), apk())); // not loaded again
        // The landing activity finishes on an APK tap while the download goes on; waiting for a
        // started activity waits for the installer intent.
        assertTrue(landing.get().isFinishing());
        host.await(() -> shadowOf(host.app).peekNextStartedActivity() != null);
    }

    @Test
    public void theEndCardDownloadsInstallsAndLaunchesTheApp() throws Exception {
        // Playing all 3000 ms of the 3 s video brings up the end card page that holds the APK
        // link.
        ActivityController<? extends Activity> screen = playVideo(3000);
        assertTrue(Host.tapLink(Host.find(screen.get().getWindow().getDecorView(), WebView.class), apk()));
        Host.close(screen);
        // The hits are sent from several threads: wait for every list before counting.
        host.await(() -> Stream.of("click", "video_click", "down_start", "down_succ", "install_start")
                .allMatch(list -> server.hits("reward", list) >= 1));
        // Once each list has a hit, exact counts of 1 show that no event was sent twice.
        assertEquals(1, server.hits("reward", "install_start"));
        assertEquals(1, server.hits("reward", "click"));
        assertEquals(1, server.hits("reward", "video_click"));
        assertEquals(1, server.hits("reward", "down_start"));
        assertEquals(1, server.hits("reward", "down_succ"));
        assertInstallerOpened();
        assertNotified("Advertised Game已下载完成,点击请安装!");

        // Installing the package makes the SDK send install_succ and active and launch the app,
        // whose intent is the next started activity.
        host.install(AdServer.PACKAGE);
        host.await(() -> server.hits("reward", "install_succ") == 1 && server.hits("reward", "active") == 1);
        assertEquals(AdServer.PACKAGE, nextStarted().getComponent().getPackageName());
        assertNotified("Advertised Game已安装成功,进去玩耍吧!");
    }

    @Test
    public void anApkAlreadyDownloadedOpensTheInstallerWithoutDownloadingAgain() throws Exception {
        downloadFromLandingPage();
        assertInstallerOpened();
        // The second tap finds the APK already downloaded: the installer opens again, yet the
        // server records a single fetch.
        downloadFromLandingPage();
        assertInstallerOpened();
        assertEquals(1, server.hits().get("/apk/game.apk").intValue());
    }

    @Test
    public void aFailedDownloadIsQueuedAgain() throws Exception {
        // Six failures use up one request's tries; the requeued request succeeds as the seventh
        // fetch, so the installer still opens.
        server.fail("/apk/game.apk", 6); // the request's first try and its 5 retries
        downloadFromLandingPage();
        assertInstallerOpened();
        assertEquals(7, server.hits().get("/apk/game.apk").intValue());
    }

    @Test
    public void aDownloadThatKeepsFailingIsQueuedAgainOnce() throws Exception {
        // With 100 failures both rounds fail, giving 2 × (1 + 5) = 12 fetches.
        server.fail("/apk/game.apk", 100);
        Intent intent = new Intent(host.app, AdActivity.class).putExtra("url", server.base() + "/landing/main.html");
        Host.tapLink(Host.find(Robolectric.buildActivity(AdActivity.class, intent).setup().get().getWindow().getDecorView(), WebView.class), apk());
        host.await(() -> server.hits().getOrDefault("/apk/game.apk", 0) == 12); // twice the try and its 5 retries
        Thread.sleep(300); // the last failure comes back
        host.await(() -> true);
        Thread.sleep(300); // what it queues would be tried
        // The sleeps and the empty await leave time for any further requeue to run, so a 13th
        // fetch would show in this count.
        assertEquals(12, server.hits().get("/apk/game.apk").intValue());
    }

    @Test
    public void theUnfinishedCheckNotifiesOnlyAppsNotInstalled() throws Exception {
        downloadFromLandingPage();
        // Cancelling first makes sure the notification asserted next is posted by the check and
        // not left from the download.
        host.app.getSystemService(NotificationManager.class).cancelAll();
        checkUnfinished();
        assertNotified("Advertised Game已下载完成,点击请安装!");

        host.install(AdServer.PACKAGE);
        host.app.getSystemService(NotificationManager.class).cancelAll();
        checkUnfinished();
        // Once the package is installed, the check posts no notification at all.
        assertEquals(0, notifications().size());
    }

    /**
     * Starts DownloadService with the "e" argument and runs it under Robolectric. It then reads
     * the private executor that DownloadService inherits from DownloadTaskService and waits until
     * every submitted task has completed, so the check's notifications are in place before the
     * caller asserts.
     */
    private void checkUnfinished() throws Exception {
        DownloadService.start(host.app, "e", null);
        host.runServices();
        Field field = DownloadTaskService.class.getDeclaredField("executor");
        field.setAccessible(true);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(host.service(DownloadService.class));
        host.await(() -> executor.getCompletedTaskCount() == executor.getTaskCount());
    }
}
