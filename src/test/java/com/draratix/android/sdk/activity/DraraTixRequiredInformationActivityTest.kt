/*
 * Checks the required-information form. A number field with a min and a max shows its
 * invalid-answer message and blocks submission, then accepts an in-range value. The activity reads
 * its controller from PresentationHolder, so the test installs a RequiredInfoController there
 * before building the activity. Its fakes serve no images and no parameters, and the listener
 * records each submitted JSON string. Each field view is tagged with its info object, which is how
 * the test finds the age field.
 */
package com.draratix.android.sdk.activity

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.cache.store.ImageCache
import app.cache.store.ImageResult
import app.offer.model.NumberInfo
import app.offer.model.UiComponents
import app.presentation.ActivityResultListener
import app.util.PresentationHolder
import app.util.RequiredInfoController
import com.draratix.android.R
import com.draratix.android.sdk.model.ParameterCollectorIf
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DraraTixRequiredInformationActivityTest {
    private val submitted = mutableListOf<String>()
    private val listener = object : ActivityResultListener {
        override fun notifyAdDismissed(completed: Boolean) {}
        override fun notifyAdRewarded() {}
        override fun notifyRequiredInfoCancelled() {}
        override fun completeRequiredInfo(requiredInfoParams: String) { submitted += requiredInfoParams }
    }
    private val noImages = object : ImageCache {
        override suspend fun getImage(key: String): ImageResult<Bitmap> = ImageResult.Failure("none", 0, null)
        override suspend fun preloadImage(key: String) {}
        override suspend fun isCached(key: String) = false
    }
    private val noParameters = object : ParameterCollectorIf {
        override suspend fun getParameters() = JSONObject()
    }

    @Test
    fun numberOutOfRangeShowsItsMessageAndBlocksSubmit() {
        val age = NumberInfo.parse(JSONObject("""{"Title":"Age","Name":"age","min":18,"max":99,"invalid_answer_message":"18 to 99"}"""))
        // This must be set before buildActivity, because the activity picks up the controller
        // during setup.
        PresentationHolder.requiredInfoPresentation =
            RequiredInfoController(listener, noImages, noParameters, noParameters, UiComponents.parse(null), listOf(age))
        val activity = Robolectric.buildActivity(DraraTixRequiredInformationActivity::class.java).setup().get()
        val field = activity.findViewById<View>(R.id.draratix_form_container).findViewWithTag<View>(age)
        val submit = activity.findViewById<View>(R.id.draratix_submit_button)

        // 12 is below the min of 18, so submitting shows the message and sends nothing.
        field.findViewById<EditText>(R.id.draratix_editText).setText("12")
        submit.performClick()
        // idle() runs the work the click posted before the checks read the views.
        shadowOf(Looper.getMainLooper()).idle()

        val error = field.findViewById<TextView>(R.id.draratix_errorView)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("18 to 99", error.text.toString())
        assertTrue(submitted.isEmpty())
        assertFalse(activity.isFinishing)

        field.findViewById<EditText>(R.id.draratix_editText).setText("42")
        submit.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // 42 lies within 18..99. The submitted params are JSON keyed by the field's Name, and a
        // successful submit finishes the activity.
        assertEquals("42", JSONObject(submitted.single()).getString("age"))
        assertTrue(activity.isFinishing)
    }
}
