/*
 * Keeps the running Application in a static field and starts the installed-package scan as soon as
 * the process starts.
 */
package com.tl.appshare;

import android.app.Application;

import app.list.AppScanner;

public final class AppShareApplication extends Application {
    /**
     * Set in onCreate and null before it runs.
     */
    public static AppShareApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The app lists wait for this scan.
        AppScanner.preloadInstalledPackages(getPackageManager());
    }
}
