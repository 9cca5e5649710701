/*
 * Builds SessionController instances from the application context, not the caller's context, so a
 * session never holds an Activity context.
 */
package app.controller

import android.content.Context
import com.draratix.android.sdk.consent.ConsentStatus

internal class SessionFactory : SessionCreator {

    override fun createSession(
        context: Context,
        distributorId: String,
        userId: String,
        consentStatus: ConsentStatus
    ): SessionController {
        return SessionController(context.applicationContext, distributorId, userId, consentStatus)
    }
}
