/*
 * Receives countdown text already formatted as a String, and a reset.
 */
package app.ui.pager

import app.mvp.BasePresenter

interface HeaderPresenter : BasePresenter {
    fun updateCountDown(time: String)

    fun reset()
}
