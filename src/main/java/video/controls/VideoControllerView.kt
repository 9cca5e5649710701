/*
 * Lays out a rounded, semi-transparent black bar whose three children, a close button, a logo and
 * a countdown text, sit in left, middle and right slots. The constructor's showCloseButton picks
 * the starting arrangement. setCloseButtonShown later reassigns slots by giving children freshly
 * built layout params, and setCountdownMillis rewrites the countdown as mm:ss. createLayoutParams
 * is separate: it sizes and places the bar itself inside a parent RelativeLayout.
 */
package video.controls

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.util.AdWebViewClient.WebUtils
import com.draratix.android.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
internal class VideoControllerView(
    context: Context,
    showCloseButton: Boolean
) : RelativeLayout(context) {

    /**
     * Adapts a Kotlin lambda to View.OnClickListener, passing the clicked view through;
     * setCloseButtonOnClickListener uses it to attach the caller's handler.
     */
    class FunctionClickListener(private val function: (View) -> Unit) : OnClickListener {
        override fun onClick(view: View) {
            function(view)
        }
    }

    private val closeButton: CloseButton
    private val logoView: ImageView
    private val countdownView: TextView

    private val timeFormat = SimpleDateFormat("mm:ss", Locale.US)

    companion object {

        /**
         * Quick way to get a layout that will fit the device nicely.
         */
        fun createLayoutParams(context: Context): LayoutParams {
            // By default the bar is full width with equal side margins. When the display width in
            // pixels exceeds both margins plus 270, the bar instead gets a fixed width from
            // dpToPx(270), no side margins and a slightly larger bottom margin. In both cases it
            // stays centred at the bottom of the parent.
            var horizontalMargin = WebUtils.dpToPx(34, context)
            var bottomMargin = WebUtils.dpToPx(34, context)
            var width: Int = LayoutParams.MATCH_PARENT
            val deviceWidth = context.resources.displayMetrics.widthPixels
            if (deviceWidth > horizontalMargin + 270 + horizontalMargin) {
                horizontalMargin = 0
                width = WebUtils.dpToPx(270, context)
                bottomMargin = WebUtils.dpToPx(35, context)
            }
            val layoutParams = LayoutParams(width, LayoutParams.WRAP_CONTENT)
            layoutParams.addRule(CENTER_HORIZONTAL)
            layoutParams.addRule(ALIGN_PARENT_BOTTOM)
            layoutParams.setMargins(horizontalMargin, 0, horizontalMargin, bottomMargin)
            return layoutParams
        }
    }

    init {
        // GMT keeps any zone offset out of the formatted value, so a millis count formats as
        // elapsed time; for example, 75000 gives "01:15".
        timeFormat.timeZone = TimeZone.getTimeZone("GMT")

        id = R.id.draratix_video_controller_root_view
        tag = VideoControllerView::class.java.simpleName

        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        val shape = GradientDrawable()
        shape.cornerRadius = 12f
        shape.setColor(Color.BLACK)
        shape.alpha = 180
        background = shape

        // Built with the default showBorder, so this close button has no oval background.
        closeButton = CloseButton(context)

        logoView = ImageView(context).apply {
            setImageResource(R.drawable.draratix_video_logo)
            id = R.id.draratix_video_controller_logo_imageview
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            adjustViewBounds = true
        }

        countdownView = TextView(context).apply {
            id = R.id.draratix_video_controller_countdown_view
            text = context.getString(R.string.draratix_count_down_default)
            setSingleLine()
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, WebUtils.dpToPx(15, context).toFloat())
        }

        // Without a close button, it still occupies the middle slot as an INVISIBLE view, and the
        // logo takes the left slot.
        if (!showCloseButton) {
            addView(logoView, getLayoutParamsForLeftHorizontal())
            addView(closeButton, getLayoutParamsForMiddleHorizontal())
            addView(countdownView, getLayoutParamsForRightHorizontal())
            closeButton.visibility = View.INVISIBLE
        } else {
            addView(closeButton, getLayoutParamsForLeftHorizontal())
            addView(logoView, getLayoutParamsForMiddleHorizontal())
            addView(countdownView, getLayoutParamsForRightHorizontal())
        }
    }

    fun setCloseButtonOnClickListener(listener: (View) -> Unit) {
        closeButton.setOnClickListener(FunctionClickListener(listener))
    }

    fun setCountdownMillis(millis: Int) {
        // Negative values are ignored and leave the previous text in place.
        if (millis >= 0) {
            val formattedTime = timeFormat.format(millis)
            countdownView.text = formattedTime
        }
    }

    /**
     * Showing puts the close button on the left and the logo in the middle. Hiding only makes the
     * button invisible and moves the logo left, leaving the button's own layout params as they
     * were.
     */
    fun setCloseButtonShown(show: Boolean) {
        if (show) {
            logoView.layoutParams = getLayoutParamsForMiddleHorizontal()
            countdownView.layoutParams = getLayoutParamsForRightHorizontal()
            closeButton.visibility = View.VISIBLE
            closeButton.layoutParams = getLayoutParamsForLeftHorizontal()
        } else {
            closeButton.visibility = View.INVISIBLE
            logoView.layoutParams = getLayoutParamsForLeftHorizontal()
            countdownView.layoutParams = getLayoutParamsForRightHorizontal()
        }
    }

    /**
     * Left slot: vertically centred against the parent's left edge, with a left margin and equal
     * top and bottom margins. Each call returns a new instance, so no two children share params.
     */
    private fun getLayoutParamsForLeftHorizontal(): ViewGroup.LayoutParams =
        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(CENTER_VERTICAL)
            addRule(ALIGN_PARENT_LEFT)
            setMargins(
                WebUtils.dpToPx(12, context),
                WebUtils.dpToPx(8, context),
                0,
                WebUtils.dpToPx(8, context)
            )
        }

    /**
     * Middle slot: centred both ways, with only top and bottom margins.
     */
    private fun getLayoutParamsForMiddleHorizontal(): ViewGroup.LayoutParams =
        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(CENTER_VERTICAL)
            addRule(CENTER_HORIZONTAL)
            setMargins(
                0,
                WebUtils.dpToPx(8, context),
                0,
                WebUtils.dpToPx(8, context)
            )
        }

    /**
     * The right slot mirrors the left slot against the parent's right edge.
     */
    private fun getLayoutParamsForRightHorizontal(): LayoutParams =
        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(CENTER_VERTICAL)
            addRule(ALIGN_PARENT_RIGHT)
            setMargins(
                0,
                WebUtils.dpToPx(8, context),
                WebUtils.dpToPx(12, context),
                WebUtils.dpToPx(8, context)
            )
        }
}
