/*
 * Checks which device fields DeviceParameterCollector sends with and without an advertising id. A
 * fake GaidProvider returns whatever gaid holds, and a no-op ThreadAssert lets calls run on any
 * thread. Each test calls fetchGaid before getParameters, so the lookup result is in place when
 * the parameters are built.
 */
package app.parameters

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.cache.store.GaidProvider
import app.cache.store.GaidResult
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceParameterCollectorTest {
    private val context = RuntimeEnvironment.getApplication() as Context
    /**
     * GaidFailure by default; the second test replaces it before fetching.
     */
    private var gaid: GaidResult = GaidResult.GaidFailure
    private val collector = DeviceParameterCollector(
        context, "dist", "user",
        gaidController = object : GaidProvider {
            override suspend fun loadAdIdInfo(context: Context) = gaid
        },
        assert = object : ThreadAssert {
            override var clientErrorController: ClientErrorControllerIf? = null
            override fun runningOnMainThread() {}
            override fun shouldNeverBeCalled(errorMessage: String?) {}
            override fun runningOnBackgroundThread() {}
        }
    )

    private fun fetchGaid() {
        // Dispatchers.Main posts to the main looper, so idle() runs the fetch to completion before
        // the test reads parameters.
        CoroutineScope(Dispatchers.Main).launch { collector.fetchGaid(context) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun withoutGaidTheAndroidIdIsSent() {
        fetchGaid()
        val parameters = runBlocking { collector.getParameters() }

        for (key in listOf("distributor_id", "uid", "msdkv", "sdk_version", "device_os_version", "device_type",
                "device_model", "connection_type", "bundle_id", "cleartext_traffic_permitted", "android_id")) {
            assertTrue(key, parameters.has(key))
        }
        assertEquals("dist", parameters.getString("distributor_id"))
        assertEquals("android", parameters.getString("device_type"))
        assertEquals(context.packageName, parameters.getString("bundle_id"))
        // Without a gaid, neither gaid nor persistent_id is sent and android_id goes instead;
        // mobile_js_version stays absent until set.
        assertFalse(parameters.has("gaid"))
        assertFalse(parameters.has("persistent_id"))
        assertFalse(parameters.has("mobile_js_version"))
    }

    @Test
    fun gaidAndJsVersionAreSentOnceKnown() {
        gaid = GaidResult.GaidSuccess("ad-id", true)
        fetchGaid()
        collector.mobileJsVersion = 7
        val parameters = runBlocking { collector.getParameters() }

        // With a gaid, both gaid and persistent_id carry it, the true passed to GaidSuccess
        // appears as ad_id_opted_out, and android_id is left out.
        assertEquals("ad-id", parameters.getString("gaid"))
        assertEquals("ad-id", parameters.getString("persistent_id"))
        assertTrue(parameters.getBoolean("ad_id_opted_out"))
        assertFalse(parameters.has("android_id"))
        assertEquals(7, parameters.getInt("mobile_js_version"))
    }
}
