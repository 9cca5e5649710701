/*
 * Holds the common offer fields parsed by Offer.parse. This is the base object that MraidAdContent
 * and WebTrafficAd receive.
 */
package app.offer.model

internal class OfferImpl(
    override val id: String,
    title: String?,
    description: String?,
    override val type: String,
    override val catalogFrameUrl: String?,
    override val rewardToken: String?,
    override val showCloseButton: Boolean,
    override val offerInitiationTimeout: Int,
    override val allowedOrientation: Orientation,
    override val webviewTimeout: Int,
    override val cancellationDialog: CancelDialog?,
    override val userAgent: String?
) : Offer
