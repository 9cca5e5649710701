/*
 * NoOffersPayload and RequiredInfoController carry an implementation to their screens through
 * PresentationHolder; none of the four calls returns anything.
 */
package app.presentation

/**
 * Where a presented screen delivers its outcome. Implemented by [PresentationController].
 */
interface ActivityResultListener {
    fun notifyAdDismissed(completed: Boolean)

    fun notifyAdRewarded()

    fun notifyRequiredInfoCancelled()

    fun completeRequiredInfo(requiredInfoParams: String)
}
