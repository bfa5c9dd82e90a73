/*
 * Checks Downloader's queue with a single worker thread. A request to a loopback socket that never
 * answers times out, and of the two requests waiting behind it, the HIGH one runs before the LOW
 * one that was enqueued first. Ends records each outcome in the order it arrives.
 */
package com.tormevex.ad.download;

import static org.junit.Assert.assertEquals;

import adserver.AdServer;

import android.content.ContextWrapper;

import com.tormevex.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private final Host host = new Host();

    /** The context of the requests: it keeps how each ended. */
    private class Ends extends ContextWrapper implements DownloadListener {
        /**
         * Outcomes in the order the callbacks arrive, read through host.await on the test thread.
         */
        final List<String> list = new ArrayList<>();

        Ends() {
            super(host.app);
        }

        @Override public void onStart(int id, long totalBytes) { }
        @Override public void onProgress(int id, long bytesWritten, long totalBytes) { }
        @Override public void onSuccess(int id, String filePath) { list.add("ok " + id); }
        @Override public void onFailure(int id, int status, String msg) { list.add("failed " + id); }
        @Override public void onCancel(int id) { }
    }

    private DownloadRequest request(Ends ends, String url, Priority priority) {
        // With no retries, the silent request fails once its 300 ms read timeout passes instead of
        // being tried again.
        return new DownloadRequest.Builder().url(url).context(ends).retries(0)
                .connectTimeout(1, TimeUnit.SECONDS).readTimeout(300, TimeUnit.MILLISECONDS).priority(priority).build();
    }

    @Test
    public void queuedRequestsGoByPriorityAndASilentServerTimesOut() throws Exception {
        AdServer server = AdServer.start(new File("target/game.apk"));
        Ends ends = new Ends();
        // With backlog 1 on loopback, the connection is queued but never accepted, so no response
        // bytes ever come.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // One thread makes requests run one at a time, so while the silent request holds it,
            // the queue's order decides what runs next.
            Downloader downloader = new Downloader.Builder().context(host.app).threads(1).build();
            int first = downloader.enqueue(request(ends, "http://127.0.0.1:" + silent.getLocalPort() + "/slow.apk", Priority.NORMAL));
            int low = downloader.enqueue(request(ends, server.base() + "/apk/game.apk", Priority.LOW));
            int high = downloader.enqueue(request(ends, server.base() + "/apk/game.apk", Priority.HIGH));
            host.await(() -> ends.list.size() == 3);
            // The timeout ends first; then HIGH beats LOW, although LOW was enqueued before it.
            assertEquals(Arrays.asList("failed " + first, "ok " + high, "ok " + low), ends.list);
        } finally {
            server.stop();
        }
    }
}
