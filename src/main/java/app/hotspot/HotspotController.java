/*
 * Starts a local-only hotspot through WifiManager and passes its network name, passphrase and
 * key-management type to a HotspotCallback. The reservation given to onStarted is kept until stop
 * closes it. Stop and failure events are forwarded to the same callback.
 */
package app.hotspot;

import android.content.Context;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * Runs the local-only hotspot that the sender joins.
 */
public final class HotspotController {
    /**
     * Set when the hotspot starts and cleared by stop; null while no hotspot is held.
     */
    private WifiManager.LocalOnlyHotspotReservation reservation;

    /**
     * The callback runs on the main thread; pskType is a WifiConfiguration.KeyMgmt value.
     */
    public void start(Context context, HotspotCallback callback) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
            @Override
            public void onStarted(WifiManager.LocalOnlyHotspotReservation started) {
                reservation = started;
                // From Android 11 the reservation carries a SoftApConfiguration, and its security
                // type is folded into two KeyMgmt values: open becomes NONE, and any other type
                // becomes WPA2_PSK.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    SoftApConfiguration config = started.getSoftApConfiguration();
                    callback.onStarted(config.getSsid(), config.getPassphrase(),
                            config.getSecurityType() == SoftApConfiguration.SECURITY_TYPE_OPEN
                                    ? WifiConfiguration.KeyMgmt.NONE : WifiConfiguration.KeyMgmt.WPA2_PSK);
                } else {
                    // Before Android 11 the legacy WifiConfiguration is read, and nextSetBit(0)
                    // takes the lowest set bit of the key-management set as the type, or -1 when
                    // no bit is set.
                    WifiConfiguration config = started.getWifiConfiguration();
                    callback.onStarted(config.SSID, config.preSharedKey, config.allowedKeyManagement.nextSetBit(0));
                }
            }

            @Override
            public void onStopped() {
                callback.onStopped();
            }

            @Override
            public void onFailed(int reason) {
                // The reason code is dropped, so the callback only learns that starting failed.
                callback.onFailed();
            }
        }, null);
    }

    /**
     * Closing the reservation turns the hotspot off.
     */
    public void stop(Context context) {
        // Calling stop before any start, or twice, does nothing.
        if (reservation != null) {
            reservation.close();
            reservation = null;
        }
    }

    public interface HotspotCallback {
        void onStarted(String ssid, String password, int pskType);

        void onFailed();

        void onStopped();
    }
}
