package app.hotspot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * On API 23 to 28 the hotspot needs the write-settings permission, which only the system's
 * settings screen grants.
 */
public final class HotspotManager {
    private static final HotspotManager instance = new HotspotManager();
    private final Permissions permissions = new Permissions();

    private HotspotManager() {
    }

    public static HotspotManager getInstance(Context context) {
        return instance;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public static final class Permissions {
        public boolean isGranted(Context context) {
            return Settings.System.canWrite(context);
        }

        /**
         * Opens the system's write-settings screen for this app.
         */
        public void request(Activity activity) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }
}
