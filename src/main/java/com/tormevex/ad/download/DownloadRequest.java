/*
 * Carries one download's settings; it is built through Builder and read by Downloader through
 * package-private fields.
 */
package com.tormevex.ad.download;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class DownloadRequest {
    final String url;
    final Context context;
    /**
     * Defaults to 0, so Downloader makes exactly one attempt. A value of n gives n + 1 attempts.
     */
    final int retries;
    final int connectTimeoutMillis;
    final int readTimeoutMillis;
    final Priority priority;

    private DownloadRequest(Builder builder) {
        url = builder.url;
        context = builder.context;
        retries = builder.retries;
        connectTimeoutMillis = builder.connectTimeoutMillis;
        readTimeoutMillis = builder.readTimeoutMillis;
        priority = builder.priority;
    }

    public static class Builder {
        private String url;
        private Context context;
        private int retries;
        /**
         * Both timeouts default to 10000 ms and are handed to HttpURLConnection as given.
         */
        private int connectTimeoutMillis = 10000;
        private int readTimeoutMillis = 10000;
        private Priority priority = Priority.NORMAL;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        /** How many times a failed download is tried again. */
        public Builder retries(int retries) {
            this.retries = retries;
            return this;
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            // TimeUnit converts the span, so connectTimeout(30, TimeUnit.SECONDS) stores 30000.
            connectTimeoutMillis = (int) unit.toMillis(timeout);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            readTimeoutMillis = (int) unit.toMillis(timeout);
            return this;
        }

        public Builder priority(Priority priority) {
            this.priority = priority;
            return this;
        }

        /**
         * url and context are not checked here. Downloader.enqueue turns away a request without
         * them by returning -1.
         */
        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
