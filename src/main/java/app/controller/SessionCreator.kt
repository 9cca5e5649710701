/*
 * createSession takes exactly the four arguments of SessionController's constructor, so an
 * implementation can build the controller directly.
 */
package app.controller

import android.content.Context
import com.draratix.android.sdk.consent.ConsentStatus

/**
 * Creates the session that DraraTix initializes.
 */
internal interface SessionCreator {
    fun createSession(
        context: Context,
        distributorId: String,
        userId: String,
        consentStatus: ConsentStatus
    ): SessionController
}
