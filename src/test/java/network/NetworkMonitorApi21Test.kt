/*
 * Calls NetworkMonitorApi21's network callbacks directly with two shadow networks and records
 * every connectivity state it reports to a registered listener.
 */
package network

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class NetworkMonitorApi21Test {
    @Test
    fun losingOneOfTwoNetworksStaysOnline() {
        val connected = mutableListOf<Boolean>()
        val monitor = NetworkMonitorApi21(RuntimeEnvironment.getApplication())
        monitor.registerListener(object : ActivityLifecycleListener {
            override fun onNetworkConnectionChanged(isConnected: Boolean) { connected += isConnected }
        })
        val wifi = ShadowNetwork.newInstance(1)
        val cellular = ShadowNetwork.newInstance(2)

        monitor.onAvailable(wifi)
        monitor.onAvailable(cellular)
        monitor.onLost(wifi)
        monitor.onLost(cellular)

        // There is one report per callback. After wifi is lost, cellular is still up, so the third
        // report is true; only losing cellular, the last network, gives false.
        assertEquals(listOf(true, true, true, false), connected)
    }
}
