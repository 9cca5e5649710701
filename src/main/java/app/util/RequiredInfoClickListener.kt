/*
 * When the submit view is clicked, it passes the whole RequiredInfo list and the clicked view to
 * the activity's validateAndSubmit.
 */
package app.util

import android.view.View
import app.offer.model.RequiredInfo
import com.draratix.android.sdk.activity.DraraTixRequiredInformationActivity

internal class RequiredInfoClickListener(
    private val activity: DraraTixRequiredInformationActivity,
    private val requiredInfoList: List<RequiredInfo>
) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.validateAndSubmit(requiredInfoList, view)
    }
}
