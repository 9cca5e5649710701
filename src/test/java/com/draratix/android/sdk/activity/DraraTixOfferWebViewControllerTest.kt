/*
 * Exercises the offer WebView controller through back presses, its cancellation dialog, intent-URL
 * handling and the file chooser. controller() builds one from an HTML offer with the given
 * close-button and dialog settings. Its fakes record the closed actions and whether the OM session
 * was finished, and initialize() is called before the controller is returned. The tests drive
 * Robolectric's shadow main looper both to run posted work and to advance time, so the order of
 * the idle calls matters.
 */
package com.draratix.android.sdk.activity

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import app.ads.noop.OmSessionHolder
import app.cache.store.ClientErrorType
import app.cache.store.DialogPresenter
import app.offer.model.CancelDialog
import app.offer.model.OfferImpl
import app.offer.model.Orientation
import app.power.PowerSaveModeListener
import app.presentation.ActivityResultListener
import app.presentation.PresentationEvents
import app.tracking.OfferRequest
import app.util.AdWebViewClient
import app.util.ManagedWebView
import app.util.PageReadyTimer
import app.vast.model.VastAd
import com.draratix.android.R
import com.draratix.android.sdk.analytics.AdClosedAction
import com.draratix.android.sdk.analytics.AdProgressState
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.DefaultThreadAssert
import java.time.Duration
import kotlinx.coroutines.MainScope
import network.ActivityLifecycleListener
import network.NetworkConnectionMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DraraTixOfferWebViewControllerTest {
    /**
     * Closed actions reported through the OfferRequest fake, in the order they arrive.
     */
    private val closedActions = mutableListOf<AdClosedAction>()
    private var omSessionFinished = false
    /**
     * The AppCompat theme is set before setup() because an AppCompatActivity refuses to create its
     * views under a non-AppCompat theme.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(R.style.Theme_AppCompat_NoActionBar) }.setup().get()

    /**
     * Arguments are positional in constructor order; between tests only showCloseButton and
     * cancellationDialog change.
     */
    private fun controller(showCloseButton: Boolean, cancellationDialog: CancelDialog?) = DraraTixOfferWebViewController(
        activity, null,
        OfferImpl("1", null, null, "html", null, null, showCloseButton, 1, Orientation.ANY, 1200, cancellationDialog, null),
        object : DraraTixBaseViewController.ViewControllerListener { override fun setOrientation(orientation: Int) {} },
        ManagedWebView(activity, null), AdWebViewClient(),
        object : ClientErrorControllerIf { override fun sendClientError(type: ClientErrorType, message: String, level: Int) {} },
        object : ActivityResultListener {
            override fun notifyAdDismissed(completed: Boolean) {}
            override fun notifyAdRewarded() {}
            override fun notifyRequiredInfoCancelled() {}
            override fun completeRequiredInfo(requiredInfoParams: String) {}
        },
        0, "{}",
        object : OmSessionHolder {
            override fun startSession(adView: View, vastAd: VastAd, customData: String) = false
            override fun finishSession() { omSessionFinished = true }
            override fun addFriendlyObstruction(friendlyObstruction: View, purpose: a.c.a.a.a.d.g, description: String?) {}
        },
        object : PowerSaveModeListener {
            override val isPowerSaveMode = false
            override fun notifyWebView(webview: WebView) {}
            override fun unregisterReceiver() {}
        },
        object : OfferRequest {
            override suspend fun startAdProgressTracking(viewingId: String) {}
            override suspend fun updateAdProgressState(progressState: AdProgressState) {}
            override suspend fun updateAdClosedAction(adClosedAction: AdClosedAction) { closedActions += adClosedAction }
        },
        PageReadyTimer(MainScope()), DefaultThreadAssert(), MainScope(),
        object : PresentationEvents {
            override fun onAdClosed() {}
            override fun onSharingPresented() {}
            override fun onSharingClosed() {}
            override fun onAppPaused() {}
            override fun onAppResumed() {}
        },
        object : NetworkConnectionMonitor {
            override fun registerListener(listener: ActivityLifecycleListener) {}
            override fun unregisterListener(listener: ActivityLifecycleListener) {}
        },
        object : DialogPresenter {
            override fun show(activity: Activity, onClickAction: () -> Unit) {}
            override fun dismissAll() {}
            override fun isShowing() = false
        }
    ).apply { initialize() }

    @Test
    fun pageReadyTimeoutMakesTheAdClosable() {
        val controller = controller(showCloseButton = false, cancellationDialog = null)
        // With no close button, this first back press must leave the activity open.
        controller.onBackPressed()
        // idle() runs the tasks that are already due without moving the clock, so anything the
        // first press posted has run before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)

        // Advancing the looper clock by one second lets the page-ready timer fire, and after that
        // the ad can be closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        controller.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
        // Only one action is recorded, so the ignored first press reported nothing.
        assertEquals(listOf(AdClosedAction.BACK_PRESSED), closedActions)
    }

    @Test
    fun backOffersTheCancellationDialogBeforeClosing() {
        // With a cancellation dialog, a back press shows the dialog instead of closing, and the OM
        // session stays open for now.
        controller(showCloseButton = true, cancellationDialog = CancelDialog("Leave?", "Exit", "Stay")).onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertFalse(activity.isFinishing)
        assertFalse(omSessionFinished)

        // Clicking the negative button closes the ad. It records CANCELLATION_DIALOG_OK and
        // finishes the OM session.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
        assertTrue(omSessionFinished)
        assertEquals(listOf(AdClosedAction.CANCELLATION_DIALOG_OK), closedActions)
    }

    @Test
    fun malformedIntentUrlsAreIgnored() {
        val webView = controller(showCloseButton = true, cancellationDialog = null).webView
        val client = shadowOf(webView).webViewClient
        // The same malformed intent URI is used twice: directly, and URL-encoded as the browser
        // fallback of an intent URI that is otherwise well formed.
        val malformed = "intent:#Intent;X.key=value;end"

        // Both calls must return true, so the client takes over these loads, and neither call may
        // throw.
        assertTrue(client.shouldOverrideUrlLoading(webView, malformed))
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://ad#Intent;S.browser_fallback_url=${Uri.encode(malformed)};end"))
        // onPageStarted with the same URL must not throw either; the test asserts nothing more
        // than that it completes.
        client.onPageStarted(webView, malformed, null)
    }

    @Test
    fun deniedStoragePermissionAnswersTheFileChooser() {
        val controller = controller(showCloseButton = true, cancellationDialog = null)
        val answers = mutableListOf<Array<Uri>?>()
        // The callback appends whatever array it is handed, so a null answer is recorded as null.
        controller.openFileChooser(ValueCallback { answers += it })

        // Rejecting the permission with code 2 must answer the pending chooser exactly once, with
        // null.
        controller.onPermissionRejected(2)

        assertEquals(listOf<Array<Uri>?>(null), answers)
    }
}
