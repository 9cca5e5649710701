/*
 * Decorates an existing Offer for the mraid type. Every Offer property is forwarded to the wrapped
 * ad, and only the preload timeout and the player URL are added.
 */
package app.offer.model

internal class MraidAdContent(
    private val ad: Offer,
    val preloadedReadyTimeout: Int,
    var preloadPlayerUrl: String?
) : Offer {
    override val id: String
        get() = ad.id
    override val type: String
        get() = ad.type
    override val catalogFrameUrl: String?
        get() = ad.catalogFrameUrl
    override val rewardToken: String?
        get() = ad.rewardToken
    override val showCloseButton: Boolean
        get() = ad.showCloseButton
    override val offerInitiationTimeout: Int
        get() = ad.offerInitiationTimeout
    override val allowedOrientation: Orientation
        get() = ad.allowedOrientation
    override val webviewTimeout: Int
        get() = ad.webviewTimeout
    override val cancellationDialog: CancelDialog?
        get() = ad.cancellationDialog
    override val userAgent: String?
        get() = ad.userAgent
}
