/*
 * Tells listeners whether the system default network is up or down. The callback is registered
 * with ConnectivityManager when the first listener is added and unregistered when the last one is
 * removed. Each onAvailable reports true to every listener, and each onLost reports false.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.annotation.RequiresApi
import com.draratix.android.sdk.utility.DraraTixLog
import java.util.concurrent.CopyOnWriteArraySet

@RequiresApi(24)
class NetworkMonitorApi24(val context: Context) : ConnectivityManager.NetworkCallback(),
    NetworkConnectionMonitor {

    // The system calls back on its own thread while listeners come and go on the app's.
    val listeners: MutableSet<ActivityLifecycleListener> = CopyOnWriteArraySet()

    override fun registerListener(listener: ActivityLifecycleListener) {
        // add returns false for a listener that is already present, so a duplicate never registers
        // the callback a second time.
        if (listeners.add(listener) && listeners.size == 1) {
            val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Only changes to the default network reach onAvailable and onLost.
            connMgr.registerDefaultNetworkCallback(this)
        }
    }

    override fun unregisterListener(listener: ActivityLifecycleListener) {
        // Removing a listener that was never added changes nothing.
        if (listeners.remove(listener)) {
            if (listeners.isEmpty()) {
                val activeNetworkManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                try {
                    // An IllegalStateException thrown here is logged and swallowed, so
                    // unregistering never throws to the caller.
                    activeNetworkManager.unregisterNetworkCallback(this)
                } catch (e: IllegalStateException) {
                    DraraTixLog.d("Exception caught de-registering the network monitor")
                }
            }
        }
    }

    override fun onAvailable(network: Network) {
        listeners.forEach {
            it.onNetworkConnectionChanged(true)
        }
    }

    /**
     * Reports false without checking whether any other network is still up.
     */
    override fun onLost(network: Network) {
        listeners.forEach {
            it.onNetworkConnectionChanged(false)
        }
    }
}
