package com.tl.appshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.tl.appshare.facetoface.sender.SenderActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import app.list.AppScanner;

/**
 * The host's part, for the tests and the start example: installed packages with APK files and
 * icons, as a device has them, and a main looper that runs until the screen is ready.
 */
public final class Host {
    private Host() {
    }

    /**
     * Installs a package whose APK file holds the given bytes.
     */
    public static PackageInfo install(String packageName, String label, boolean system, byte[] apk) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getDir("apks", 0), packageName + ".apk");
        Files.write(file.toPath(), apk);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1." + apk.length % 10;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = file.getAbsolutePath();
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(system ? Color.GRAY : Color.BLUE);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new BitmapDrawable(app.getResources(), icon));
        return info;
    }

    /**
     * Runs the app's start-up package scan again, as the app's next start after these installs
     * would, until its result holds every installed package.
     */
    public static void rescan() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Set<String> installed = names(packageManager.getInstalledPackages(0));
        idleUntil(() -> {
            List<PackageInfo> cached = AppScanner.packageCache.getValue();
            if (cached != null && names(cached).equals(installed)) {
                return true;
            }
            AppScanner.preloadInstalledPackages(packageManager);
            return false;
        });
    }

    private static Set<String> names(List<PackageInfo> packages) {
        return packages.stream().map(p -> p.packageName).collect(Collectors.toSet());
    }

    /**
     * Picks the apps on the launcher and opens the send screen from it.
     */
    public static ActivityController<SenderActivity> pickAndSend(String... names) {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        RecyclerView apps = launcher.findViewById(R.id.recyclerView);
        for (String name : names) {
            idleUntil(() -> row(apps, name) != null);
            row(apps, name).performClick();
        }
        launcher.findViewById(R.id.send).performClick();
        Intent send = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(SenderActivity.class, send).setup();
    }

    /**
     * The row of the list whose name view shows the name, or null.
     */
    public static View row(RecyclerView list, String name) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView rowName = list.getChildAt(i).findViewById(R.id.name);
            if (rowName.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * FileProvider keeps the folders of the first app data it served, and each Robolectric test
     * has a new one.
     */
    public static void forgetFileProviderRoots() {
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Runs the main looper, and lets other threads run, until the condition holds; fails after 10 s.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
