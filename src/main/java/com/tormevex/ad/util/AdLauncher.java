package com.tormevex.ad.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The stored download records, in one file of the app's files folder.
 */
public class AdLauncher {

    /** Records the download that starts for adId's app. */
    public static void launch(Context context, AdRecord record, String adId) {
        if (!TextUtils.isEmpty(adId))
            record.adId = adId;
        addRecord(context, record);
    }

    /** Stores record, unless there is one already for the same address or ad. */
    public static synchronized void addRecord(Context context, AdRecord record) {
        ArrayList<AdRecord> records = read(context);
        if (find(records, record.downloadUrl, record.adId) == null) {
            records.add(record);
            write(context, records);
        }
    }

    /** The record of this address, or else of this package (its ad or its app). */
    public static synchronized AdRecord findRecord(Context context, String url, String pkg) {
        return find(read(context), url, pkg);
    }

    /**
     * Keeps the downloaded APK of pkg with pkg's record, or stores done as pkg's. The app's name
     * and version, read from the APK, go to both.
     */
    public static synchronized void saveRecord(Context context, AdRecord done, String pkg) {
        ArrayList<AdRecord> records = read(context);
        AdRecord record = find(records, null, pkg);
        if (record == null) {
            record = done;
            records.add(record);
        }
        record.apkPath = done.apkPath;
        record.deviceId = done.deviceId;
        record.installedPackage = done.installedPackage;
        record.packageName = pkg;
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(done.apkPath, 0);
        if (info != null) {
            info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = done.apkPath;
            done.appName = record.appName = info.applicationInfo.loadLabel(pm).toString();
            done.versionCode = record.versionCode = info.versionCode;
        }
        write(context, records);
    }

    /** The records whose APK is downloaded. */
    public static synchronized ArrayList<AdRecord> getUnfinishedRecords(Context context) {
        ArrayList<AdRecord> unfinished = new ArrayList<>();
        for (AdRecord record : read(context))
            if (record.apkPath != null && new File(record.apkPath).exists())
                unfinished.add(record);
        return unfinished;
    }

    private static AdRecord find(ArrayList<AdRecord> records, String url, String pkg) {
        for (AdRecord record : records) {
            if (!TextUtils.isEmpty(url) && url.equals(record.downloadUrl))
                return record;
            if (!TextUtils.isEmpty(pkg) && (pkg.equals(record.adId) || pkg.equals(record.packageName)))
                return record;
        }
        return null;
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), "tormevex_records");
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<AdRecord> read(Context context) {
        File file = file(context);
        if (!file.exists())
            return new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (ArrayList<AdRecord>) in.readObject();
        } catch (Exception e) {
            AdLogger.error("records: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    private static void write(Context context, ArrayList<AdRecord> records) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context)))) {
            out.writeObject(records);
        } catch (Exception e) {
            AdLogger.error("records: " + e.getMessage());
        }
    }
}
