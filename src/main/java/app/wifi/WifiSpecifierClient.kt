/*
 * Joins a WPA2 Wi-Fi network by sending ConnectivityManager a request that carries a network
 * specifier, then starts one Sender bound to that network once it becomes available. connect
 * builds the specifier and the request and registers the callback, and disconnect unregisters it.
 */
package app.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import app.hotspot.ThreadPools
import app.sender.ClientListener
import app.sender.Sender
import transfer.receiver.TransformContext

class WifiSpecifierClient(private val appContext: Context, private val clientListener: ClientListener, private val transformContext: TransformContext)
    : WifiClient {
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Makes sure only one Sender is started per instance, even if onAvailable fires again; it is
     * never reset.
     */
    private var requested = false
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            if (requested) return
            requested = true
            // The network's socket factory routes the Sender's sockets over this network instead
            // of the default one, so no address string is passed.
            val sender = Sender(
                appContext,
                clientListener,
                transformContext, network.socketFactory, null
            )
            ThreadPools.executor.submit(sender)
        }
    }

    override fun connect(ssid: String?, password: String?, security : Int) {
        val specifierBuilder = WifiNetworkSpecifier.Builder()
        // Both values must be non-null or !! throws. The security argument is not read, and only a
        // WPA2 passphrase is set.
        specifierBuilder.setSsid(ssid!!)
        specifierBuilder.setWpa2Passphrase(password!!)
        val specifier = specifierBuilder.build()

        val requestBuilder = NetworkRequest.Builder()
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
        requestBuilder.setNetworkSpecifier(specifier)
        val request = requestBuilder.build()

        connectivityManager =
            appContext.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager?.requestNetwork(
            request,
            networkCallback
        )
    }

    override fun disconnect() {
        // If connect never ran, the manager is null and this does nothing.
        connectivityManager?.unregisterNetworkCallback(networkCallback)
    }

}
