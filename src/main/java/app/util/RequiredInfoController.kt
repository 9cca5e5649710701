package app.util

import app.cache.store.ImageCache
import app.offer.model.RequiredInfo
import app.offer.model.UiComponents
import app.presentation.ActivityResultListener
import com.draratix.android.sdk.model.ParameterCollectorIf

/**
 * What DraraTixRequiredInformationActivity reads from PresentationHolder: where its result goes,
 * the form to build, and the collectors its submission adds to the answers.
 */
internal class RequiredInfoController(
    val adPresenter: ActivityResultListener,
    val footerDependency: ImageCache,
    val deviceCollector: ParameterCollectorIf,
    val sessionCollector: ParameterCollectorIf,
    val uiComponents: UiComponents,
    val requiredInformations: List<RequiredInfo>
)
