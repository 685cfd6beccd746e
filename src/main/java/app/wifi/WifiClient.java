package app.wifi;

/**
 * Joins the receiver's hotspot and starts the Sender once the network is up.
 */
public interface WifiClient {
    /**
     * security is a WifiConfiguration.KeyMgmt value.
     */
    void connect(String ssid, String password, int security);

    void disconnect();
}
