package share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.hotspot.MainThreadRunner;
import app.hotspot.ThreadPools;
import app.list.AppInfo;
import app.list.FileUtils;
import event.ShareEvent;

/**
 * Shares through the system share sheet. Each APK is copied, named after its app, into the cache
 * folder that the FileProvider serves as "shared", off the main thread; then the chooser starts
 * with read access to the copies, and a ShareEvent tells the send screen that it is done.
 */
final class SystemShareSender implements ShareSender {
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    @Override
    public void share(Context context, List<AppInfo> apps) {
        ThreadPools.executor.submit(() -> {
            File dir = new File(context.getCacheDir(), "shared");
            ArrayList<Uri> uris = new ArrayList<>();
            for (AppInfo app : apps) {
                File copy = new File(dir, app.getName() + ".apk");
                if (FileUtils.copyFile(app.getSourceDir(), copy.getAbsolutePath())) {
                    uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", copy));
                }
            }
            MainThreadRunner.post(() -> {
                Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
                intent.setType(APK_TYPE);
                if (uris.size() == 1) {
                    intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(intent, null));
                EventBus.getDefault().post(new ShareEvent());
            });
        });
    }
}
