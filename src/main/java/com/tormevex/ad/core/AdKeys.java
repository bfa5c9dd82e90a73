/*
 * Holds the string names used as JSON keys, grouped by the comments into device, ad, tracking,
 * video, download and device-detail names. InterstitialAd and VideoAd build each request body from
 * adKey, magicKey, adTypeKey, appKey, deviceKey and pvKey.
 */
package com.tormevex.ad.core;

/**
 * The class only carries static fields and is never instantiated by the shown code. No field is
 * final, so assigning one changes the key for every later lookup of it in the process.
 */
public class AdKeys {

	//device
	public static String deviceWidthKey = "device_width";
	public static String deviceHeightKey = "device_height";
	public static String dpiKey = "dpi";
	public static String sdkVersionKey = "sdkv";
	
	/**
	 * Distinct from adtypeKey below. This one is "ad_type", and both request builders put the
	 * numeric ad type under it: 3 for interstitials and 1 for video.
	 */
	public static String adTypeKey= "ad_type";
	public static String magicKey = "magic_key";
	public static String defaultKey= "default";
	
	/**
	 * The request body nests the ad object under this key. The app and device objects sit beside
	 * it, and the value 4 is sent under pvKey.
	 */
	public static String adKey = "ad";
	public static String deviceKey = "device";
	public static String appKey = "app";

	public static String codeKey = "code";
	public static String msgKey = "msg";

	public static String lpgKey = "lpg";
	public static String deepLinkKey = "deep_link";
	
	/**
	 * Spelled "adtype" with no underscore, so it never matches a value written under adTypeKey.
	 */
	public static String adtypeKey = "adtype";
	
	public static String impKey = "imp";
	public static String clickKey = "click";
	
	public static String videoKey = "video";
    public static String videoUrlKey = "video_url";
	public static String videoMd5Key = "video_md5";
	public static String durationKey = "duration";
    public static String htmlKey = "html";
    public static String videoHurlKey = "video_hurl";
    public static String videoStartKey = "video_start";
    public static String videoImpKey = "video_imp";
    public static String videoClickKey = "video_click";
	
	public static String packageKey = "package";
	public static String hideLogoKey = "hide_logo";
	//是否允许点击
	public static String isTouchKey = "is_touch";
	//notify
	public static String notifyKey = "notify";
	
	public static String adExtKey = "adext";
	public static String downSuccKey = "down_succ";
	public static String installStartKey = "install_start";
	public static String downStartKey = "down_start";	
	public static String installSuccKey = "install_succ";
	public static String activeKey = "active";
	
	public static String orientationKey = "orientation";
	public static String apkPathKey =  "apkPath";
	
	/**
	 * 分组pv
	 */
	public static String pvKey = "pv";
	

	//--- device

	public static String appVersionCodeKey = "app_vc";
	public static String appVersionNameKey = "app_vn";
	public static String appNameKey = "app_name";
	public static String idfaKey = "idfa";
	public static String imeiKey = "imei";
	public static String imei2Key = "imei2";
	public static String imsiKey = "imsi";
	public static String simsnKey = "simsn";
	public static String macKey = "mac";
	public static String modelKey = "model";
	public static String cidKey = "cid";
	public static String lacKey = "lac";

	public static String brandKey = "brand";
	public static String netOpKey = "net_op";
	public static String netTypeKey = "net_type";
	public static String deviceSnKey = "device_sn";
	public static String androidIdKey = "android_id";
	public static String uaKey = "ua";
	public static String bssidKey = "bssid";
	public static String ssidKey = "ssid";
	public static String idfvKey = "idfv";
	public static String osKey = "os";
	public static String osVersionCodeKey = "os_vc";
	public static String osVersionNameKey = "os_vn";
	public static String serialKey = "serial";

}
