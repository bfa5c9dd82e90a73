package com.tormevex.ad.net;

/**
 * One request of ApiClient: its type, and the parser's result or the error, as handed back to
 * Response.
 */
public class ApiRequest {
    public final int requestType;
    public final String url;
    public Object result;
    public Error error;

    public ApiRequest(int requestType, String url) {
        this.requestType = requestType;
        this.url = url;
    }

    @Override
    public String toString() {
        return "request " + requestType + " " + url + (error != null ? " error " + error.message : "");
    }

    public static class Error {
        public final String message;

        public Error(String message) {
            this.message = message;
        }
    }

    /** Called on the main thread with the ApiRequest. */
    public interface Response {
        void onResponse(Object response);

        void onError(Object response);
    }
}
