/*
 * The user-app variant: it skips FLAG_SYSTEM packages and loads once its view is created.
 */
package app.list;

// 用户应用列表
public class UserAppFragment extends BaseAppListFragment {
    @Override
    protected boolean isSystemAppList() {
        return false;
    }
}
