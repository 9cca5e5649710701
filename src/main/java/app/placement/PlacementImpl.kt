/*
 * Represents one named placement holding its type, an availability flag and an optional listener.
 * Load and show requests go by name to the delegate, which the controller may replace during
 * placement updates. A placement of type INVALID never reaches the delegate and gets immediate
 * listener callbacks instead.
 */
package app.placement

import com.draratix.android.sdk.core.DraraTixErrors
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.PlacementListener
import com.draratix.android.sdk.placement.PlacementType
import com.draratix.android.sdk.utility.DraraTixLog

import org.json.JSONObject

internal class PlacementImpl(
    var placementDelegate: PlacementDelegate,
    id: Long,
    override var type: PlacementType,
    override val name: String?
) : Placement {

    internal interface PlacementDelegate {
        fun showAd(placementName: String)
        fun loadAd(placementName: String)
    }

    companion object {
        /**
         * Missing keys take org.json's opt defaults instead of throwing; a malformed string throws
         * JSONException.
         */
        fun fromJson(placementDelegate: PlacementDelegate, jsonString: String): PlacementImpl {
            val jsonObject = JSONObject(jsonString)

            return PlacementImpl(
                placementDelegate,
                jsonObject.optLong("id"),
                PlacementType.fromString(jsonObject.optString("type")),
                jsonObject.optString("name")
            )
        }
    }

    var listener: PlacementListener? = null
    /**
     * Volatile so isAdAvailable sees the latest write made by controller callbacks, whatever
     * thread reads it.
     */
    @Volatile var adAvailable = false

    override fun setPlacementListener(listener: PlacementListener?): Placement {
        this.listener = listener
        return this
    }

    override fun loadAd() {
        if (type == PlacementType.INVALID) {
            DraraTixLog.e("loadAd was called on an invalid placement!")
            listener?.onAdNotAvailable(this)
        } else {
            // A null name throws here.
            placementDelegate.loadAd(name!!)
        }
    }

    override fun isAdAvailable(): Boolean {
        return adAvailable
    }

    override fun showAd() {
        if (type == PlacementType.INVALID) {
            DraraTixLog.e("showAd called on an invalid placement!")
            // Emits a full failed-show sequence: started, display error, then closed with false.
            listener?.onAdStarted(this)
            listener?.onAdDisplayError(this, DraraTixErrors.PLACEMENT_DOES_NOT_EXIST)
            listener?.onAdClosed(this, false)
        } else {
            placementDelegate.showAd(name!!)
        }
    }
}
