/*
 * Runs each request on one of three shared worker threads. get and post both go through send,
 * which creates the ApiRequest first. The worker then calls fetch for the body text, and the
 * parser turns that text into the result. A null Response makes the call fire-and-forget: the
 * parsed result is dropped and nothing is posted to the main looper.
 */
package com.tormevex.ad.net;

import android.os.Handler;
import android.os.Looper;

import com.tormevex.ad.core.ResponseParser;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests off the main thread. The answer's body goes through the parser, and the
 * ApiRequest with its result or error goes back on the main thread to the Response, if any.
 */
public class ApiClient {
    /**
     * Shared by every request in the process: at most three run at once, and later ones wait in
     * the pool's unbounded queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Applied to both connecting and reading, so a stalled server is given up on after about ten
     * seconds in either phase.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    public static void get(String url, Map<String, String> headers, int requestType,
                           ResponseParser<?> parser, ApiRequest.Response response) {
        send("GET", url, null, headers, requestType, parser, response);
    }

    public static void post(String url, HttpEntity entity, Map<String, String> headers, int requestType,
                            ResponseParser<?> parser, ApiRequest.Response response) {
        send("POST", url, entity, headers, requestType, parser, response);
    }

    private static void send(final String method, final String url, final HttpEntity entity,
                             final Map<String, String> headers, int requestType,
                             final ResponseParser<?> parser, final ApiRequest.Response response) {
        final ApiRequest request = new ApiRequest(requestType, url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception ends up in error, whether it comes from the network, from a
                    // status of 400 or more, or from the parser; result then stays null.
                    request.result = parser.parse(fetch(method, url, entity, headers));
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null", so error
                    // is never built with a null message.
                    request.error = new ApiRequest.Error(String.valueOf(e.getMessage()));
                }
                if (response == null)
                    return;
                // Posting through the main looper also makes the worker's writes to result and
                // error visible to the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (request.error == null)
                            response.onResponse(request);
                        else
                            response.onError(request);
                    }
                });
            }
        });
    }

    /**
     * Sends the headers and any entity body, then returns the whole response body decoded as
     * UTF-8. A status of 400 or more throws instead of reading the error stream.
     */
    private static String fetch(String method, String url, HttpEntity entity, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (headers != null)
                for (Map.Entry<String, String> header : headers.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
            if (entity != null) {
                connection.setDoOutput(true);
                // Set after the caller's headers, so the entity's own content type replaces any
                // Content-Type given in headers.
                if (entity.getContentType() != null)
                    connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                try (OutputStream out = connection.getOutputStream()) {
                    entity.writeTo(out);
                }
            }
            // getResponseCode sends the request if it has not been sent yet and blocks until the
            // status line arrives.
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new Exception("HTTP " + code);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Copies the stream to its end into memory, so a large body is held whole before
                // decoding.
                in.transferTo(body);
                return body.toString("UTF-8");
            }
        } finally {
            // Runs on success and on failure alike, so the connection is released even when the
            // status check throws.
            connection.disconnect();
        }
    }
}
