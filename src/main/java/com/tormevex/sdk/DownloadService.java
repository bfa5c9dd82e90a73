package com.tormevex.sdk;

import android.content.Context;
import android.os.Bundle;

import com.tormevex.ad.core.DownloadTaskService;

/** The download service, under the name that the manifest registers and the screens start. */
public class DownloadService extends DownloadTaskService {
    public static void start(Context context, String action, Bundle bundle) {
        sendServiceAction(context, action, bundle);
    }
}
