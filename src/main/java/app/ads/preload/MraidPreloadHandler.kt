/*
 * Runs two separate main-thread timers for a preloaded MRAID ad, a page-ready timeout and a hold
 * timeout, as delayed messages on this Handler, and reports each expiry to a weakly held listener.
 * Starting either timer first removes any pending message of the same kind, so only the latest
 * start counts. The hold timer also records its start time and length, so the time left can be
 * queried. setListener must be called before a timer fires, because handleMessage dereferences the
 * listener with !!.
 */
package app.ads.preload

import android.os.Handler
import android.os.Message
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.utility.DraraTixLog
import java.lang.ref.WeakReference

class MraidPreloadHandler(private val assert: ThreadAssert) : Handler() {
    private val pageReadyTimeoutMsg = 1
    private val holdTimeoutMsg = 2
    /**
     * A weak reference does not keep the listener alive, so once it is collected, get() returns
     * null and the callback is skipped.
     */
    private var listener: WeakReference<TimeoutListener>? = null
    private var holdStartTime: Long = 0
    private var holdDurationMillis: Long = 0
    override fun handleMessage(msg: Message) {
        assert.runningOnMainThread()
        DraraTixLog.d("handleMessage " + msg.what)
        if (msg.what == pageReadyTimeoutMsg) {
            DraraTixLog.d("MRAID load timeout")
            listener!!.get()?.onPageReadyTimeout()

        } else if (msg.what == holdTimeoutMsg) {
            DraraTixLog.d("MRAID hold timeout")
            listener!!.get()?.onHoldTimeout()
        }
    }

    fun startPageReadyTimer(pageReadyTimerMillis: Int) {
        assert.runningOnMainThread()
        DraraTixLog.d("startPageReadyTimerForPreloadedMraid: $pageReadyTimerMillis")
        cancelPageReadyTimer()
        sendEmptyMessageDelayed(
            pageReadyTimeoutMsg,
            pageReadyTimerMillis.toLong()
        )
    }

    fun startHoldTimer(holdTimerMillis: Int) {
        assert.runningOnMainThread()
        DraraTixLog.d("startHoldTimerForPreloadedMraid: $holdTimerMillis")
        finishHoldTimeout()
        sendEmptyMessageDelayed(holdTimeoutMsg, holdTimerMillis.toLong())
        // These are recorded only when the hold timer is started, and are never cleared by expiry,
        // so getRemainingHoldTime keeps counting below zero afterwards.
        holdDurationMillis = holdTimerMillis.toLong()
        holdStartTime = System.currentTimeMillis()
    }

    fun cancelPageReadyTimer() {
        assert.runningOnMainThread()
        DraraTixLog.d("finishPageReadyTimeoutForPreloadedMraid")
        removeMessages(pageReadyTimeoutMsg)
    }

    private fun finishHoldTimeout() {
        assert.runningOnMainThread()
        DraraTixLog.d("finishHoldTimeoutForPreloadedMraid")
        removeMessages(holdTimeoutMsg)
    }

    fun setListener(mraidHandlerListener: TimeoutListener) {
        this.listener = WeakReference(mraidHandlerListener)
    }

    fun getRemainingHoldTime(): Long {
        // Integer division truncates to whole seconds. Example: startHoldTimer(30000) at time T,
        // then a call at T+12500, gives (30000-12500)/1000 = 17. A call at T+31000 gives -1.
        return (holdDurationMillis - (System.currentTimeMillis() - holdStartTime)) / 1000
    }

    interface TimeoutListener {
        fun onPageReadyTimeout()
        fun onHoldTimeout()
    }

}
