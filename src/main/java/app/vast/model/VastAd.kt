/*
 * Models a parsed video ad and derives the URL sets a player fires: impression, click,
 * viewable-impression, progress, event and verification-failure URLs. parse reads the Impressions,
 * Linear, ViewableImpression and AdVerifications sections under "Ad" and hands each to its model's
 * parser. Derived values are recomputed from the stored lists on every access.
 */
package app.vast.model

import com.draratix.android.sdk.utility.DraraTixLog
import org.json.JSONObject

class VastAd(val impressions: List<Impression>,
             val linear: Linear,
             val viewableImpressions: List<ViewableImpression>,
             val adVerifications: List<AdVerification>){

    /**
     * Groups viewable impression URLs by type, keeping array order within each group; for example,
     * types A, A, B give A -> [u1, u2] and B -> [u3].
     */
    fun getViewableImpressionsByType(): Map<String, List<String>>{
        val viewableImpressionsByType = mutableMapOf<String, MutableList<String>>()

        viewableImpressions.forEach { impression ->
            viewableImpressionsByType[impression.type] =
                viewableImpressionsByType[impression.type]?.toMutableList() ?: mutableListOf()
            viewableImpressionsByType[impression.type]?.add(impression.url)
        }

        return viewableImpressionsByType
    }

    /**
     * A verification qualifies when at least one of its resources has a non-empty URL,
     * apiFramework exactly "omid" and browserOptional true. Each qualifying verification is added
     * once, in input order.
     */
    fun getOmidVerifications(): List<AdVerification> {
        val omidVerifications = mutableListOf<AdVerification>()

        adVerifications.forEach { adVerification ->
            var omidVerification = false
            adVerification.javascriptResources.forEach { javascriptResource ->
                if (javascriptResource.url.isNotEmpty() &&
                    javascriptResource.apiFramework == "omid" &&
                    javascriptResource.browserOptional
                ) {
                    omidVerification = true
                }
            }

            if (omidVerification)
                omidVerifications.add(adVerification)
        }

        return omidVerifications
    }

    /**
     * Takes only OMID verifications, and matches event names by substring, not equality.
     */
    val verificationNotExecutedUrls: List<String>
        get() {
            val verificationNotExecutedUrls = mutableListOf<String>()

            getOmidVerifications().forEach { adVerification ->
                verificationNotExecutedUrls.addAll(
                    adVerification.trackings.filter { tracking ->
                        tracking.event.contains("verificationNotExecuted")
                    }.map { it.url }
                )
            }

            return verificationNotExecutedUrls
        }

    val impressionUrls: List<String>
        get() = impressions.map { it.url }

    /**
     * Skip offset 5000 with duration 30000 is skippable; an offset of 0 or 30000 is not.
     */
    val isSkippable: Boolean
        get() = linear.skipOffset != 0L && linear.skipOffset < linear.duration

    val clickThroughUrl: String?
        get() = linear.videoClicks.firstOrNull { it.type == "ClickThrough" && it.url.isNotBlank() }?.url

    val clickTrackingUrls: List<String>
        get() {
            val urls = mutableListOf<String>()
            linear.videoClicks.filter { it.type == "ClickTracking" && it.url.isNotBlank() }
                .forEach {
                    urls.add(it.url)
                }

            return urls
        }

    val skipOffsetSeconds: Long
        get() = linear.skipOffset / 1000

    /**
     * Keys are whole seconds from offset / 1000, so offsets 2000 and 2999 share key 2 and their
     * URLs are listed in input order.
     */
    val progressTrackingUrls: Map<Long, List<String>>
        get() {
            val trackingsByEvent = mutableMapOf<Long, MutableList<String>>()

            linear.trackings.filter { it.event == "progress" && it.url.isNotBlank() }
                .forEach {
                    val second = it.offset / 1000
                    trackingsByEvent[second] =
                        trackingsByEvent[second]?.toMutableList() ?: mutableListOf()
                    trackingsByEvent[second]?.add(it.url)
                }

            return trackingsByEvent
        }

    /**
     * Groups the remaining non-blank trackings under their exact event names.
     */
    val eventTrackingUrls: Map<String, List<String>>
        get() {
            val trackingsByEvent = mutableMapOf<String, MutableList<String>>()

            linear.trackings.filter { it.event != "progress" && it.url.isNotBlank() }
                .forEach {
                    trackingsByEvent[it.event] =
                        trackingsByEvent[it.event]?.toMutableList() ?: mutableListOf()
                    trackingsByEvent[it.event]?.add(it.url)
                }

            return trackingsByEvent
        }

    companion object {
        fun parse(json: JSONObject?): VastAd {
            return if (json != null) {
                // getJSONObject throws when "Ad" is missing; parseString catches this, but a
                // direct call to parse passes it on to the caller.
                val ad = json.getJSONObject("Ad")
                VastAd(
                    Impression.parseList(ad.optJSONArray("Impressions")),
                    Linear.parse(ad.opt("Linear") as JSONObject?),
                    ViewableImpression.parseList(ad.optJSONArray("ViewableImpression")),
                    AdVerification.parseList(ad.optJSONArray("AdVerifications"))
                )
            } else {
                // A null object gives empty lists and a default Linear, so the derived values come
                // out empty, null, false or zero.
                VastAd(
                    ArrayList(),
                    Linear(),
                    ArrayList(),
                    ArrayList()
                )
            }
        }

        /**
         * Any exception from building or parsing the JSON is logged and becomes null, so callers
         * check for null instead of catching.
         */
        fun parseString(jsonString: String): VastAd? {
            return try {
                parse(JSONObject(jsonString))
            } catch (e: Exception) {
                DraraTixLog.e("Exception parsing JSON vast ad $e")
                null
            }
        }
    }
}
