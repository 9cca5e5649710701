/*
 * Consent states, each carrying a fixed integer code from 0 to 2.
 */
package com.draratix.android.sdk.consent

import androidx.annotation.Keep

@Keep
enum class ConsentStatus(val consent: Int) {
    CONSENT_STATUS_UNKNOWN(0),
    CONSENT_GIVEN(1),
    CONSENT_DECLINED(2)
}
