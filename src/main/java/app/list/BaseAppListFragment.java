/*
 * Shows installed apps in a three-column grid and narrows them by a name filter; subclasses choose
 * system or user apps. loadApps subscribes once to AppScanner.packageCache. Each emitted package
 * list is turned into sorted AppInfo rows on an I/O thread and stored in scannedApps. Then, on the
 * main thread, the progress bar is hidden and applyFilter copies the matching rows into
 * visibleApps. The adapter is built on visibleApps itself, so that list is only cleared and
 * refilled in place, never replaced.
 */
package app.list;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.list2.AppListAdapter;
import app.list2.SpacingDecoration;

import com.tl.appshare.AppShareApplication;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 应用列表页
 * 异步加载应用信息并按名称过滤
 */
public abstract class BaseAppListFragment extends Fragment {
    private RecyclerView recyclerView;
    private AppListAdapter adapter;
    /**
     * Written on the I/O thread and read on the main thread, hence volatile.
     */
    private volatile List<AppInfo> scannedApps; // 已扫描的应用列表
    private List<AppInfo> visibleApps = new ArrayList<>(); // 过滤后的应用列表
    private ProgressBar progressBar; // 进度条
    /**
     * Once false, later loadApps calls return at once.
     */
    private boolean needsLoad = true; // 是否需要加载应用列表
    /**
     * Kept so that a filter typed before the data arrives is applied in onLoadComplete.
     */
    private String filterText = ""; // 过滤文本
    private AppListAdapter.OnAppSelectedListener itemListener;

    // 重写这个方法返回是否系统应用列表
    protected abstract boolean isSystemAppList();

    /**
     * Matching is a case-insensitive substring test on the label: "cam" keeps "Camera" and "My
     * Camera", and an empty filter keeps every row. Until the first scan is stored, only the text
     * is saved. The adapter must exist, since it is notified at the end.
     */
    public void applyFilter(String filterText) {
        this.filterText = filterText;
        if (scannedApps == null) {
            return;
        }
        visibleApps.clear();
        // 遍历扫描结果
        for (AppInfo appInfo : scannedApps) {
            // 排除系统应用并按名称匹配
            if (!appInfo.isSystem() &&
                    appInfo.getName().toLowerCase().contains(filterText.toLowerCase())) {
                visibleApps.add(appInfo);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Orders by the first char code only. "Zoo" sorts before "apple" because 'Z' is 90 and 'a' is
     * 97. Names sharing a first letter compare equal, so the stable sort keeps their scan order.
     * An empty label throws inside the try and counts as equal.
     */
    private static int compareByInitial(AppInfo lhs, AppInfo rhs) {
        try {
            if (lhs.getName().charAt(0) < rhs.getName().charAt(0)) {
                return -1;
            }
            if (lhs.getName().charAt(0) > rhs.getName().charAt(0)) {
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Runs before observeOn switches to the main thread, so label loading and sorting happen
     * before the UI update. The list is published only once sorted, since applyFilter may read
     * scannedApps on the main thread meanwhile.
     */
    private void onAppsScanned(List<PackageInfo> packageInfoList) {
        List<AppInfo> apps =
                AppScanner.buildAppInfoList(AppShareApplication.instance.getPackageManager(), packageInfoList, isSystemAppList());
        try {
            // If sorting throws, the list keeps its rows and the UI still shows them.
            Collections.sort(apps, (lhs, rhs) -> compareByInitial(lhs, rhs));
        } catch (Exception e) {
            e.printStackTrace();
        }
        scannedApps = apps;
    }

    private void onLoadComplete(List<PackageInfo> packageInfoList) {
        // 更新UI
        if (recyclerView != null) {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // 应用过滤
            applyFilter(filterText);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.tl.appshare.R.layout.fragment_app_list, container, false);
    }

    public void clearSelection() {
        if (adapter == null) {
            return;
        }
        // Only visible rows are cleared; rows hidden by the filter keep their selected flag.
        for (int i = 0; i < visibleApps.size(); i++) {
            visibleApps.get(i).setSelected(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 加载应用列表，只加载一次
     */
    public void loadApps() {
        // 加载过直接退出
        if (!needsLoad) {
            return;
        }
        needsLoad = false;
        // 执行异步加载
        AppScanner.packageCache
                .subscribeOn(Schedulers.io())
                .doOnNext(this::onAppsScanned)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoadComplete, RxJavaPlugins::onError);
    }

    /**
     * The listener is handed to the adapter when it is built in onViewCreated, so it must be set
     * before then to reach it.
     */
    public void setItemListener(AppListAdapter.OnAppSelectedListener selectedListener) {
        this.itemListener = selectedListener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 初始化视图
        recyclerView = view.findViewById(com.tl.appshare.R.id.recyclerView);
        progressBar = view.findViewById(com.tl.appshare.R.id.loading);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        //适配器
        adapter = new AppListAdapter(
                getActivity(),
                visibleApps,
                itemListener
        );
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpacingDecoration(1));
        // 默认加载用户应用
        if (!isSystemAppList()) {
            loadApps();
        }
    }

    /**
     * Finds the row by identity, not equals, and redraws only that position; a row hidden by the
     * filter leaves the grid untouched.
     */
    public void refreshApp(AppInfo appInfo) {
        for (int i = 0; i < visibleApps.size(); i++) {
            if (visibleApps.get(i) == appInfo) {
                adapter.notifyItemChanged(i);
                return;
            }
        }
    }
}
