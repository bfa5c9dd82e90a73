/*
 * Keeps the shared device JSON, which stays null until it is set, and reads the Android id from
 * it. It also offers a day stamp and UTF-8 file reading and writing.
 */
package com.tormevex.ad.util;

import com.tormevex.ad.core.AdKeys;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The device object of the ad requests, which AdManager.init fills, and the file helpers the
 * configs use.
 */
public class DeviceInfo {
    public static JSONObject deviceJson;

    /** Today as yyyyMMdd. */
    public static int getToday() {
        // The digits run year, month, day, so a later day always compares greater as an int.
        // Locale.US keeps Western digits, so parseInt succeeds.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    }

    public static String getDeviceId() {
        // Gives an empty string before the JSON is set, and optString also gives empty when the
        // key is absent.
        return deviceJson == null ? "" : deviceJson.optString(AdKeys.androidIdKey);
    }

    public static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Unlike readFile, a failed write is only logged, so the caller cannot tell that the file was
     * not written.
     */
    public static void writeFile(File file, String text) {
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            AdLogger.error(e.getMessage());
        }
    }
}
