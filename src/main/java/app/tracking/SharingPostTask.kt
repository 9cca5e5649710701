/*
 * Posts one sharing event's JSON body to the reporter's sharing endpoint.
 */
package app.tracking

import org.json.JSONObject

internal class SharingPostTask(private val reporter: EventReporter, private val json: JSONObject) {
    suspend fun post() {
        // The endpoint is read at post time, so any valid URL set before this call is used.
        reporter.networkController.postRequest(reporter.sharingEndpoint, json.toString())
    }
}
