/*
 * Wraps Uri.fromFile so callers get a file-scheme Uri for a local file.
 */
package com.tormevex.ad.helper;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class UriHelper {
    public static Uri fromFile(Context context, File file) {
        return Uri.fromFile(file);
    }
}
