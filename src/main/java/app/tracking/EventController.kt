/*
 * Only postOfferCompletion suspends and reports a RequestResult; the other calls return nothing,
 * so callers learn nothing of their outcome. Viewing time is passed as a String of seconds.
 */
package app.tracking

import org.json.JSONObject

/**
 * Sends tracking events through the JavaScript core and posts completions and viewing durations.
 */
interface EventController {
    fun sendWebTrafficVisit(url: String, viewingId: String)

    fun sendPixelTrackingEvents(imageTagsToFire: String)

    fun sendWebTrafficTimeSpent(url: String, timeSpentObject: JSONObject)

    suspend fun postOfferCompletion(uid: String, rewardToken: String, token: String, viewingId: String): RequestResult

    fun sendDurationUpdate(token: String, viewingId: String, secondsViewed: String)
}
