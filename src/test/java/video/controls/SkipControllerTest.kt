/*
 * Drives SkipController with progress updates against a 5000 ms skip offset and checks its
 * countdown label, clickability, visibility and listener calls before the offset and at it.
 */
package video.controls

import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.draratix.android.R
import com.draratix.android.sdk.assert_.DefaultThreadAssert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkipControllerTest {

    @Test
    fun skipOffsetShowsTheSkipButtonAfterTheCountdown() {
        val context = RuntimeEnvironment.getApplication()
        val events = mutableListOf<String>()
        val skip = SkipController(context, 5000, DefaultThreadAssert()).apply {
            setSkipControllerListener(object : SkipController.SkipControllerListener {
                override fun onSkipOffsetReached() { events += "reached" }
                override fun onSkipControllerShown() { events += "shown" }
                override fun onSkipControllerHidden() { events += "hidden" }
            })
        }
        // The countdown label is the first child view.
        val label = skip.getChildAt(0) as TextView

        // 3200 ms played of a 5000 ms offset leaves 1800 ms, which is expected as "02"; before the
        // offset the control stays invisible and not clickable.
        skip.updateProgress(3200, 26800)
        assertEquals(context.getString(R.string.draratix_skip_in_time, "02"), label.text.toString())
        assertFalse(skip.isClickable)
        assertEquals(View.INVISIBLE, skip.visibility)

        // Reaching exactly the offset switches the label and shows the control; this one call
        // fires reached, then shown, and never hidden.
        skip.updateProgress(5000, 25000)
        assertEquals(context.getString(R.string.draratix_skip_ad), label.text.toString())
        assertTrue(skip.isClickable)
        assertEquals(View.VISIBLE, skip.visibility)
        assertEquals(listOf("reached", "shown"), events)
    }
}
