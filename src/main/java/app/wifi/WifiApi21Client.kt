/*
 * Joins a Wi-Fi network through WifiManager's saved-network calls and, once it is joined, starts a
 * Sender aimed at the network's DHCP gateway. connect stores the SSID, registers a
 * supplicant-state receiver, then adds and enables the network. When the receiver sees COMPLETED
 * for the stored SSID, it requests a Wi-Fi network, and the callback's onAvailable reads the
 * gateway and submits one Sender to the shared thread pool. The flags networkRequested and
 * requested limit each of those two steps to one run per instance, and disconnect unregisters the
 * callback, disables the network and unregisters the receiver.
 */
package app.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.util.Log
import app.hotspot.WifiConfigFactory
import app.sender.ClientListener
import app.sender.Sender
import log.Logger
import transfer.receiver.TransformContext
import app.hotspot.ThreadPools

class WifiApi21Client(private val appContext: Context, private val clientListener: ClientListener, private val transformContext: TransformContext)
    : WifiClient {

    /**
     * Holds the SSID passed to connect, which the receiver matches against the network that
     * reached COMPLETED.
     */
    private var ssid: String? = null
    /**
     * Holds the id returned by addNetwork, which disconnect later disables.
     */
    private var networkId: Int? = null
    private var connectivityManager: ConnectivityManager? = null
    private var wifiManager: WifiManager? = null
    private var receiver: SupplicantStateReceiver? = null
    /**
     * Set on the first onAvailable that has DHCP info, so that later availability callbacks start
     * no second Sender; disconnect does not clear it.
     */
    private var requested = false
    /**
     * Set once requestNetwork has run; it blocks a second request and tells disconnect whether
     * there is a callback to unregister.
     */
    private var networkRequested = false

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // The peer address comes from the DHCP gateway; when the info is null the method
            // returns before setting requested, so a later onAvailable can still start the Sender.
            val dhcpInfo = wifiManager?.dhcpInfo
            if (dhcpInfo == null)
                return
            if (requested)
                return
            requested = true
            val ipString = formatIpAddress(dhcpInfo.gateway)
            Logger.info(TAG, "# onAvailable ip $ipString")
            // This passes no socket factory and the gateway address as a string, whereas
            // WifiSpecifierClient passes the network's socket factory and no address.
            val sender = Sender(appContext,
                    clientListener,
                    transformContext,
                    null,
                    ipString)
            ThreadPools.executor.submit(sender)
        }
    }

    override fun connect(ssid: String?, password: String?, security : Int) {
        this.ssid = ssid
        // The receiver is registered only once per instance and before enableNetwork, so the
        // COMPLETED broadcast for this connection is not sent before anyone listens.
        if (receiver == null) {
            registerReceiver()
        }
        wifiManager =
                appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        val wifiManager = wifiManager ?: return

        val wifiConfig = WifiConfigFactory.createWifiConfiguration(ssid, password, security)
        if (!wifiManager.isWifiEnabled) {
            wifiManager.isWifiEnabled = true
        }
        networkId = wifiManager.addNetwork(wifiConfig)
        // The boolean result is only logged; the connection is confirmed later by the receiver's
        // COMPLETED check.
        val successful = wifiManager.enableNetwork(networkId!!, true)
        Logger.info(TAG, "# enableNetwork returned $successful")
        connectivityManager =
                appContext.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    override fun disconnect() {
        // The callback is unregistered only if it was registered, because ConnectivityManager
        // throws for a callback it does not know.
        if (networkRequested) connectivityManager?.unregisterNetworkCallback(networkCallback)
        if (wifiManager != null && wifiManager!!.isWifiEnabled) networkId?.let {
            wifiManager?.disableNetwork(
                    it
            )
        }
        try {
            receiver?.let { appContext.applicationContext.unregisterReceiver(it) }
        } catch (e: Exception) {
            Log.e(TAG, "UnRegister broadcast error", e)
        }
    }

    private fun registerReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
        receiver = SupplicantStateReceiver()
        try {
            appContext.applicationContext.registerReceiver(receiver, intentFilter)
        } catch (e: Exception) {
            Log.e(TAG, "Register broadcast error", e)
        }
    }

    // Converts integer IP addresses to human-readable format
    fun formatIpAddress(ip: Int) : String {
        return "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip shr 24 and 0xFF}"
    }
    private inner class SupplicantStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION == intent?.action) {
                val state = intent
                        .getParcelableExtra<SupplicantState>(WifiManager.EXTRA_NEW_STATE)
                Logger.info(TAG, "state $state")
                if (state == SupplicantState.COMPLETED) {
                    val ssid = wifiManager?.connectionInfo?.ssid
                    Logger.info(TAG, "ssid $ssid")
                    // Compared case-insensitively, without the quotes that WifiInfo puts around
                    // a UTF-8 SSID, against the SSID given to connect; a null stored SSID throws.
                    val ssidMatches = wifiManager?.connectionInfo?.ssid?.let { foundSsid ->
                        foundSsid.removeSurrounding("\"").equals(this@WifiApi21Client.ssid!!, true)
                    }
                    // A COMPLETED state for any other network is ignored, and so is a later one
                    // for this network, whose callback is already registered.
                    if (ssidMatches != true || networkRequested) return
                    // INTERNET and TRUSTED are removed so that a Wi-Fi network without internet
                    // access still satisfies the request.
                    val builder = NetworkRequest.Builder()
                    builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                    val request = builder.build()
                    // This fetches the manager again from the receiver's context, replacing the
                    // one cached by connect, and disconnect uses it to unregister.
                    connectivityManager =
                            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    connectivityManager?.requestNetwork(
                            request,
                            networkCallback
                    )
                    networkRequested = true
                }
            }
        }
    }

    companion object {
        private const val TAG = "WifiMangerApi21"
    }

}
