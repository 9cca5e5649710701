/*
 * Verifies the scripts ConsentController sends to the JS engine and the object it exposes. The
 * fake engine records every evaluated script and registered interface. An Unconfined scope runs
 * launched work at once, so the script list is complete when the assertions run.
 */
package app.consent

import app.controller.JsEngine
import com.draratix.android.sdk.consent.ConsentStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentControllerTest {
    private val scripts = mutableListOf<String>()
    private val interfaces = mutableMapOf<String, Any>()
    private val engine = object : JsEngine {
        override suspend fun evaluate(value: String, callback: ((String) -> Unit)?) {
            scripts += value
        }
        override fun addJavascriptInterface(obj: Any, name: String) {
            interfaces[name] = obj
        }
        override fun close() {}
    }

    @Test
    fun consentStatusReachesTheCoreScript() {
        val controller = ConsentController(engine, ConsentStatus.CONSENT_STATUS_UNKNOWN, CoroutineScope(Dispatchers.Unconfined))
        controller.initConsentController()
        controller.onConsentChanged(ConsentStatus.CONSENT_GIVEN)

        assertEquals(
            listOf(
                "const HYPRConsentController = new ConsentController();",
                "HYPRConsentController.consentStatusChanged(${ConsentStatus.CONSENT_GIVEN.consent})"
            ),
            scripts
        )
        // The object registered under that name is a ConsentController that reports the status set
        // by onConsentChanged.
        assertEquals(ConsentStatus.CONSENT_GIVEN.consent, (interfaces["HYPRNativeConsentController"] as ConsentController).getConsentStatus())
    }
}
