/*
 * Turns a package-install broadcast into a DownloadService start with action "d", passing the
 * installed package name in a bundle under "pkg".
 */
package com.tormevex.ad.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tormevex.sdk.DownloadService;

public class PackageAddedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onPackageAdded(context, intent);
    }

    public static void onPackageAdded(final Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with another action, or with no data URI, do nothing.
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            Uri data = intent.getData();
            String pkg = null;
            if (data != null)
                pkg = data.getSchemeSpecificPart();
            if (pkg != null) {
                // Keeps only the text after the first colon, so "a:b.c" gives "b.c".
                if (pkg.contains(":"))
                    pkg = pkg.substring(pkg.indexOf(":") + 1);
                Bundle bundle = new Bundle();
                bundle.putString("pkg", pkg);
                DownloadService.start(context, "d", bundle);
            }
        }
    }
}
