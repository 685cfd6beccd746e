package app.hotspot;

import android.net.wifi.WifiConfiguration;

public final class WifiConfigFactory {
    private WifiConfigFactory() {
    }

    /**
     * A network to join by name; keyMgmt is a WifiConfiguration.KeyMgmt value, and the password
     * is used unless it is NONE.
     */
    public static WifiConfiguration createWifiConfiguration(String ssid, String password, int keyMgmt) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(keyMgmt);
        if (keyMgmt != WifiConfiguration.KeyMgmt.NONE) {
            config.preSharedKey = "\"" + password + "\"";
        }
        return config;
    }
}
