package com.tormevex.ad.util;

import android.content.Context;
import android.content.Intent;

import com.tormevex.ad.helper.UriHelper;

import java.io.File;

public class FileHelper {
    /** Points intent at file with the given type; grantRead lets the receiving app read it. */
    public static void setDataUri(Context context, Intent intent, String type, File file, boolean grantRead) {
        intent.setDataAndType(UriHelper.fromFile(context, file), type);
        if (grantRead)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
