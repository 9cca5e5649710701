/*
 * Groups the view, presenter and host-presenter interfaces of an in-layout web view; the host
 * presenter is told when the web view is shown and hidden.
 */
package com.draratix.android.sdk.webview

import app.mvp.BasePresenter
import app.mvp.MvpView

/**
 * An in-layout web view for footer and header links, its presenter, and the screen hosting it.
 */
interface CloseableWebViewContract {
    interface View : MvpView<Presenter>

    interface Presenter : BasePresenter {
        fun showUrl(url: String)

        fun onBackPressed(): Boolean
    }

    interface ParentPresenter {
        fun onWebViewShown()

        fun onWebViewHidden()
    }
}
