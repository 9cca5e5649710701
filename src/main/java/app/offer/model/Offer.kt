/*
 * Defines the common ad offer contract and turns a JSON string into one of three concrete shapes.
 * OfferParser.parse reads the shared fields into an OfferImpl. Depending on the type string, it
 * then wraps that object in MraidAdContent or WebTrafficAd, or returns it as is. Nested parts,
 * such as the cancel dialog, the orientation, the web traffic header and the footer, are handed to
 * their own parsers. Any exception caught during parsing is logged, reported through the supplied
 * ClientErrorControllerIf and returned as an ImageResult.Failure.
 */
package app.offer.model

import app.cache.store.ClientErrorType
import app.cache.store.DeviceUtils
import app.cache.store.ImageResult
import app.footer.FooterModel
import app.ui.pager.WebTrafficHeader
import app.util.AdWebViewClient.WebUtils
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.DraraTixProperties
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

/**
 * Serializable, so the values held by implementations need to be serializable as well for
 * serialization to succeed.
 */
internal interface Offer : Serializable {

    val id: String
    val type: String
    val catalogFrameUrl: String?
    val rewardToken: String?
    val showCloseButton: Boolean
    /**
     * Offer.parse defaults this to 8, and it also serves as the default mraid preload timeout.
     */
    val offerInitiationTimeout: Int
    val allowedOrientation: Orientation
    val webviewTimeout: Int
    val cancellationDialog: CancelDialog?
    val userAgent: String?

    companion object OfferParser {

        @JvmOverloads
        fun parse(
            jsonString: String, validateUrls: Boolean, clientErrorController: ClientErrorControllerIf,
        ): ImageResult<Offer> {
            return try {
                val adJson = JSONObject(jsonString)
                // id and type are read with getString, so if either is missing an exception is
                // thrown and the whole parse fails.
                val id = adJson.getString("id")

                val title: String? = WebUtils.getStringOrNull(adJson, "title")
                val description: String? = WebUtils.getStringOrNull(adJson, "description")
                val type = adJson.getString("type")

                // The fallback is built from DraraTixProperties.baseUrl plus the embedded player
                // path. The validateUrls flag and the error controller are passed through to the
                // helper.
                val catalogFrameUrl: String? = DeviceUtils.optValidUrl(
                    adJson,
                    "catalog_frame_url",
                    DraraTixProperties.baseUrl + "/embedded_offers/player",
                    validateUrls,
                    clientErrorController
                )

                val rewardToken: String? = WebUtils.getStringOrNull(adJson, "reward_token")
                // optBoolean yields false when the key is absent.
                val showCloseButton: Boolean = adJson.optBoolean("show_close_button")
                val offerInitiationTimeout: Int = adJson.optInt(
                    "offer_initiation_timeout_in_seconds", 8
                )
                // An absent key becomes an empty string, which Orientation.fromKey maps to ANY.
                val allowedOrientationKey: String = adJson.optString("allowed_orientation", "")
                val allowedOrientation: Orientation = Orientation.Parser.fromKey(allowedOrientationKey)
                // Defaults to 1200 when the key is missing or not numeric.
                val webviewTimeout: Int = adJson.optInt("webview_timeout", 1200)
                // A failed dialog parse, for any reason, leaves the offer with a null dialog
                // instead of failing the offer.
                val cancellationDialog: CancelDialog? =
                    when (val result = CancelDialog.Parser.parse(
                        WebUtils.getStringOrNull(
                            adJson,
                            "cancellation_dialog"
                        )
                    )) {
                        is ImageResult.Success -> result.value
                        else -> null
                    }
                val userAgent: String? = WebUtils.getStringOrNull(adJson, "user_agent")
                // The shared fields live in this base object, which is passed to the type-specific
                // wrappers below.
                val adBase = OfferImpl(
                    id,
                    title,
                    description,
                    type,
                    catalogFrameUrl,
                    rewardToken,
                    showCloseButton,
                    offerInitiationTimeout,
                    allowedOrientation,
                    webviewTimeout,
                    cancellationDialog,
                    userAgent
                )

                // type is matched exactly, so "MRAID" or any unknown value falls through to the
                // plain base offer.
                val offer: Offer = when (type) {
                    "mraid" -> {
                        val preloadPlayerUrl = DeviceUtils.optValidUrl(
                            adJson,
                            "preload_player_url",
                            null,
                            validateUrls,
                            clientErrorController
                        )
                        // When neither timeout key is set, the preload timeout equals the
                        // initiation timeout, for example 8.
                        val preloadedReadyTimeout: Int =
                            adJson.optInt(
                                "preloaded_mraid_page_ready_timeout",
                                offerInitiationTimeout
                            )
                        MraidAdContent(
                            adBase,
                            preloadedReadyTimeout,
                            preloadPlayerUrl
                        )
                    }

                    "web_traffic" -> {
                        // Both flags default to false when absent.
                        val skipProscenium = adJson.optBoolean("skip_proscenium")
                        val skipThankYouScreen = adJson.optBoolean("skip_thank_you_screen")
                        val webTrafficHeader =
                            WebTrafficHeader.fromJson(adJson.optJSONObject("web_traffic_header"))
                        val footerModel = FooterModel.parse(adJson.optJSONObject("footer")).let {
                            // A hidden footer takes its background colour from the web traffic
                            // header, on its own copy rather than the shared FooterModel.EMPTY.
                            if (it.hidden) FooterModel(backgroundColor = webTrafficHeader.bgColor, hidden = true) else it
                        }
                        WebTrafficAd(
                            adBase,
                            skipProscenium,
                            skipThankYouScreen,
                            webTrafficHeader,
                            footerModel
                        )
                    }


                    else -> adBase // Default case for any other ad type
                }
                ImageResult.Success(offer)
            } catch (e: RuntimeException) {
                // Both catch blocks do the same work: they log, report a JSON parsing failure with
                // the argument 2, then return a Failure carrying the exception.
                DraraTixLog.e("Exception was thrown parsing Ad: ", e)
                clientErrorController
                    .sendClientError(
                        ClientErrorType.HYPRErrorTypeJSONParsingFailure,
                        e.message.toString(),
                        2
                    )
                ImageResult.Failure("Runtime exception thrown while parsing ad", exception = e)
            } catch (e: JSONException) {
                DraraTixLog.e("Exception was thrown parsing Ad: ", e)
                clientErrorController
                    .sendClientError(
                        ClientErrorType.HYPRErrorTypeJSONParsingFailure,
                        e.message.toString(),
                        2
                    )

                ImageResult.Failure("JSON Exception thrown while parsing ad", exception = e)
            }
        }
    }
}
