/*
 * A process-wide singleton with one nullable slot per screen type; a slot keeps its value until it
 * is reassigned or until reset nulls all three.
 */
package app.util

/**
 * Hands the module of the ad being presented to the screen that shows it.
 */
internal object PresentationHolder {
    var adSession: ViewControllerModuleDelegate? = null
    var noOffersPresentation: NoOffersPayload? = null
    var requiredInfoPresentation: RequiredInfoController? = null

    fun reset() {
        adSession = null
        noOffersPresentation = null
        requiredInfoPresentation = null
    }
}
