/*
 * Contract for holding the consent status, reacting to consent changes, and creating the
 * script-side controller.
 */
package app.consent

import com.draratix.android.sdk.consent.ConsentStatus

interface ConsentProvider {
    val consentState: ConsentStatus

    interface ConsentObserver

    fun onConsentChanged(givenConsent: ConsentStatus)

    fun initConsentController()
}
