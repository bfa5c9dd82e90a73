package com.tormevex.ad.util;

import java.io.Serializable;

/**
 * The stored record of one APK download: its address, the tracking lists that the download
 * service sends at each step (joined with Utils.joinList), and what the download left.
 */
public class AdRecord implements Serializable {
    String adId;
    String downloadUrl;
    String packageName;
    String apkPath;
    String appName;
    int versionCode;
    String downloadStartUrls;
    String downloadTrackUrls;
    String installTrackUrls;
    String installedTrackUrls;
    String launchTrackUrls;
    int adType;
    String extraInfo;
    String deviceId;
    String installedPackage;
    public String debugInfo;

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public String getAppName() {
        return appName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /** down_start: sent when the download is queued. */
    public String getDownloadStartUrls() {
        return downloadStartUrls;
    }

    public void setDownloadStartUrls(String urls) {
        this.downloadStartUrls = urls;
    }

    /** down_succ: sent when the APK is downloaded. */
    public String getDownloadTrackUrls() {
        return downloadTrackUrls;
    }

    public void setDownloadTrackUrls(String urls) {
        this.downloadTrackUrls = urls;
    }

    /** install_start: sent when the installer opens. */
    public String getInstallTrackUrls() {
        return installTrackUrls;
    }

    public void setInstallTrackUrls(String urls) {
        this.installTrackUrls = urls;
    }

    /** install_succ: sent when the package is installed. */
    public String getInstalledTrackUrls() {
        return installedTrackUrls;
    }

    public void setInstalledTrackUrls(String urls) {
        this.installedTrackUrls = urls;
    }

    /** active: sent when the installed app is launched. */
    public String getLaunchTrackUrls() {
        return launchTrackUrls;
    }

    public void setLaunchTrackUrls(String urls) {
        this.launchTrackUrls = urls;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setInstalledPackage(String installedPackage) {
        this.installedPackage = installedPackage;
    }

    @Override
    public String toString() {
        return "AdRecord{" + adId + ", " + downloadUrl + ", " + packageName + ", " + apkPath + ", " + appName + "}";
    }
}
