/*
 * Reads the installed packages from PackageManager and turns them into AppInfo rows for the list
 * pages. preloadInstalledPackages runs the read on the shared thread pool and pushes the result
 * into packageCache. The list pages subscribe to that subject and pass each emitted list to
 * buildAppInfoList, which splits system apps from user apps and fills in label, version, APK path
 * and size.
 */
package app.list;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import app.hotspot.ThreadPools;

import log.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.subjects.BehaviorSubject;

/**
 * 应用包扫描器
 * 可以通过预加载来加速
 */
public class AppScanner {
    private static String TAG = "ApkTool";

    // 缓存已安装的包信息
    public static final BehaviorSubject<List<PackageInfo>> packageCache =
            BehaviorSubject.create();

    /**
     * 加载已安装的包信息
     */
    private static void loadInstalledPackages(PackageManager packageManager) {
        // Flag 0 asks for basic package info only. The result goes to packageCache, a
        // BehaviorSubject that replays its latest list to each later subscriber, so a page that
        // subscribes after this finishes still receives it, while one that subscribes earlier
        // waits for it.
        List<PackageInfo> packageInfos =
                packageManager.getInstalledPackages(0);
        // 更新缓存
        packageCache.onNext(packageInfos);
    }

    /**
     * 预加载已安装的包信息
     * 可以尽早调用以加速后续获取
     */
    public static void preloadInstalledPackages(PackageManager packageManager) {
        // 在线程池中加载
        ThreadPools.executor.submit(() -> {
            // Each call starts a fresh read and emits a new list, which every existing subscriber
            // processes again.
            loadInstalledPackages(packageManager);
        });
    }

    public static List<AppInfo> buildAppInfoList(final PackageManager packageManager,
                                                 List<PackageInfo> packageInfoList,
                                                 boolean isSystemApp) {
        long startTime = System.currentTimeMillis();
        List<AppInfo> appInfoList = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
        try {
            for (int i = 0; i < packageInfoList.size(); i++) {
                PackageInfo selectedInfo = packageInfoList.get(i);
                // The FLAG_SYSTEM bit decides the split: with isSystemApp false only packages
                // without it are kept, with true only packages with it, so each package lands in
                // exactly one of the two lists.
                if (!isSystemApp && (selectedInfo.applicationInfo.flags &
                        ApplicationInfo.FLAG_SYSTEM) != 0) {
                    // 用户应用列表跳过系统应用
                    continue;
                }
                if (isSystemApp && (selectedInfo.applicationInfo.flags &
                        ApplicationInfo.FLAG_SYSTEM) == 0) {
                    // 系统应用列表跳过用户应用
                    continue;
                }
                AppInfo appInfo = new AppInfo();
                // 应用名称
                appInfo.setName(selectedInfo.applicationInfo.loadLabel(packageManager).toString());
                appInfo.setApplicationInfo(selectedInfo.applicationInfo);
                appInfo.setVersion(selectedInfo.versionName);
                appInfo.setSourceDir(selectedInfo.applicationInfo.sourceDir);
                appInfo.setPackageName(selectedInfo.packageName);
                // File.length gives 0 when the APK path does not exist, so such an app shows "0
                // B".
                long size = new File(appInfo.getSourceDir()).length();
                appInfo.setSizeBytes(size);
                appInfo.setSizeText(FileUtils.formatSize(size));
                appInfoList.add(appInfo);
            }
        } catch (Exception e) {
            // The try wraps the whole loop, so one failing package ends the scan and the rows
            // built before it are still returned.
            Log.e(TAG, "===============获取应用包信息失败");
        }
        long endTime = System.currentTimeMillis();
        // Logs the elapsed milliseconds of the scan.
        Logger.info(TAG, "scanLocalInstallAppList cost " + (endTime -
                startTime));
        return appInfoList;
    }
}
