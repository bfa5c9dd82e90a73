package com.tormevex.ad.util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {
    /** The folder videos are cached in; AdManager.init sets it. */
    public static String cacheDir;

    /** Downloads url into file. On a failure no file is left. */
    public static void download(File file, String url) {
        File part = new File(file.getPath() + ".part");
        try {
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            AdLogger.error("download " + url + ": " + e.getMessage());
            part.delete();
        }
    }
}
