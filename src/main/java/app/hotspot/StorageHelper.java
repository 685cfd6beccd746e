package app.hotspot;

import android.content.Context;

public final class StorageHelper {
    public static final StorageHelper INSTANCE = new StorageHelper();

    private StorageHelper() {
    }

    /**
     * The folder that received files are written to; the FileProvider serves it as "received".
     */
    public String getDir(Context context) {
        return context.getExternalFilesDir("received").getAbsolutePath();
    }
}
