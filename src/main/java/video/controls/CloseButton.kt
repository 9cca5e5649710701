/*
 * Image view that shows the close drawable with equal padding on every side, scaled to fit inside
 * its bounds. When showBorder is true, it also draws a dark grey oval background at alpha 180 of
 * 255 behind the drawable.
 */
package video.controls

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import androidx.appcompat.widget.AppCompatImageView
import app.util.AdWebViewClient.WebUtils
import com.draratix.android.R

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
internal class CloseButton(
    context: Context,
    showBorder: Boolean = false
) : AppCompatImageView(context) {

    init {
        // The fixed id lets callers find the button by id. VideoControllerView builds it with
        // showBorder left at its default of false.
        id = R.id.draratix_video_controller_close_button
        tag = CloseButton::class.java.simpleName
        setPadding(
            WebUtils.dpToPx(8, context),
            WebUtils.dpToPx(8, context),
            WebUtils.dpToPx(8, context),
            WebUtils.dpToPx(8, context)
        )

        scaleType = ScaleType.CENTER_INSIDE
        adjustViewBounds = true
        setImageResource(R.drawable.draratix_close_button)

        if (showBorder) {
            val shape = GradientDrawable()
            shape.shape = GradientDrawable.OVAL
            shape.setColor(Color.DKGRAY)
            shape.alpha = 180
            background = shape
        }
    }
}
