package analytics;

import java.util.Map;

import log.Logger;

/**
 * The app's analytics events. The analytics service itself is not part of this app: each event is
 * written to the log.
 */
public final class Analytics {
    public static final Analytics instance = new Analytics();
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public void logEvent(String event) {
        Logger.info(TAG, event);
    }

    public void logParams(Map<String, String> params) {
        Logger.info(TAG, params.toString());
    }
}
