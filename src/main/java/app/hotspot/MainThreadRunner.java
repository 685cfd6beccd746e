package app.hotspot;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadRunner {
    private MainThreadRunner() {
    }

    /**
     * Queues the task on the main thread, even when called from it.
     */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
