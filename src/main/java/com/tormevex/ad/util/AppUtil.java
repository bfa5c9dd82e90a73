/*
 * Answers two package-manager questions: whether a package is installed, and whether any activity
 * can handle an intent.
 */
package com.tormevex.ad.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class AppUtil {
    public static boolean isInstalled(Context context, String packageName) {
        // A null or empty name counts as not installed, without asking the package manager.
        if (TextUtils.isEmpty(packageName))
            return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
