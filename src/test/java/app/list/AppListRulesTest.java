package app.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tl.appshare.Host;
import com.tl.appshare.MainActivity;
import com.tl.appshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppListRulesTest {

    private static List<String> names(List<AppInfo> apps) {
        return apps.stream().map(AppInfo::getName).collect(Collectors.toList());
    }

    @Test
    public void flagSystemAloneDecidesTheList() throws Exception {
        PackageInfo updatedSystem = Host.install("a.updated", "Updated", true, new byte[1]);
        updatedSystem.applicationInfo.flags |= ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        PackageInfo debuggable = Host.install("a.debuggable", "Debuggable", false, new byte[1]);
        debuggable.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PackageInfo system = Host.install("a.system", "System", true, new byte[1]);
        PackageInfo user = Host.install("a.user", "User", false, new byte[1]);
        List<PackageInfo> packages = List.of(updatedSystem, debuggable, system, user);

        assertEquals(List.of("Debuggable", "User"), names(AppScanner.buildAppInfoList(
                RuntimeEnvironment.getApplication().getPackageManager(), packages, false)));
        assertEquals(List.of("Updated", "System"), names(AppScanner.buildAppInfoList(
                RuntimeEnvironment.getApplication().getPackageManager(), packages, true)));
    }

    private static RecyclerView userList(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UserAppFragment) {
                return fragment.requireView().findViewById(R.id.recyclerView);
            }
        }
        throw new AssertionError();
    }

    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void rowsSortByTheirFirstCharAloneAndKeepScanOrderOnTies() throws Exception {
        PackageInfo beta = Host.install("s.beta", "beta", false, new byte[1]);
        PackageInfo alpha = Host.install("s.alpha", "Alpha", false, new byte[1]);
        PackageInfo alpha2 = Host.install("s.alpha2", "alpha2", false, new byte[1]);
        PackageInfo apple = Host.install("s.apple", "apple", false, new byte[1]);
        PackageInfo bravo = Host.install("s.bravo", "Bravo", false, new byte[1]);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = userList(activity);

        AppScanner.packageCache.onNext(List.of(beta, alpha2, alpha, apple, bravo));
        Host.idleUntil(() -> rows(list).size() == 5);
        assertEquals(List.of("Alpha", "Bravo", "alpha2", "apple", "beta"), rows(list));

        AppScanner.packageCache.onNext(List.of(apple, beta, alpha2, bravo, alpha));
        Host.idleUntil(() -> rows(list).get(2).equals("apple"));
        assertEquals(List.of("Alpha", "Bravo", "apple", "alpha2", "beta"), rows(list));
    }

    @Test
    public void refreshAppRebindsOnlyTheRowOfThatVeryApp() throws Exception {
        Host.install("r.maps", "Maps", false, new byte[1]);
        Host.install("r.notes", "Notes", false, new byte[1]);
        Host.rescan();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = userList(activity);
        Host.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
        list.getChildAt(1).performClick();
        AppInfo maps = AppInfoRegistry.instance.getAppInfos().get(AppInfoRegistry.instance.count() - 1);
        assertEquals("Maps", maps.getName());

        List<String> changes = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes.add("all");
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                changes.add(positionStart + "+" + itemCount);
            }
        });
        UserAppFragment fragment = (UserAppFragment) activity.getSupportFragmentManager().getFragments().get(0);
        AppInfo sameName = new AppInfo();
        sameName.setName("Maps");
        fragment.refreshApp(sameName);
        assertTrue(changes.isEmpty());
        fragment.refreshApp(maps);
        assertEquals(List.of("1+1"), changes);
    }
}
