/*
 * The system-app variant: buildAppInfoList keeps only FLAG_SYSTEM packages, and loading waits for
 * loadApps.
 */
package app.list;

// 系统应用列表
public class SystemAppFragment extends BaseAppListFragment {
    @Override
    protected boolean isSystemAppList() {
        return true;
    }
}
