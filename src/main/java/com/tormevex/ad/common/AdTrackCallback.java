/*
 * Parses the answer's JSON text into a new AdInfo. It reads the top-level fields and the
 * impression and click lists first, then the optional video object, then the optional ad extension
 * object, whose lists track the APK's download, install and launch.
 */
package com.tormevex.ad.common;

import com.tormevex.ad.core.AdKeys;
import com.tormevex.ad.core.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the ad server's answer into an AdInfo.
 */
public class AdTrackCallback extends ResponseParser<AdInfo> {

    @Override
    public Object parse(Object obj) throws Exception {
        // Body text that is not a JSON object throws, and the exception goes to the caller.
        JSONObject jo = new JSONObject(obj.toString());
        AdInfo info = new AdInfo();
        info.code = jo.optInt(AdKeys.codeKey, -1);
        // Unlike the fields below, a missing msg becomes an empty string rather than null. Missing
        // adType and isTouch become 0.
        info.msg = jo.optString(AdKeys.msgKey);
        info.html = jo.optString(AdKeys.htmlKey, null);
        info.fallbackUrl = jo.optString(AdKeys.lpgKey, null);
        info.packageName = jo.optString(AdKeys.packageKey, null);
        info.adType = jo.optInt(AdKeys.adtypeKey);
        info.isTouch = jo.optInt(AdKeys.isTouchKey);
        readList(jo, AdKeys.impKey, info.impUrls);
        readList(jo, AdKeys.clickKey, info.clickUrls);
        JSONObject video = jo.optJSONObject(AdKeys.videoKey);
        if (video != null) {
            info.videoUrl = video.optString(AdKeys.videoUrlKey, null);
            info.videoHtml = video.optString(AdKeys.htmlKey, null);
            info.pageUrl = video.optString(AdKeys.videoHurlKey, null);
            readList(video, AdKeys.videoStartKey, info.videoStartUrls);
            readList(video, AdKeys.videoImpKey, info.showUrls);
            readList(video, AdKeys.videoClickKey, info.videoClickUrls);
        }
        JSONObject ext = jo.optJSONObject(AdKeys.adExtKey);
        if (ext != null) {
            // The whole extension object is kept as text, in addition to the lists read from it.
            info.extraInfo = ext.toString();
            readList(ext, AdKeys.downStartKey, info.downloadStartUrls);
            readList(ext, AdKeys.downSuccKey, info.downloadTrackUrls);
            readList(ext, AdKeys.installStartKey, info.installTrackUrls);
            readList(ext, AdKeys.installSuccKey, info.installedTrackUrls);
            readList(ext, AdKeys.activeKey, info.launchTrackUrls);
        }
        return info;
    }

    /**
     * Appends each element as a string. A missing key or a non-array value adds nothing, so the
     * lists stay empty and never become null.
     */
    private static void readList(JSONObject jo, String key, ArrayList<String> list) {
        JSONArray array = jo.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++)
            list.add(array.optString(i));
    }
}
