/*
 * Adds and removes listeners that receive connectivity changes.
 */
package network

interface NetworkConnectionMonitor {
    fun registerListener(listener: ActivityLifecycleListener)
    fun unregisterListener(listener: ActivityLifecycleListener)
}
