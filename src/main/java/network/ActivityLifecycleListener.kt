/*
 * Callback that receives the new connected state when connectivity changes.
 */
package network

interface ActivityLifecycleListener {
    fun onNetworkConnectionChanged(isConnected: Boolean)
}
