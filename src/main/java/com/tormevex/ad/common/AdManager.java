/*
 * Builds the app and device JSON objects from the package manager, display metrics, build fields
 * and Android ID. It publishes them in static fields that later requests read, together with the
 * files folder and the video cache folder. init may run more than once, and each call rebuilds the
 * objects and paths. The download service is started only once per process, through the
 * unfinishedChecked flag on the single instance.
 */
package com.tormevex.ad.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.tormevex.ad.core.AdConfig;
import com.tormevex.ad.core.AdKeys;
import com.tormevex.ad.util.AdLogger;
import com.tormevex.ad.util.DeviceInfo;
import com.tormevex.ad.util.FileUtil;
import com.tormevex.sdk.DownloadService;

import org.json.JSONObject;

import java.io.File;

/**
 * Fills what the ad requests read: the app and device objects, the config folder and the video
 * cache. On the first init it also asks the download service to re-post the notifications of
 * APKs that wait for their install.
 */
public class AdManager {
    public static long lastRequestTime;
    private static final AdManager instance = new AdManager();
    /**
     * Set before the service call, so a repeated init never starts the service again, even if the
     * first start threw.
     */
    private boolean unfinishedChecked;

    public static AdManager getInstance() {
        return instance;
    }

    public void init(Context context, String key) {
        AdLogger.debug("AdManager", "init " + key);
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            JSONObject app = new JSONObject();
            app.put(AdKeys.packageKey, context.getPackageName());
            app.put(AdKeys.appVersionCodeKey, info.versionCode);
            app.put(AdKeys.appVersionNameKey, info.versionName);
            app.put(AdKeys.appNameKey, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
            AdConfig.appJson = app;

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            JSONObject device = new JSONObject();
            device.put(AdKeys.deviceWidthKey, dm.widthPixels);
            device.put(AdKeys.deviceHeightKey, dm.heightPixels);
            device.put(AdKeys.dpiKey, dm.densityDpi);
            device.put(AdKeys.sdkVersionKey, "1.0");
            device.put(AdKeys.brandKey, Build.BRAND);
            device.put(AdKeys.modelKey, Build.MODEL);
            device.put(AdKeys.osKey, "android");
            device.put(AdKeys.osVersionCodeKey, Build.VERSION.SDK_INT);
            device.put(AdKeys.osVersionNameKey, Build.VERSION.RELEASE);
            device.put(AdKeys.androidIdKey, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            DeviceInfo.deviceJson = device;
        } catch (Exception e) {
            AdLogger.error(e.getMessage());
        }
        AdConfig.rootPath = context.getFilesDir().getAbsolutePath();
        // Videos are cached in a "video" folder under the context's cache dir.
        FileUtil.cacheDir = new File(context.getCacheDir(), "video").getAbsolutePath();
        if (!unfinishedChecked) {
            unfinishedChecked = true;
            DownloadService.start(context, "e", null);
        }
    }
}
