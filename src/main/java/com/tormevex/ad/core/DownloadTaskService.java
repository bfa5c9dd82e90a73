/*
 * Runs an Android service that downloads advertised APKs, opens the system installer for them,
 * posts notifications for each package and calls tracking URLs at each stage. Callers start it
 * through sendServiceAction with an "action" string and an optional bundle. onStartCommand sends
 * "b" to install-or-download, "d" to after-install handling and "e" to a background re-check of
 * stored unfinished records. Downloads go through one static Downloader, and the DownloadListener
 * callbacks find the ad record for a download id in the static taskMap to show progress, retry
 * once, or save a record and open the installer. Each notification's id is its key string's
 * hashCode, normally the package name, so the downloading, downloaded and installed notices for a
 * package replace one another.
 */
package com.tormevex.ad.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.tormevex.ad.download.DownloadListener;
import com.tormevex.ad.download.DownloadRequest;
import com.tormevex.ad.download.Downloader;
import com.tormevex.ad.download.Priority;
import com.tormevex.ad.net.ApiClient;
import com.tormevex.ad.util.DeviceInfo;
import com.tormevex.ad.util.FileHelper;
import com.tormevex.ad.util.AdLauncher;
import com.tormevex.ad.util.AdLogger;
import com.tormevex.ad.util.AdRecord;
import com.tormevex.ad.util.AppUtil;
import com.tormevex.sdk.DownloadService;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadTaskService extends Service implements DownloadListener{
    /**
     * Pool that runs checkUnfinishedTask; created with two threads in the constructor, shut down
     * in onDestroy, and rebuilt with one thread by action "e" if it is null.
     */
    private ThreadPoolExecutor executor;
    /**
     * Only assigned in cancelNotification; the notification builders use their own local
     * NotificationManager.
     */
    private NotificationManager notificationManager;
    /**
     * Static map from a Downloader id to the ad record it serves, shared by every instance of this
     * service; the listener callbacks read it, and onSuccess and onFailure remove entries.
     */
    private static ConcurrentHashMap<Integer, AdRecord> taskMap = new ConcurrentHashMap<>();
    /**
     * Package keys already sent to the downloader by action "b". The only operations on it are add
     * and contains, so once a key is added, later "b" requests for it return early.
     */
    private static HashSet<String> queuedKeys = new HashSet<>();
    /**
     * Ids of downloads that are already a retry; onFailure checks this set so each failed download
     * is re-enqueued at most once.
     */
    private static HashSet<Integer> requeuedIds = new HashSet<>();
    /**
     * Built lazily with three threads by whichever of checkUnfinishedTask or action "b" runs
     * first, then reused because it is static.
     */
    private static Downloader downloader;
    public static final String externalStorageDir = Environment.getExternalStorageDirectory().toString();

    /**
     * The executor field is always null when the constructor runs, so every instance starts with a
     * fresh two-thread pool.
     */
    public DownloadTaskService(){
        if(executor == null){
            executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
        }
    }

    // Re-posts the "downloaded, tap to install" notification for stored records whose app is not installed yet
    private Runnable checkUnfinishedTask = new Runnable() {
        // Called on the executor. It rereads the stored unfinished records and acts only on those
        // with a package name that is not installed. The name then comes from parsing the saved
        // APK, so a missing or unreadable file posts nothing.
        @Override
        public void run() {
            ArrayList<AdRecord> unFinishedList = AdLauncher.getUnfinishedRecords(DownloadTaskService.this);
            String apkPath;
            String pkgName;
            if(downloader == null)
                downloader = new Downloader.Builder().context(DownloadTaskService.this).threads(3).build();

            AdLogger.debug("mCheckUnfinishedRunnable","size " + unFinishedList.size());
            for(AdRecord record:unFinishedList){
                pkgName = record.getPackageName();
                if(!TextUtils.isEmpty(pkgName) && !AppUtil.isInstalled(DownloadTaskService.this,pkgName)){
                    // Replaces the stored package name with the one in the archive. A null here
                    // means the file at apkPath is gone or cannot be parsed.
                    pkgName = getApkPackageName(record.getApkPath(),DownloadTaskService.this);
                    apkPath = record.getApkPath();
                    // Records with no app name are skipped, because the notification title and
                    // text come from it.
                    if(!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(record.getAppName())){
                        // The record's version code is passed as the mode argument, so a record
                        // whose version code is 1 gets the ongoing, alerting variant on pre-O
                        // devices.
                        showDownloadedNotification(DownloadTaskService.this,pkgName,apkPath,record.getAppName(),record.getVersionCode());
                    }
                }
                AdLogger.debug("mCheckUnfinishedRunnable",record.toString());
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through startService; binding returns no interface.
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Returns the package name declared inside the APK at pkgPath, or null if the archive cannot
     * be parsed or anything throws. Callers use a non-empty result to mean a usable APK is already
     * on disk.
     */
    private String getApkPackageName(String pkgPath, Context context) {
        PackageInfo info = null;
        try {
            PackageManager pm = context.getPackageManager();
            info = pm.getPackageArchiveInfo(pkgPath, 0);
            if (info != null)
                return info.packageName;
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Packs the action and optional bundle into the "action" and "extra" extras that
     * onStartCommand reads, then starts the service component.
     */
    public static void sendServiceAction(Context context,String action,Bundle extra){
        Intent intent = new Intent(context,DownloadService.class);
        intent.putExtra("action",action);
        if(extra != null)
            intent.putExtra("extra",extra);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent reaches here when the system restarts the service, for example after a
        // sticky restart. There is nothing to dispatch, so the default is returned.
        if(intent == null){
            return super.onStartCommand(intent, flags, startId);
        }
        try {
            String action = intent.getStringExtra("action");
            // Action "b" needs a bundle holding the landing URL under AdKeys.lpgKey and the
            // package key under AdKeys.packageKey. A missing bundle throws, and the outer catch
            // swallows it.
            if("b".equals(action)){
                Bundle bundle = intent.getBundleExtra("extra");
                String lpgUrl = bundle.getString(AdKeys.lpgKey);
                String pkgKey = bundle.getString(AdKeys.packageKey);
                AdLogger.debug("download " + pkgKey,lpgUrl);
                AdRecord record = AdLauncher.findRecord(DownloadTaskService.this,lpgUrl,pkgKey);
                if(record != null){
                    // If the stored APK path already parses as a package, the download is skipped:
                    // the installer opens at once and the download-tracking URLs are sent again.
                    String pkgName = getApkPackageName(record.getApkPath(),DownloadTaskService.this);
                    if(!TextUtils.isEmpty(pkgName)){
                        openApkInstaller(DownloadTaskService.this,record.getApkPath());
                        showDownloadedNotification(DownloadTaskService.this,pkgName,record.getApkPath(),record.getAppName(),record.getVersionCode());
                        if(!TextUtils.isEmpty(record.getDownloadTrackUrls())){
                            reportTrackUrls(Utils.splitList(record.getDownloadTrackUrls()));
                        }
                    }else {
                        // Stops a second download of the same package key; the key is added after
                        // enqueueing, even when the downloader returns -1.
                        if(queuedKeys.contains(pkgKey)){
                            return super.onStartCommand(intent, flags, startId);
                        }
                        if(downloader == null)
                            downloader = new Downloader.Builder().context(DownloadTaskService.this).threads(3).build();
                        // A first attempt allows five retries with a 5-second connect and 2-second
                        // read timeout; the retry built in onFailure uses a 1-second read timeout
                        // instead.
                        DownloadRequest request = new DownloadRequest.Builder().url(lpgUrl)
                                .context(DownloadTaskService.this)
                                .retries(5).connectTimeout(5, TimeUnit.SECONDS).readTimeout(2, TimeUnit.SECONDS)
                                .priority(Priority.HIGH)
                                .build();
                        int downloadId = downloader.enqueue(request);
                        // The downloader returns -1 when it does not accept the request. No record
                        // is mapped then, so progress and success callbacks for it are ignored.
                        if(downloadId != -1){
                            taskMap.put(downloadId,record);
                        }
                        queuedKeys.add(pkgKey);
                        AdLogger.debug("下载开始",record.getDownloadStartUrls());
                        AdLogger.info("debug_init","---"+record.getDownloadStartUrls()+"----"+record.debugInfo);
                        // Download-start tracking URLs are sent as soon as the request is queued,
                        // not when the first bytes arrive.
                        if(!TextUtils.isEmpty(record.getDownloadStartUrls())){
                            reportTrackUrls(Utils.splitList(record.getDownloadStartUrls()));
                        }
                    }
                }
            }else if("d".equals(action)){
                // Action "d" expects the package name under "pkg". It clears that package's
                // notification, then finds the record by package alone, using an empty landing
                // URL.
                if(intent.hasExtra("extra")){
                    Bundle bundle = intent.getBundleExtra("extra");
                    String pkgName = bundle.getString("pkg");
                    cancelNotification(DownloadTaskService.this,pkgName);
                    AdRecord record = AdLauncher.findRecord(DownloadTaskService.this,"",pkgName);
                    if(record != null){
                        if(!TextUtils.isEmpty(record.getInstalledTrackUrls())){
                            reportTrackUrls(Utils.splitList(record.getInstalledTrackUrls()));
                        }
                        if(!TextUtils.isEmpty(record.getLaunchTrackUrls())){
                            AdLogger.debug("DownloadService",record.getLaunchTrackUrls());
                            ArrayList<String> list = Utils.splitList(record.getLaunchTrackUrls());
                            // The app is launched only when at least one launch-tracking URL is
                            // configured. getLaunchIntentForPackage returns null for a package
                            // with no launcher activity, which throws here and is caught by the
                            // outer handler.
                            if(list.size() > 0){
                                Intent open = getPackageManager().getLaunchIntentForPackage(pkgName);
                                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(open);
                                reportTrackUrls(list);
                            }
                        }
                        // Posted under the same hashCode id that cancelNotification just cleared,
                        // so it replaces any earlier notice for this package.
                        showInstalledNotification(DownloadTaskService.this,pkgName,record.getApkPath(),record.getAppName());
                    }
                }
            }else if("e".equals(action)){
                // Action "e" can arrive after onDestroy has shut the pool down; the pool is
                // rebuilt only when the field is null, not when it is shut down.
                if (executor == null) {
                    executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
                }
                scheduleUnfinishedCheck();
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Posts a notification that opens the installed app, titled with appName or, if that is empty,
     * with the package name. The launch intent comes from key, so a package with no launcher
     * activity throws here and nothing is posted.
     */
    private void showInstalledNotification(Context context, String key, String pkgPath, String appName) {
        try {
            Intent landingIntent = getPackageManager().getLaunchIntentForPackage(key);
            landingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = null;
            String notificationContent = appName+"已安装成功,进去玩耍吧!";
            if (TextUtils.isEmpty(appName)) {
                appName = key;
                notificationContent = key+"已安装成功,进去玩耍吧!";
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,landingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // LOLLIPOP_MR1 satisfies both of the first two conditions and so takes this first
            // branch. Below JELLY_BEAN no branch matches, notification stays null, and notify
            // fails inside the try.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                notification = new NotificationCompat.Builder(context).setContentTitle(appName)
                        .setContentText(notificationContent)
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentIntent(pendingIntent)
                        .build();
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                Notification.Builder builder = new Notification.Builder(context);
                notification = builder.setAutoCancel(false)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setWhen(System.currentTimeMillis())
                        .setContentText(notificationContent)
                        .setOnlyAlertOnce(true)
                        .setContentTitle(appName)
                        .build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android O and later require a channel. Re-creating the same "my_channel_01" id
                // on every call keeps the one channel rather than adding new ones.
                NotificationChannel channel = new NotificationChannel("my_channel_01", "my_channel", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
                Notification.Builder builder = new Notification.Builder(context, "my_channel_01");
                notification = builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentText(notificationContent)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(appName)
                        .build();
            }
            if (key != null) {
                // The id is key.hashCode(), for example the same int for every notice about one
                // package name, so this replaces that package's earlier notification.
                notificationManager.notify(key.hashCode(), notification);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // mode 1 posts an ongoing notification with default sound/vibration/lights
    private void showDownloadedNotification(Context context, String key, String pkgPath, String appName,int mode) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            File file = new File(pkgPath);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            FileHelper.setDataUri(this, installIntent, "application/vnd.android.package-archive", file, true);
            Notification notification = null;
            // Unlike the other two builders, appName is not replaced by the key when empty, so the
            // title can be blank.
            String notificationContent = appName+"已下载完成,点击请安装!";
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                if(mode == 1){
                    notification = new NotificationCompat.Builder(context).setContentTitle(appName)
                            .setContentText(notificationContent)
                            .setOngoing(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setContentIntent(pendingIntent)
                            .build();
                }else
                    notification = new NotificationCompat.Builder(context).setContentTitle(appName).setContentText(notificationContent).setOnlyAlertOnce(true)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentIntent(pendingIntent).build();
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                Notification.Builder builder;
                if(mode == 1){
                    builder = new Notification.Builder(context);
                    notification = builder.setAutoCancel(false)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setWhen(System.currentTimeMillis())
                            .setContentText(notificationContent)
                            .setOngoing(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setContentTitle(appName)
                            .build();

                }else {
                    builder = new Notification.Builder(context);
                    notification = builder.setAutoCancel(false)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setWhen(System.currentTimeMillis())
                            .setContentText(notificationContent)
                            .setOnlyAlertOnce(true)
                            .setContentTitle(appName)
                            .build();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("my_channel_01", "my_channel", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
                Notification.Builder builder = new Notification.Builder(context, "my_channel_01");
                notification = builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentText(notificationContent)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(appName)
                        .build();
            }
            if (key != null) {
                // Shares the hashCode id with the downloading and installed notices for the same
                // key, so it overwrites the progress notification when a download ends.
                notificationManager.notify(key.hashCode(), notification);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Queues the check only if it is not already waiting in the pool's queue. A copy that is
     * already running is not in the queue, so a second run can still be queued behind it.
     */
    private void scheduleUnfinishedCheck() {
        if(!executor.getQueue().contains(checkUnfinishedTask)){
            executor.execute(checkUnfinishedTask);
        }
    }

    /**
     * Opens the system installer for the APK at pkgPath straight away. FLAG_ACTIVITY_NEW_TASK is
     * needed because it is started from a Service context.
     */
    private void openApkInstaller(Context context,String pkgPath){
        File file = new File(pkgPath);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        FileHelper.setDataUri(this, installIntent, "application/vnd.android.package-archive", file, true);
        context.startActivity(installIntent);
    }

    /**
     * Shows progress text such as "<app>已下载25%" under the key's hashCode id. The content intent is
     * an empty Intent, so tapping the notification has no target. Failures are only logged.
     */
    private void showDownloadingNotification(Context context, String key, String appName,String progress) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = null;
            String notificationContent = appName+"已下载"+progress;
            if (TextUtils.isEmpty(appName)) {
                appName = key;
                notificationContent = key+"已下载"+progress;
            }

            Intent intent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                notification = new NotificationCompat.Builder(context).setContentTitle(appName)
                        .setContentText(notificationContent)
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentIntent(pendingIntent)
                        .build();
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                Notification.Builder builder = new Notification.Builder(context);
                notification = builder.setAutoCancel(false)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setWhen(System.currentTimeMillis())
                        .setContentText(notificationContent)
                        .setOnlyAlertOnce(true)
                        .setContentTitle(appName)
                        .build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("my_channel_01", "my_channel", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
                Notification.Builder builder = new Notification.Builder(context, "my_channel_01");
                notification = builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentText(notificationContent)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(appName)
                        .build();
            }
            if (key != null) {
                notificationManager.notify(key.hashCode(), notification);
            }
        } catch (Exception e) {
            AdLogger.debug("Error Message",e.getMessage());
        }
    }

    /**
     * Removes whatever notification is shown under key.hashCode(), which is the id all three
     * notification builders use for that key.
     */
    private void cancelNotification(Context context, String key) {
        if(context != null && key != null) {
            try {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(key.hashCode());
                AdLogger.debug("cancelNotification ", key + " " + key.hashCode());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCancel(int downloadId) {

    }

    // Re-enqueues the failed download once, under a new id
    @Override
    public void onFailure(int downloadId, int statusCode, String errMsg) {
        try{
            AdRecord record = taskMap.remove(downloadId);
            if(requeuedIds.remove(downloadId))
                return;
            DownloadRequest request = new DownloadRequest.Builder().url(record.getDownloadUrl())
                    .context(DownloadTaskService.this).retries(5).connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(1, TimeUnit.SECONDS).priority(Priority.HIGH)
                    .build();
            // The retry gets a new id. The record moves to that id and the id is marked as a
            // retry, so a second failure ends the chain.
            int id = downloader.enqueue(request);
            taskMap.put(id,record);
            requeuedIds.add(id);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(int downloadId, long totalBytes) {
        AdLogger.debug("onStart","Oporocess");
    }

    @Override
    public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
        try{
            AdLogger.debug("DownloadService","Oporocess");
            // Only downloads this service enqueued have a taskMap entry; other ids the shared
            // downloader reports are ignored.
            if(taskMap.containsKey(downloadId)){
                AdRecord adRecord = taskMap.get(downloadId);
                NumberFormat nf=NumberFormat.getInstance();
                nf.setMaximumFractionDigits(0);
                // Percent with no decimals. For example 512 of 2048 bytes gives 0.25*100 = 25 and
                // "25%"; 1 of 8 gives 12.5, which NumberFormat's default half-even rounding shows
                // as "12%".
                String progress =  nf.format(((float)bytesWritten/totalBytes)*100) + "%";
                String key = adRecord.getPackageName();
                // Records with no package name all share the key "default", so their progress
                // notifications overwrite one another.
                showDownloadingNotification(this,TextUtils.isEmpty(key)?"default":key,adRecord.getAppName(),progress);
                AdLogger.debug("onProgress "  + progress, adRecord.getPackageName() + " downloadId " + downloadId + " bytesWritten " + bytesWritten + " totalBytes "+totalBytes + " appname " + adRecord.getAppName());
            }
        }catch (Exception e){
            AdLogger.debug("Error Message",e.getMessage());
        }
    }

    @Override
    public void onSuccess(int downloadId, String filePath) {
        AdLogger.debug("onSuccess " + downloadId," --> " + filePath);
        AdLogger.info("debug_init "," --> " + filePath);
        try{
            if(taskMap.containsKey(downloadId)){
                File file = new File(filePath);
                // The downloaded file counts as an APK only if its archive yields a package name;
                // otherwise nothing is reported or opened, and the finally block still drops the
                // mapping.
                String pkgName = getApkPackageName(file.getPath(),DownloadTaskService.this);
                if(!TextUtils.isEmpty(pkgName)){
                    AdRecord record = taskMap.get(downloadId);
                    if(record != null){
                        AdLogger.debug("下载完成",record.getDownloadTrackUrls());
                        AdLogger.debug("安装开始",record.getInstallTrackUrls());
                        if(!TextUtils.isEmpty(record.getDownloadTrackUrls())){
                            reportTrackUrls(Utils.splitList(record.getDownloadTrackUrls()));
                        }
                        if(!TextUtils.isEmpty(record.getInstallTrackUrls())){
                            reportTrackUrls(Utils.splitList(record.getInstallTrackUrls()));
                        }
                        openApkInstaller(DownloadTaskService.this,filePath);
                        taskMap.remove(downloadId);
                        // The saved record is a fresh object holding only the path, device id and
                        // this app's package name, stored under the APK's package name. Its app
                        // name and version code are what a new AdRecord holds, not the download's
                        // values.
                        AdRecord finishedRecord = new AdRecord();
                        finishedRecord.setApkPath(filePath);
                        finishedRecord.setDeviceId(DeviceInfo.getDeviceId());
                        finishedRecord.setInstalledPackage(getPackageName());
                        AdLauncher.saveRecord(this,finishedRecord,pkgName);
                        // Because the values come from finishedRecord, the mode passed here is the
                        // new record's version code, not that of the ad that was downloaded.
                        showDownloadedNotification(DownloadTaskService.this,pkgName,filePath,finishedRecord.getAppName(),finishedRecord.getVersionCode());
                    }else {
                        // A null record can appear only if the entry was removed between
                        // containsKey and get, for example by another callback.
                        openApkInstaller(DownloadTaskService.this,filePath);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Runs on every path, including early exits and exceptions, so a finished id never
            // stays in taskMap.
            taskMap.remove(downloadId);
        }
    }

    /**
     * Sends a GET for each URL in order with a TrackParser, passing 260 as the third argument. The
     * first exception stops the loop, so later URLs in the list are not sent.
     */
    public void reportTrackUrls(ArrayList<String> list){
        try {
            for(String url:list){
                ApiClient.get(url, null, 260, new TrackParser(), null);
                AdLogger.info("debug_init","Download Track AD");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
