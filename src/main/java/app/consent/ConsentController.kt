/*
 * Keeps the current consent status on the native side and mirrors it into a JavaScript consent
 * controller run by the JsEngine. JavaScript can pull the value at any time through
 * getConsentStatus(). After initConsentController() has created the JS object, each
 * onConsentChanged() call also pushes the new value into it. Both JavaScript evaluations run as
 * coroutines in the injected scope.
 */
package app.consent

import android.webkit.JavascriptInterface
import app.controller.JsEngine
import com.draratix.android.sdk.consent.ConsentStatus
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

private const val JS_CONSENT_CONTROLLER = "HYPRConsentController"

internal class ConsentController(
    private val jsEngine: JsEngine,
    givenConsent: ConsentStatus,
    scope: CoroutineScope,
) : ConsentProvider,
    ConsentProvider.ConsentObserver,
    CoroutineScope {
    private val scope = scope + CoroutineName("ConsentController")
    override var consentState: ConsentStatus = givenConsent
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Set once the core's consent controller exists. Until then the core reads the status itself
     * through getConsentStatus() when it starts.
     */
    private var jsControllerCreated = false

    init {
        // Exposes getConsentStatus() to the JavaScript side
        jsEngine.addJavascriptInterface(this, "HYPRNativeConsentController")
    }

    override fun initConsentController() {
        launch {
            jsEngine.evaluate("const $JS_CONSENT_CONTROLLER = new ConsentController();")
            // This is set only after the evaluate call, so changes that arrive earlier are stored
            // but not pushed; JavaScript can still read them through getConsentStatus().
            jsControllerCreated = true
        }
    }

    override fun onConsentChanged(givenConsent: ConsentStatus) {
        // The status is stored before launching, so getConsentStatus() returns the new value even
        // before the push coroutine runs.
        consentState = givenConsent

        launch {
            if (jsControllerCreated) {
                jsEngine.evaluate("$JS_CONSENT_CONTROLLER.consentStatusChanged(${givenConsent.consent})")
            }
        }
    }

    /**
     * Its only callers are in JavaScript, through the interface registered in init.
     */
    @Suppress("UNUSED")
    @JavascriptInterface
    fun getConsentStatus(): Int = consentState.consent
}
