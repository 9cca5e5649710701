/*
 * Keeps at most one ad session at a time and checks on every call that it runs on the main thread.
 * Factory.createSession activates the measurement library and builds the j partner. It returns a
 * manager and launches a coroutine that downloads the JS library into omSdkJs. startSession needs
 * both the partner and a non-empty omSdkJs, so it returns false until the download has finished.
 * finishSession detaches the current session and clears it, and only then will a new startSession
 * succeed.
 */
package app.ads.noop

import a.c.a.a.a.d.g
import a.c.a.a.a.d.j
import android.content.Context
import android.view.View
import app.util.AdWebViewClient.WebUtils
import app.vast.model.VastAd
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.network.NetworkResponse
import com.draratix.android.sdk.utility.DraraTixLog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException

class OmSessionManagerImpl(
    val partner: j?,
    val networkController: NetworkController,
    val threadAssert: ThreadAssert
) :
    CoroutineScope, OmSessionHolder {
    /**
     * The scope combines this Job with Dispatchers.Main. The JS fetch therefore stores omSdkJs on
     * the main thread, which is the same thread that startSession asserts for and reads it on.
     */
    val job = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    /**
     * Stays null if the fetch fails or has not finished yet.
     */
    var omSdkJs: String? = null
    var adSession: AdViewHost? = null
    override fun startSession(adView: View, vastAd: VastAd, customData: String): Boolean {
        threadAssert.runningOnMainThread()
        // A second start while a session is held returns false and leaves the existing session in
        // place.
        if (adSession != null) {
            DraraTixLog.d("Existing Ad Session already exists.")
            return false
        }

        when {
            // The checks run in order. A missing partner is reported before missing JS, and each
            // case falls through to return false.
            partner == null -> DraraTixLog.d("OM Partner does not exist")
            omSdkJs.isNullOrEmpty() -> DraraTixLog.d("OM JS does not exist or is empty")
            else -> try {
                // The !! holds because the branch above has already handled a null or empty
                // omSdkJs.
                adSession = OmAdSession(partner, omSdkJs!!, vastAd, customData, threadAssert)
                adSession?.attachView(adView)
                return true
            } catch (e: JSONException) {
                DraraTixLog.d("Error starting native om ad session - ${e.localizedMessage}")
            }
        }
        return false
    }

    /**
     * Clearing the field is what lets the next startSession create a new session.
     */
    override fun finishSession() {
        threadAssert.runningOnMainThread()
        adSession?.detachView()
        adSession = null
    }

    override fun addFriendlyObstruction(
        friendlyObstruction: View,
        purpose: g,
        description: String?
    ) {
        threadAssert.runningOnMainThread()
        try {
            // Does nothing when no session is held.
            adSession?.attachOverlay(friendlyObstruction, purpose, description)
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error registering obstruction with error msg - ${e.localizedMessage}")
        }
    }

    companion object Factory {
        fun createSession(
            appContext: Context,
            omPartnerName: String,
            omApiVersion: String,
            omSdkUrl: String,
            networkController: NetworkController,
            threadAssert: ThreadAssert
        ): OmSessionHolder {
            threadAssert.runningOnMainThread()
            var activated = true
            try {
                // An IllegalArgumentException from activation only clears the activated flag.
                // Execution then continues to the check below.
                a.c.a.a.a.a_2.a.a(appContext.applicationContext)
            } catch (e: IllegalArgumentException) {
                activated = false
                DraraTixLog.e("Open Measurement SDK failed to activate with exception: ${e.localizedMessage}")
            }
            if (!activated) {
                DraraTixLog.e("Open Measurement SDK failed to activate")
                // With a null partner, every startSession on this manager returns false. No JS
                // fetch is launched on this path.
                return OmSessionManagerImpl(null, networkController, threadAssert)
            }
            // An empty name or version yields a null partner. The manager is still returned and
            // the fetch still runs, but startSession will return false.
            val partner = try {
                WebUtils.requireNotEmpty(omPartnerName, "Name is null or empty")
                WebUtils.requireNotEmpty(omApiVersion, "Version is null or empty")
                j(omPartnerName, omApiVersion)
            } catch (e: IllegalArgumentException) {
                DraraTixLog.e("Error creating Open Measurement Partner with error: ${e.localizedMessage}")
                null
            }
            return OmSessionManagerImpl(partner, networkController, threadAssert).apply {
                // launch returns at once, so createSession hands back the manager before the JS
                // has arrived.
                launch {
                    //fetch the js from the network
                    val omSdkNetworkResponse = networkController.getRequest(omSdkUrl)
                    // Both conditions must hold. For example, a Success whose response code is not
                    // successful is only logged.
                    if (omSdkNetworkResponse is NetworkResponse.Success
                        && omSdkNetworkResponse.isResponseCodeSuccessful()
                    ) {
                        omSdkJs = omSdkNetworkResponse.value
                    } else {
                        DraraTixLog.e("Error with network call to fetch OM SDK js library. $omSdkUrl")
                    }
                }
            }
        }
    }
}
