package com.tormevex.ad.download;

/** The order in which Downloader takes queued requests: HIGH first. */
public enum Priority {
    LOW, NORMAL, HIGH
}
