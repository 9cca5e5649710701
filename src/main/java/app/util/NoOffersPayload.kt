package app.util

import app.offer.model.UiComponents
import app.presentation.ActivityResultListener

/**
 * What DraraTixNoOffersActivity reads from PresentationHolder: where its result goes and what it
 * shows.
 */
internal class NoOffersPayload(
    val activityResultListener: ActivityResultListener,
    val uiComponents: UiComponents
)
