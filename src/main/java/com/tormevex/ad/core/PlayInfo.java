package com.tormevex.ad.core;

import java.io.Serializable;
import java.util.ArrayList;

public class PlayInfo implements Serializable {
    private String videoUrl;
    private String pageUrl;
    private String fallbackUrl;
    private boolean touchEnabled;
    private String adId;
    private String htmlContent;
    private String extraInfo;
    private int adType;
    private ArrayList<String> showUrls;
    private ArrayList<String> startUrls;
    private ArrayList<String> skipUrls;
    private ArrayList<String> pauseUrls;
    private ArrayList<String> errorUrls;
    private ArrayList<String> completeUrls;
    private ArrayList<String> clickUrls;
    private ArrayList<String> closeUrls;
    private boolean autoClose;

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setStartUrls(ArrayList<String> startUrls) {
        this.startUrls = startUrls;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public boolean getAutoClose() {
        return autoClose;
    }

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

    public void setCompleteUrls(ArrayList<String> completeUrls) {
        this.completeUrls = completeUrls;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public boolean getTouchEnabled() {
        return touchEnabled;
    }

    public void setSkipUrls(ArrayList<String> skipUrls) {
        this.skipUrls = skipUrls;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public ArrayList<String> getCompleteUrls() {
        return completeUrls;
    }

    public void setPauseUrls(ArrayList<String> pauseUrls) {
        this.pauseUrls = pauseUrls;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public ArrayList<String> getSkipUrls() {
        return skipUrls;
    }

    public void setCloseUrls(ArrayList<String> closeUrls) {
        this.closeUrls = closeUrls;
    }

    public ArrayList<String> getPauseUrls() {
        return pauseUrls;
    }

    public void setErrorUrls(ArrayList<String> errorUrls) {
        this.errorUrls = errorUrls;
    }

    public ArrayList<String> getCloseUrls() {
        return closeUrls;
    }

    public ArrayList<String> getErrorUrls() {
        return errorUrls;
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
