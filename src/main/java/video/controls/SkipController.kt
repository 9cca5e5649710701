/*
 * Shows a label that counts down to skipOffset and then turns into a clickable skip prompt, driven
 * entirely by repeated updateProgress calls. Each call stores position and millis, updates the
 * label, latches skipOffsetReached once, and shows or hides the view around a window starting at
 * the offset, reporting through SkipControllerListener. The overridden setVisibility reads the
 * same stored values, so outside callers cannot hide the view near the offset, while
 * applyVisibility bypasses that rule. A listener must be set before position reaches the offset
 * window, since it is dereferenced with !! there.
 */
package video.controls

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.util.AdWebViewClient.WebUtils
import com.draratix.android.R
import com.draratix.android.sdk.assert_.ThreadAssert
import java.text.SimpleDateFormat
import java.util.Locale

internal class SkipController(
    context: Context,
    private val skipOffset: Int,
    private val threadAssert: ThreadAssert
) : RelativeLayout(context) {

    interface SkipControllerListener {
        fun onSkipOffsetReached()
        fun onSkipControllerShown()
        fun onSkipControllerHidden()
    }

    private val secondsFormat = SimpleDateFormat("ss", Locale.US)
    private val skipLabel: TextView

    private var position = 0
    private var millis = 0
    private var listener: SkipControllerListener? = null
    var alreadyHiddenAfterThreeSeconds = false
    var skipOffsetReached = false
    var visibleWhenSkipOffsetReached = false

    init {
        tag = SkipController::class.java.simpleName
        id = R.id.draratix_skip_controller

        visibility = View.INVISIBLE
        isClickable = false

        threadAssert.runningOnMainThread()

        skipLabel = TextView(context).apply {
            tag = SkipController::class.java.simpleName
            text = context.getString(R.string.draratix_skip_in, 30)
            gravity = Gravity.CENTER
            setSingleLine()
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, WebUtils.dpToPx(15, context).toFloat())
            width = WebUtils.dpToPx(80, context)
            setPadding(0, WebUtils.dpToPx(8, context), 0, WebUtils.dpToPx(8, context))
            val cornerRadius = 6f * 2f
            val shape = GradientDrawable()
            shape.cornerRadius = cornerRadius
            shape.setColor(Color.BLACK)
            shape.alpha = 180
            background = shape
        }

        addView(skipLabel)
    }

    override fun setVisibility(visibility: Int) {
        // Forced visible near the skip offset while millis is at least 1000
        if (position - skipOffset > -1000 && position - skipOffset < 3000 && millis >= 1000) {
            super.setVisibility(View.VISIBLE)
        } else {
            super.setVisibility(visibility)
        }
    }

    /**
     * Calls the base setVisibility directly, skipping the forced-visible rule in the override
     * above.
     */
    fun applyVisibility(visibility: Int) = super.setVisibility(visibility)

    fun updateProgress(position: Int, millis: Int) {
        threadAssert.runningOnMainThread()

        this.position = position
        this.millis = millis

        if (skipOffset - position > 0) {
            // Rounds the remaining time up to whole seconds. For example, with skipOffset 5000 and
            // position 3200: (1800 + 999) / 1000 * 1000 = 2000, which the ss format shows as "02".
            val skipMillis = ((skipOffset - position) + 999) / 1000 * 1000
            val seconds = secondsFormat.format(skipMillis)
            skipLabel.text = context.getString(R.string.draratix_skip_in_time, seconds)
        } else {
            skipLabel.text = context.getString(R.string.draratix_skip_ad)
            // This runs on every call at or past the offset, so a later setOnClickListener that
            // clears isClickable is undone by the next update.
            isClickable = true

            if (!skipOffsetReached) {
                skipOffsetReached = true

                // A zero offset still latches skipOffsetReached but never fires
                // onSkipOffsetReached.
                if (skipOffset != 0) {
                    listener?.onSkipOffsetReached()
                }

                if (visibility == View.VISIBLE) {
                    visibleWhenSkipOffsetReached = true
                }
            }
        }

        // For the first three seconds after the offset, the view is shown and
        // onSkipControllerShown fires on every call, not just once.
        if (position - skipOffset in 0..2999) {
            super.setVisibility(View.VISIBLE)
            listener!!.onSkipControllerShown()
        }

        // Hiding happens at most once, and never if the view was already visible when the offset
        // was reached. Because && binds tighter than ||, a millis value between 1 and 999 alone
        // also triggers it, whatever the position.
        if (position - skipOffset > 3000 || 1 <= millis && 999 >= millis) {
            if (!alreadyHiddenAfterThreeSeconds && !visibleWhenSkipOffsetReached) {
                super.setVisibility(View.GONE)
                listener!!.onSkipControllerHidden()
                alreadyHiddenAfterThreeSeconds = true
            }
        }
    }

    /**
     * View.setOnClickListener makes the view clickable, so isClickable is cleared straight
     * afterwards; only updateProgress at or past the offset turns clicks on.
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        super.setOnClickListener(l)
        // isClickable should not be set externally
        isClickable = false
    }

    fun setSkipControllerListener(skipControllerListener: SkipControllerListener) {
        listener = skipControllerListener
    }

    override fun performClick(): Boolean {
        // Zeroing millis stops the setVisibility override from forcing VISIBLE after a click.
        millis = 0
        return super.performClick()
    }
}
