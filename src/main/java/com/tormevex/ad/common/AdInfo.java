/*
 * Holds one parsed ad answer: the status, the creative's HTML and fallback link, the video fields,
 * and the tracking URL lists that each ad event sends.
 */
package com.tormevex.ad.common;

import java.util.ArrayList;

/**
 * One answer of the ad server, as AdTrackCallback reads it. The lists are never null.
 */
public class AdInfo {
    /**
     * Stays -1 when the answer has no code, because the parser also defaults it to -1.
     */
    public int code = -1;
    public String msg;
    public String html;
    public String fallbackUrl;
    public String packageName;
    public int adType;
    public int isTouch;
    public String videoUrl;
    public String videoHtml;
    public String pageUrl;
    public String extraInfo;
    public ArrayList<String> impUrls = new ArrayList<>();
    public ArrayList<String> clickUrls = new ArrayList<>();
    public ArrayList<String> videoStartUrls = new ArrayList<>();
    public ArrayList<String> showUrls = new ArrayList<>();
    public ArrayList<String> videoClickUrls = new ArrayList<>();
    public ArrayList<String> downloadStartUrls = new ArrayList<>();
    public ArrayList<String> downloadTrackUrls = new ArrayList<>();
    public ArrayList<String> installTrackUrls = new ArrayList<>();
    public ArrayList<String> installedTrackUrls = new ArrayList<>();
    public ArrayList<String> launchTrackUrls = new ArrayList<>();
}
