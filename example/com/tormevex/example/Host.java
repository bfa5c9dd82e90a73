package com.tormevex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part in a Robolectric run: runs the main looper, starts the services and
 * activities that the app asks for, and does what a real WebView's engine would do.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    /** Runs the main looper and the started services until done holds, for 15 s at most. */
    public void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** Hands each started service's intent to that service, created once, as Android does. */
    public void runServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(classOf(name, Service.class), intent).create().get();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** The service of this class that Android has created, or null. */
    public Service service(Class<? extends Service> type) {
        return services.get(type.getName());
    }

    /** Starts the next activity that the app asked for; null if there is none. */
    public ActivityController<? extends Activity> startNextActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null)
            return null;
        return Robolectric.buildActivity(classOf(intent.getComponent().getClassName(), Activity.class), intent).setup();
    }

    /** Ends an activity that has finished itself. */
    public static void close(ActivityController<? extends Activity> controller) {
        if (controller.get().isFinishing())
            controller.pause().stop().destroy();
    }

    /** The device knows this video file's length. */
    public void registerMedia(File file, int durationMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    /** Lets millis of playing time go by on the main looper. */
    public void play(int millis) throws InterruptedException {
        await(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis + 500));
        await(() -> true);
    }

    /** Android installs pkg, with a launcher activity, and tells the apps. */
    public void install(String pkg) throws InterruptedException {
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        packageManager.installPackage(info);
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
        // The receivers that the manifest registers for it get the broadcast. Robolectric keeps
        // only the actions of a manifest's filters, so they are matched by action here.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
            if (receiver.intentFilter.hasAction(added.getAction()))
                receiver.broadcastReceiver.onReceive(app, added);
        await(() -> true);
    }

    /** The page finished loading, as a WebView's engine reports it. */
    public static void pageFinished(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    /** A tap on a link of the page, as a WebView's engine reports it. */
    public static boolean tapLink(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The first view of this type under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A field of an object of the app's, as the engine's side can reach it. */
    public static <T> T field(Object owner, String name, Class<T> type) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return type.cast(field.get(owner));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> Class<? extends T> classOf(String name, Class<T> base) {
        try {
            return Class.forName(name).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
