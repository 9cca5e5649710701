/*
 * Drops the date-set wrapper's reference to its delegate when the watched view leaves its window;
 * attaching does nothing.
 */
package app.util;

import android.view.ViewTreeObserver;

import com.draratix.android.sdk.activity.DraraTixRequiredInformationActivity;

public final class WindowDetachListener implements ViewTreeObserver.OnWindowAttachListener {
    public final DraraTixRequiredInformationActivity.DateSetListenerWrapper dateSetListenerWrapper;

    public WindowDetachListener(DraraTixRequiredInformationActivity.DateSetListenerWrapper dateSetListenerWrapper) {
        this.dateSetListenerWrapper = dateSetListenerWrapper;
    }

    @Override
    public void onWindowAttached() {
    }

    /**
     * A later reattach does not restore the delegate, so once detached it stays cleared.
     */
    @Override
    public void onWindowDetached() {
        this.dateSetListenerWrapper.delegate = null;
    }
}
