/*
 * Declares showing the dialog with a click action, and dismissing every shown dialog.
 */
package app.cache.store

import android.app.Activity

/**
 * The no-internet dialog.
 */
interface DialogPresenter {
    fun show(activity: Activity, onClickAction: () -> Unit)
    fun dismissAll()
    fun isShowing(): Boolean
}
