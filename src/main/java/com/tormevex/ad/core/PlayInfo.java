/*
 * Serializable holder for one ad's play data: media and page URLs, a fallback URL, HTML content,
 * flags for touch and skipping, a numeric type, and eight lists of URLs grouped by stage; it has
 * no logic beyond plain getters and setters.
 */
package com.tormevex.ad.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Because it implements Serializable, every field type must serialize too; String, int, boolean
 * and ArrayList<String> all do.
 */
public class PlayInfo implements Serializable {
    private String videoUrl;
    private String pageUrl;
    private String fallbackUrl;
    /**
     * Booleans default to false and adType to 0 when never set.
     */
    private boolean touchEnabled;
    private String adId;
    private String htmlContent;
    private String extraInfo;
    private int adType;
    /**
     * Each list stays null until its setter runs; a missing list is never replaced by an empty
     * one.
     */
    private ArrayList<String> showUrls;
    private ArrayList<String> startUrls;
    private ArrayList<String> downloadTrackUrls;
    private ArrayList<String> installTrackUrls;
    private ArrayList<String> launchTrackUrls;
    private ArrayList<String> downloadStartUrls;
    private ArrayList<String> clickUrls;
    private ArrayList<String> installedTrackUrls;
    private boolean skippable;

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * Setters keep the passed list itself, not a copy, so later changes by the caller show up
     * here.
     */
    public void setStartUrls(ArrayList<String> startUrls) {
        this.startUrls = startUrls;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public boolean getSkippable() {
        return skippable;
    }

    /**
     * Returns the stored list itself; adding to it changes this object.
     */
    public ArrayList<String> getStartUrls() {
        return startUrls;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public void setClickUrls(ArrayList<String> clickUrls) {
        this.clickUrls = clickUrls;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public ArrayList<String> getClickUrls() {
        return clickUrls;
    }

    public void setShowUrls(ArrayList<String> showUrls) {
        this.showUrls = showUrls;
    }

    public void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    public ArrayList<String> getShowUrls() {
        return showUrls;
    }

    public void setDownloadStartUrls(ArrayList<String> downloadStartUrls) {
        this.downloadStartUrls = downloadStartUrls;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public boolean getTouchEnabled() {
        return touchEnabled;
    }

    public void setDownloadTrackUrls(ArrayList<String> downloadTrackUrls) {
        this.downloadTrackUrls = downloadTrackUrls;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public ArrayList<String> getDownloadStartUrls() {
        return downloadStartUrls;
    }

    public void setInstallTrackUrls(ArrayList<String> installTrackUrls) {
        this.installTrackUrls = installTrackUrls;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public ArrayList<String> getDownloadTrackUrls() {
        return downloadTrackUrls;
    }

    public void setInstalledTrackUrls(ArrayList<String> installedTrackUrls) {
        this.installedTrackUrls = installedTrackUrls;
    }

    public ArrayList<String> getInstallTrackUrls() {
        return installTrackUrls;
    }

    public void setLaunchTrackUrls(ArrayList<String> launchTrackUrls) {
        this.launchTrackUrls = launchTrackUrls;
    }

    public ArrayList<String> getInstalledTrackUrls() {
        return installedTrackUrls;
    }

    public ArrayList<String> getLaunchTrackUrls() {
        return launchTrackUrls;
    }


    public String getVideoUrl() {
        return videoUrl;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }

    public String getAdId() {
        return adId;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public int getAdType() {
        return adType;
    }

    public String getExtraInfo() {
        return extraInfo;
    }
}
