/*
 * enqueue gives each request an id from a counter shared by all Downloader instances, and hands a
 * Task to the pool. A Task picks the folder, then calls download once per attempt. download
 * streams the body into a .part file and renames it to the final name only after a complete 200
 * answer. Every outcome reaches the listener through tell, which posts to the main looper's
 * handler and does nothing when the request's context is not a DownloadListener.
 */
package com.tormevex.ad.download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.tormevex.ad.util.AdLogger;
import com.tormevex.ad.util.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads requests into the downloads folder of their context, on a pool of threads, higher
 * priority first and in order within a priority, each tried again up to its retries. The
 * request's context, if it is a DownloadListener, is told on the main thread.
 */
public class Downloader {
    /**
     * Static, so ids are unique across every Downloader in the process, starting at 1.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private final ThreadPoolExecutor executor;
    private final Handler mainHandler;

    private Downloader(Builder builder) {
        mainHandler = new Handler(builder.context.getMainLooper());
        // Core and maximum sizes are equal, so the pool keeps exactly threads workers. Tasks that
        // find every worker busy wait in the priority queue, which is why Task must be Comparable.
        executor = new ThreadPoolExecutor(builder.threads, builder.threads, 0, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>());
    }

    /** Queues request; returns its id, or -1 if it has no address or context. */
    public int enqueue(DownloadRequest request) {
        // TextUtils.isEmpty is true for null as well as for "", so a missing url also yields -1,
        // and no id is used up.
        if (TextUtils.isEmpty(request.url) || request.context == null)
            return -1;
        int id = nextId.getAndIncrement();
        executor.execute(new Task(id, request));
        return id;
    }

    private class Task implements Runnable, Comparable<Task> {
        final int id;
        final DownloadRequest request;
        final DownloadListener listener;

        Task(int id, DownloadRequest request) {
            this.id = id;
            this.request = request;
            listener = request.context instanceof DownloadListener ? (DownloadListener) request.context : null;
        }

        @Override
        public int compareTo(Task other) {
            // Reverses Priority's natural order, so the greater priority sorts first. Equal
            // priorities fall back to the lower id, which keeps enqueue order.
            int byPriority = other.request.priority.compareTo(request.priority);
            return byPriority != 0 ? byPriority : Integer.compare(id, other.id);
        }

        @Override
        public void run() {
            // Prefers the app's external download folder, and falls back to files/download when
            // external storage gives null.
            File dir = request.context.getExternalFilesDir("download");
            if (dir == null)
                dir = new File(request.context.getFilesDir(), "download");
            dir.mkdirs();
            String name = Uri.parse(request.url).getLastPathSegment();
            // Named by the URL's MD5 and its last path segment, so ".../apk/game.apk" gives
            // "<md5>_game.apk". A URL without a path segment ends in "_file".
            File file = new File(dir, Md5Util.md5(request.url) + "_" + (name == null ? "file" : name));
            int status = -1;
            String message = null;
            // Runs retries + 1 attempts. A non-200 status or an exception moves on to the next
            // attempt, and the first 200 reports success and returns.
            for (int attempt = 0; attempt <= request.retries; attempt++) {
                try {
                    status = download(file);
                    if (status == HttpURLConnection.HTTP_OK) {
                        final String path = file.getAbsolutePath();
                        tell(() -> listener.onSuccess(id, path));
                        return;
                    }
                    message = "HTTP " + status;
                } catch (Exception e) {
                    message = String.valueOf(e.getMessage());
                }
                AdLogger.debug("Downloader", request.url + " attempt " + attempt + ": " + message);
            }
            // The failure carries the last attempt's message and the last status received, which
            // stays -1 if every attempt threw before getting a status.
            final int failedStatus = status;
            final String failedMessage = message;
            tell(() -> listener.onFailure(id, failedStatus, failedMessage));
        }

        /** Writes the answer to file and returns the HTTP status. */
        private int download(File file) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setConnectTimeout(request.connectTimeoutMillis);
            connection.setReadTimeout(request.readTimeoutMillis);
            try {
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK)
                    return status;
                // Is -1 when the server sends no length, and the progress rule below then reports
                // every read.
                final long total = connection.getContentLengthLong();
                tell(() -> listener.onStart(id, total));
                File part = new File(file.getPath() + ".part");
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    long written = 0;
                    long percent = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        written += n;
                        // Progress is told once a percent, or every read when the length is unknown.
                        if (total <= 0 || written * 100 / total != percent) {
                            // With a total of 200000, the first 8192-byte read gives 4 percent and
                            // is told; a later read that still works out to 4 is not.
                            percent = total <= 0 ? -1 : written * 100 / total;
                            final long done = written;
                            tell(() -> listener.onProgress(id, done, total));
                        }
                    }
                }
                // The rename puts the finished file in place in one step, so a partly written
                // download only ever exists under the .part name.
                if (!part.renameTo(file))
                    throw new Exception("cannot write " + file);
                return status;
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Callbacks run on the main looper of the Downloader's context, in the order they were
         * posted.
         */
        private void tell(Runnable call) {
            if (listener != null)
                mainHandler.post(call);
        }
    }

    public static class Builder {
        /**
         * One worker by default, so tasks run one at a time; those that wait go by priority, then
         * by id.
         */
        private int threads = 1;
        private Context context;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder threads(int threads) {
            this.threads = threads;
            return this;
        }

        public Downloader build() {
            return new Downloader(this);
        }
    }
}
