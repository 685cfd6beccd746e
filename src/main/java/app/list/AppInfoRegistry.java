/*
 * Holds one process-wide list of AppInfo entries behind a single eagerly built instance. Every
 * method acts on the same static list, and getAppInfos hands out that list itself, so changes made
 * through it show in count and later reads.
 */
package app.list;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用信息登记表
 */
public final class AppInfoRegistry {
    public static final AppInfoRegistry instance;

    private static final List<AppInfo> appInfos = new ArrayList<>();

    private AppInfoRegistry() {
    }

    static {
        instance = new AppInfoRegistry();
    }

    public final void add(AppInfo appInfo) {
        appInfos.add(appInfo);
    }

    public final void clear() {
        appInfos.clear();
    }

    public final List<AppInfo> getAppInfos() {
        return appInfos;
    }

    public final void remove(AppInfo appInfo) {
        appInfos.remove(appInfo);
    }

    public final int count() {
        return appInfos.size();
    }
}
