package app.util

import com.draratix.android.sdk.activity.DraraTixBaseViewController

import app.controller.ExtendedComponentProvider

import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * Both interfaces forward to the same viewControllerModule; baseViewController starts null until
 * assigned.
 */
@ExperimentalCoroutinesApi
internal class ViewControllerModuleDelegate(val viewControllerModule: ExtendedComponentProvider) :
    ViewControllerModule by viewControllerModule, ExtendedComponentProvider by viewControllerModule {

    var baseViewController: DraraTixBaseViewController? = null
}
