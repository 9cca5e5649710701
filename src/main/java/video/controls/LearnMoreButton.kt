/*
 * Builds a button-like container that holds one centred, single-line white label on a rounded,
 * semi-transparent black background. The container starts invisible and unclickable, so its owner
 * must change both before the button can be seen or tapped.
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

internal class LearnMoreButton(context: Context, val assert: ThreadAssert) : RelativeLayout(context) {

    init {
        tag = LearnMoreButton::class.java.simpleName
        id = R.id.draratix_learn_more_button

        visibility = View.INVISIBLE
        isClickable = false

        // The main-thread check runs after id and tag are set, but before the child TextView is
        // built and added.
        assert.runningOnMainThread()

        TextView(context).apply {
            text = context.getString(R.string.draratix_learn_more)
            gravity = Gravity.CENTER
            setSingleLine()
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, WebUtils.dpToPx(15, context).toFloat())
            setPadding(
                WebUtils.dpToPx(12, context),
                WebUtils.dpToPx(8, context),
                WebUtils.dpToPx(12, context),
                WebUtils.dpToPx(8, context)
            )

            // The radius is 12 in the drawable's raw pixel units and is not passed through dpToPx
            // like the padding and text size, so it does not scale with screen density.
            val cornerRadius = 6f * 2f
            val shape = GradientDrawable()
            shape.cornerRadius = cornerRadius
            shape.setColor(Color.BLACK)
            shape.alpha = 180
            background = shape
        }.also {
            addView(it)
        }
    }
}
