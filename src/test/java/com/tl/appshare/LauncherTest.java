/*
 * Exercises the launcher's two app lists against packages installed through Host. Each test starts
 * with an empty selection registry and three user and two system packages, whose scan result is
 * already cached, then opens MainActivity and waits for the user list to show rows. The helpers
 * find a list fragment by its class among the activity's fragments and read row texts by view id,
 * so the assertions compare what the screen shows. Selection is checked both on the rows' selected
 * state and in AppInfoRegistry. Some tests call AppScanner.buildAppInfoList directly or push
 * package lists into AppScanner.packageCache.
 */
package com.tl.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.list.AppInfo;
import app.list.AppInfoRegistry;
import app.list.AppScanner;
import app.list.BaseAppListFragment;
import app.list.SystemAppFragment;
import app.list.UserAppFragment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private MainActivity activity;

    @Before
    public void installApps() throws Exception {
        // The registry is reached through a static instance, so without this the selections of an
        // earlier test would carry into the count and order checks here.
        AppInfoRegistry.instance.clear();
        Host.install("org.example.notes", "Notes", false, new byte[3000]);
        Host.install("org.example.chess", "chess", false, new byte[150 * 1024]);
        Host.install("org.example.maps", "Maps", false, new byte[700]);
        Host.install("android.example.settings", "Settings", true, new byte[4096]);
        Host.install("android.example.phone", "Phone", true, new byte[2048]);
        // Run after all five installs so that the cached scan names each of them before any
        // activity reads it.
        Host.rescan();
    }

    private void start() {
        // setupActivity brings the launcher up to resumed, but the rows come from the scan result
        // later, so the test then runs the main looper until the user list shows rows.
        activity = Robolectric.setupActivity(MainActivity.class);
        waitForRows(UserAppFragment.class);
    }

    private RecyclerView list(Class<? extends BaseAppListFragment> type) {
        // requireView throws if the fragment has no view yet, which fails the test at that point.
        return fragment(type).requireView().findViewById(R.id.recyclerView);
    }

    private BaseAppListFragment fragment(Class<? extends BaseAppListFragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (BaseAppListFragment) fragment;
            }
        }
        // Reached when no attached fragment has the class, so a missing tab fails at once instead
        // of as a null view later.
        throw new AssertionError(type);
    }

    private void waitForRows(Class<? extends BaseAppListFragment> type) {
        // The list must be visible as well as filled, so the wait ends only once the rows are
        // actually shown.
        Host.idleUntil(() -> list(type).getVisibility() == View.VISIBLE && list(type).getChildCount() > 0);
    }

    /**
     * Covers only the rows laid out as children, in screen order; a row outside the laid-out range
     * is not read.
     */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void listsUserAppsByInitialWithSizeVersionAndIcon() {
        start();
        RecyclerView apps = list(UserAppFragment.class);
        // Ordered by first character as a raw char: upper case before lower case.
        assertEquals(List.of("App Share", "Maps", "Notes", "chess"), texts(apps, R.id.name));
        // subList(1, 4) skips the first row, App Share. Then 700 stays in bytes, 3000 / 1024 =
        // 2.93 shows as 2.9 KB, and 153600 / 1024 shows as 150.0 KB.
        assertEquals(List.of("700 B", "2.9 KB", "150.0 KB"), texts(apps, R.id.size).subList(1, 4));
        // The time view shows the version name, which Host makes "1." plus the APK length mod 10;
        // 700, 3000 and 153600 all end in 0.
        assertEquals(List.of("1.0", "1.0", "1.0"), texts(apps, R.id.time).subList(1, 4));
        View progress = ((View) apps.getParent()).findViewById(R.id.loading);
        assertEquals(View.GONE, progress.getVisibility());
        ImageView icon = Host.row(apps, "Maps").findViewById(R.id.imageView);
        // The icon arrives after the row is bound, so the test waits for it; it fails by timeout
        // if the icon never comes.
        Host.idleUntil(() -> icon.getDrawable() != null);
    }

    @Test
    public void systemAppsLoadOnlyOnDemandAndOnce() {
        start();
        RecyclerView system = list(SystemAppFragment.class);
        // The system list has no rows until it is switched to.
        assertEquals(0, system.getChildCount());
        activity.findViewById(R.id.switch_list).performClick();
        waitForRows(SystemAppFragment.class);
        // Phone precedes Settings by their first characters, as in the user list.
        assertEquals(List.of("Phone", "Settings"), texts(system, R.id.name));
        Host.row(system, "Phone").performClick();

        // Going back and forth keeps the loaded rows, with their selection.
        activity.findViewById(R.id.switch_list).performClick();
        activity.findViewById(R.id.switch_list).performClick();
        // A condition that holds at once makes idleUntil run the main looper a single time, so the
        // rebinds from the two switches are done before the check.
        Host.idleUntil(() -> true);
        assertTrue(Host.row(system, "Phone").isSelected());
        // The tap on the system row put Phone into the registry as well as selecting the row.
        assertEquals("Phone", AppInfoRegistry.instance.getAppInfos().get(0).getName());
    }

    @Test
    public void searchTextTypedBeforeTheScanFiltersIgnoringCase() {
        // The activity is only created here, so the search text is already set before it starts
        // and its rows first appear.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        EditText search = activity.findViewById(R.id.search);
        search.setText("ES");
        controller.start().resume().visible();
        waitForRows(UserAppFragment.class);
        RecyclerView apps = list(UserAppFragment.class);
        // "ES" matches "Notes" and "chess" once case is ignored; "App Share" and "Maps" do not
        // contain it, and the system apps are in the other list.
        assertEquals(List.of("Notes", "chess"), texts(apps, R.id.name));

        search.setText("");
        // Emptying the search brings back all four user rows.
        Host.idleUntil(() -> apps.getChildCount() == 4);
    }

    @Test
    public void tappingARowTogglesItsSelectionAndTheRegistry() {
        start();
        RecyclerView apps = list(UserAppFragment.class);
        Host.row(apps, "Maps").performClick();
        Host.row(apps, "Notes").performClick();
        assertEquals(2, AppInfoRegistry.instance.count());

        // Every row is rebound from the adapter's data, so the check below shows that the selected
        // state survives a rebind.
        apps.getAdapter().notifyDataSetChanged();
        Host.idleUntil(() -> true);
        assertTrue(Host.row(apps, "Maps").isSelected());
        Host.row(apps, "Maps").performClick();
        assertFalse(Host.row(apps, "Maps").isSelected());
        // After the second tap on Maps took it out, Notes is the registry's first and only entry.
        assertEquals("Notes", AppInfoRegistry.instance.getAppInfos().get(0).getName());
        assertEquals(1, AppInfoRegistry.instance.count());

        // After clearSelection and one looper pass, each laid-out row must show as unselected.
        fragment(UserAppFragment.class).clearSelection();
        Host.idleUntil(() -> true);
        for (int i = 0; i < apps.getChildCount(); i++) {
            assertFalse(apps.getChildAt(i).isSelected());
        }
    }

    @Test
    public void removingASelectedAppUnselectsItsRow() {
        start();
        RecyclerView apps = list(UserAppFragment.class);
        Host.row(apps, "Maps").performClick();
        Host.row(apps, "chess").performClick();
        RecyclerView selected = activity.findViewById(R.id.selected_apps);
        // The selected-apps list fills after the taps, in tap order, with the same name and size
        // views as the main list.
        Host.idleUntil(() -> selected.getChildCount() == 2);
        assertEquals(List.of("Maps", "chess"), texts(selected, R.id.name));
        assertEquals(List.of("700 B", "150.0 KB"), texts(selected, R.id.size));
        ImageView icon = Host.row(selected, "chess").findViewById(R.id.imageView);
        Host.idleUntil(() -> icon.getDrawable() != null);

        // The delete button sits in the Maps row of the selected-apps list, not in the main list.
        Host.row(selected, "Maps").findViewById(R.id.delete).performClick();
        Host.idleUntil(() -> selected.getChildCount() == 1);
        List<AppInfo> registered = AppInfoRegistry.instance.getAppInfos();
        assertEquals("chess", registered.get(0).getName());
        // Removing Maps there also unselects its row in the main list, while chess stays selected.
        assertFalse(Host.row(apps, "Maps").isSelected());
        assertNotNull(Host.row(apps, "chess"));
        assertTrue(Host.row(apps, "chess").isSelected());
    }

    @Test
    public void flagSystemAloneDecidesTheList() throws Exception {
        // The flags are changed on the returned objects after the install; the same objects go
        // straight to buildAppInfoList, so the call sees the changed flags.
        PackageInfo updatedSystem = Host.install("a.updated", "Updated", true, new byte[1]);
        updatedSystem.applicationInfo.flags |= ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        PackageInfo debuggable = Host.install("a.debuggable", "Debuggable", false, new byte[1]);
        debuggable.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        List<PackageInfo> packages = List.of(updatedSystem, debuggable);
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // With false only Debuggable is built, and with true only Updated. FLAG_SYSTEM alone picks
        // the list: FLAG_UPDATED_SYSTEM_APP does not move Updated out, and FLAG_DEBUGGABLE does
        // not move Debuggable in.
        assertEquals("Debuggable", AppScanner.buildAppInfoList(packageManager, packages, false).get(0).getName());
        assertEquals(1, AppScanner.buildAppInfoList(packageManager, packages, false).size());
        assertEquals("Updated", AppScanner.buildAppInfoList(packageManager, packages, true).get(0).getName());
        assertEquals(1, AppScanner.buildAppInfoList(packageManager, packages, true).size());
    }

    @Test
    public void rowsSortByTheirFirstCharAloneAndKeepScanOrderOnTies() throws Exception {
        PackageInfo beta = Host.install("s.beta", "beta", false, new byte[1]);
        PackageInfo alpha = Host.install("s.alpha", "Alpha", false, new byte[1]);
        PackageInfo alpha2 = Host.install("s.alpha2", "alpha2", false, new byte[1]);
        PackageInfo apple = Host.install("s.apple", "apple", false, new byte[1]);
        PackageInfo bravo = Host.install("s.bravo", "Bravo", false, new byte[1]);
        start();
        RecyclerView apps = list(UserAppFragment.class);
        // Pushing a list into the cache makes the user list show exactly these five rows.
        AppScanner.packageCache.onNext(List.of(beta, alpha2, alpha, apple, bravo));
        Host.idleUntil(() -> apps.getChildCount() == 5);
        // Upper-case 'A' and 'B' sort before 'a' and 'b'. alpha2 and apple tie on 'a' and keep
        // their pushed order.
        assertEquals(List.of("Alpha", "Bravo", "alpha2", "apple", "beta"), texts(apps, R.id.name));

        AppScanner.packageCache.onNext(List.of(apple, beta, alpha2, bravo, alpha));
        // The row count stays at five, so the wait is on the third row changing.
        Host.idleUntil(() -> texts(apps, R.id.name).get(2).equals("apple"));
        // In this push apple comes before alpha2, so their order in the tie flips with it.
        assertEquals(List.of("Alpha", "Bravo", "apple", "alpha2", "beta"), texts(apps, R.id.name));
    }

    @Test
    public void refreshAppRebindsOnlyTheRowOfThatVeryApp() {
        start();
        RecyclerView apps = list(UserAppFragment.class);
        Host.row(apps, "Maps").performClick();
        // The registered AppInfo object for Maps, reused below.
        AppInfo maps = AppInfoRegistry.instance.getAppInfos().get(0);
        List<String> changes = new ArrayList<>();
        // Registered after the tap, so only changes from the refreshApp calls are recorded.
        apps.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes.add("all");
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                changes.add(positionStart + "+" + itemCount);
            }
        });
        AppInfo sameName = new AppInfo();
        sameName.setName("Maps");
        fragment(UserAppFragment.class).refreshApp(sameName);
        // A new AppInfo with only the same name is not matched to the Maps row, so nothing is
        // rebound.
        assertTrue(changes.isEmpty());
        fragment(UserAppFragment.class).refreshApp(maps);
        // The registered Maps object rebinds one item at position 1, the second row after App
        // Share, with no full onChanged.
        assertEquals(List.of("1+1"), changes);
    }
}
