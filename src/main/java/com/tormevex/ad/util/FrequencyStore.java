package com.tormevex.ad.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The count of ad requests made on the stored day, kept across starts.
 */
public class FrequencyStore {
    private final SharedPreferences prefs;

    private FrequencyStore(Context context) {
        prefs = context.getSharedPreferences("tormevex_frequency", Context.MODE_PRIVATE);
    }

    public static FrequencyStore getInstance(Context context) {
        return new FrequencyStore(context);
    }

    public int getCount() {
        return prefs.getInt("count", 0);
    }

    public void setCount(int count) {
        prefs.edit().putInt("count", count).apply();
    }

    public int getDay() {
        return prefs.getInt("day", 0);
    }

    public void updateDay() {
        prefs.edit().putInt("day", DeviceInfo.getToday()).apply();
    }

    /** A placement config was saved under name: its cap counts from zero again. */
    public void update(String name) {
        AdLogger.debug("FrequencyStore", "new config " + name);
        setCount(0);
        updateDay();
    }
}
