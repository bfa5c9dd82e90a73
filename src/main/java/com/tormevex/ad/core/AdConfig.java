package com.tormevex.ad.core;

import org.json.JSONObject;

/**
 * Settings that AdManager.init fills and the requests read.
 */
public class AdConfig {
    /** The folder that holds the placement configs under AData/. */
    public static String rootPath;
    public static JSONObject appJson;
    /** Where InterstitialAd and VideoAd post their ad requests. */
    public static String adServerUrl = "https://ads.example/Api/AdTrack/index";
}
