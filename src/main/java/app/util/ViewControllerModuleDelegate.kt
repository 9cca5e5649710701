/*
 * Lets one object serve as the component provider and also hold a base view controller assigned
 * later. No provider member is overridden here.
 */
package app.util

import com.draratix.android.sdk.activity.DraraTixBaseViewController

import app.controller.ExtendedComponentProvider

import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * Forwards to viewControllerModule; baseViewController starts null until
 * assigned.
 */
@ExperimentalCoroutinesApi
internal class ViewControllerModuleDelegate(val viewControllerModule: ExtendedComponentProvider) :
    ExtendedComponentProvider by viewControllerModule {

    var baseViewController: DraraTixBaseViewController? = null
}
