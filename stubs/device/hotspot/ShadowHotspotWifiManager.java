/*
 * Stand-in for the device's Wi-Fi hotspot, under Robolectric, whose own WifiManager shadow
 * registers a local-only hotspot request and never answers it. This shadow answers each request
 * on the caller's looper with a reservation whose SSID and passphrase it makes up for that
 * request, or with a failure after failNextRequest(). Closing the reservation turns the hotspot
 * off. robolectric.properties names it, so every run has it.
 */
package hotspot;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Random;

@Implements(WifiManager.class)
public class ShadowHotspotWifiManager extends ShadowWifiManager {
    private static final Random random = new Random();
    private static boolean failNext;
    private static boolean running;

    @RealObject
    private WifiManager realWifiManager;

    /**
     * The next request fails with ERROR_GENERIC.
     */
    public static void failNextRequest() {
        failNext = true;
    }

    public static boolean isRunning() {
        return running;
    }

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        Handler answer = new Handler(handler == null ? Looper.getMainLooper() : handler.getLooper());
        if (failNext) {
            failNext = false;
            answer.post(() -> callback.onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC));
            return;
        }
        SoftApConfiguration config = new SoftApConfiguration.Builder()
                .setSsid(String.format("AndroidShare_%04d", random.nextInt(10000)))
                .setPassphrase(String.format("%08d", random.nextInt(100_000_000)),
                        SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                .build();
        running = true;
        answer.post(() -> callback.onStarted(realWifiManager.new LocalOnlyHotspotReservation(config)));
    }

    /**
     * What LocalOnlyHotspotReservation.close() calls.
     */
    @Implementation
    protected void stopLocalOnlyHotspot() {
        running = false;
    }

    @Resetter
    public static void reset() {
        failNext = false;
        running = false;
    }
}
