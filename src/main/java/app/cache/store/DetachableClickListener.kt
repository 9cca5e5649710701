/*
 * Wraps a dialog click listener that attach cuts off once the dialog's window detaches; after
 * that, clicks do nothing and the delegate is never restored.
 */
package app.cache.store

import android.app.Dialog
import android.content.DialogInterface
import android.view.ViewTreeObserver

/**
 * Forwards clicks to [delegate] until the dialog's window detaches, then drops it, so a dialog kept
 * by the framework does not hold on to the activity.
 */
class DetachableClickListener(private var delegate: DialogInterface.OnClickListener?) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        delegate?.onClick(dialog, which)
    }

    /**
     * If the dialog has no window yet, nothing is registered and the delegate is kept.
     */
    fun attach(dialog: Dialog) {
        dialog.window?.decorView?.viewTreeObserver?.addOnWindowAttachListener(object : ViewTreeObserver.OnWindowAttachListener {
            override fun onWindowAttached() {}

            override fun onWindowDetached() {
                delegate = null
            }
        })
    }
}
