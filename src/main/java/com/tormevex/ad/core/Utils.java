/*
 * Static helpers for per-placement JSON config files under AdConfig.rootPath + "/AData/": saveData
 * writes a placement's JSON and updates its frequency record, readConfig reads one known key back,
 * and joinList and splitList turn URL lists into one "@@"-separated string and back; a toast
 * helper sits here too.
 */
package com.tormevex.ad.core;

import android.content.Context;
import android.widget.Toast;

import com.tormevex.ad.util.DeviceInfo;
import com.tormevex.ad.util.FrequencyStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public class Utils {
    private static ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);

    /**
     * Returns Boolean for status and video_skip, Integer for frequency and interval, and null for
     * an absent key, any other key name, a value that can't be read as that type, or a read or
     * parse failure; a missing file is read as an empty object, so it also yields null.
     */
    public static Object readConfig(String configName, String key) {
        JSONObject jo;
        try {
            String configDir = AdConfig.rootPath + "/AData/";
            File file = new File(configDir + configName);
            if (file.exists())
                jo = new JSONObject(DeviceInfo.readFile(file));
            else
                jo = new JSONObject();
        } catch (Exception e) {
            return null;
        }
        try {
            if (key.equals("status")) {
                if (jo.has("status")) {
                   return jo.getBoolean("status");
                } else {
                    return null;
                }
            } else if (key.equals("frequency")) {
                if (jo.has("frequency")) {
                    return jo.getInt("frequency");
                } else {
                    return null;
                }
            } else if (key.equals("interval")) {
                if (jo.has("interval")) {
                    return jo.getInt("interval");
                } else {
                    return null;
                }
            } else if (key.equals("video_skip")) {
                if (jo.has("video_skip")) {
                    return jo.getBoolean("video_skip");
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String joinList(List<String> list) {
        StringBuffer sb = new StringBuffer();
        try {
            for (String url : list) {
                sb.append(url);
                sb.append("@@");
            }
        } catch (Exception e) {

        }
        return sb.toString();
    }

    public static ArrayList<String> splitList(String str) {
        ArrayList<String> urls = new ArrayList<>();
        try {
            // Split on the whole separator: a URL may hold a single "@".
            for (String token : str.split("@@")) {
                if (!token.isEmpty())
                    urls.add(token);
            }
        } catch (Exception e) {

        }
        return urls;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void saveData(Context context, String json, String placement) {

        String configDir = AdConfig.rootPath + "/AData/";
        File file = new File(configDir + placement);
        // Creates the AData directory on first save so the write has somewhere to go.
        file.getParentFile().mkdirs();
        DeviceInfo.writeFile(file, json);
        // The frequency record is updated on every save, keyed by the same placement name as the
        // file.
        FrequencyStore.getInstance(context).update(placement);
    }
}
