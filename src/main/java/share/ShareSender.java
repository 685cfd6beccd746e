package share;

import android.content.Context;

import java.util.List;

import app.list.AppInfo;

/**
 * Sends the APKs of the given apps to another app or device.
 */
public interface ShareSender {
    void share(Context context, List<AppInfo> apps);
}
