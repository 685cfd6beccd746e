package app.hotspot;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPools {
    /**
     * Unbounded, because servers, receivers, senders and their readers each hold a thread for as
     * long as a transfer lasts.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    private ThreadPools() {
    }
}
