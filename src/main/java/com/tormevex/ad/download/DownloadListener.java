package com.tormevex.ad.download;

/**
 * Told by Downloader, on the main thread, how a request goes. A request's context gets these
 * calls when it implements this interface.
 */
public interface DownloadListener {
    void onStart(int downloadId, long totalBytes);

    void onProgress(int downloadId, long bytesWritten, long totalBytes);

    void onSuccess(int downloadId, String filePath);

    void onFailure(int downloadId, int statusCode, String errMsg);

    void onCancel(int downloadId);
}
