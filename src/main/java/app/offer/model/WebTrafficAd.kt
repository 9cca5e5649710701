/*
 * Wraps an Offer and adds web traffic settings: flags to skip the proscenium and thank-you
 * screens, a header and a footer. Each Offer property overridden here is forwarded unchanged to
 * the wrapped ad, so the wrapper reports the same id, type, timeouts and other settings.
 */
package app.offer.model

import app.footer.FooterModel
import app.ui.pager.WebTrafficHeader

internal class WebTrafficAd(
    private val ad: Offer,
    val skipProscenium: Boolean,
    val skipThankYouScreen: Boolean,
    val webTrafficHeader: WebTrafficHeader,
    val footer: FooterModel
) : Offer {
    override val id: String
        get() = ad.id

    override val type: String
        get() = ad.type

    override val rewardToken: String?
        get() = ad.rewardToken

    override val cancellationDialog: CancelDialog?
        get() = ad.cancellationDialog

    override val showCloseButton: Boolean
        get() = ad.showCloseButton

    override val allowedOrientation: Orientation
        get() = ad.allowedOrientation

    override val catalogFrameUrl: String?
        get() = ad.catalogFrameUrl

    override val userAgent: String?
        get() = ad.userAgent

    override val offerInitiationTimeout: Int
        get() = ad.offerInitiationTimeout

    override val webviewTimeout: Int
        get() = ad.webviewTimeout
}
