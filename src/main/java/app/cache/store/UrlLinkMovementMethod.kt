/*
 * Routes taps on links in a TextView to a LinkClickListener. A touch-down on a clickable span
 * selects that span's text as a highlight, and a touch-up on a URLSpan hands its URL to the
 * listener. Touches away from any link clear the selection and fall back to LinkMovementMethod.
 */
package app.cache.store

import android.text.Layout
import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

class UrlLinkMovementMethod(val urlHandler: LinkClickListener) : LinkMovementMethod() {
    override fun onTouchEvent(
        widget: TextView,
        buffer: Spannable,
        event: MotionEvent
    ): Boolean {
        val action: Int = event.action
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            var x: Int = event.x.toInt()
            var y: Int = event.y.toInt()
            // Moves the touch point from view to layout coordinates by removing padding and adding
            // scroll, so the line and offset lookups find the character under the finger.
            x -= widget.getTotalPaddingLeft()
            y -= widget.getTotalPaddingTop()
            x += widget.getScrollX()
            y += widget.getScrollY()
            val layout: Layout = widget.getLayout()
            val line: Int = layout.getLineForVertical(y)
            val off: Int = layout.getOffsetForHorizontal(line, x.toFloat())
            val links: Array<ClickableSpan> =
                buffer.getSpans(off, off, ClickableSpan::class.java)
            if (links.isNotEmpty()) {
                if (action == MotionEvent.ACTION_UP) {
                    if (links[0] is URLSpan) {
                        urlHandler.onLinkedClicked((links[0] as URLSpan).url)
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(
                        buffer,
                        buffer.getSpanStart(links[0]),
                        buffer.getSpanEnd(links[0])
                    )
                }
                // Returns without calling super, so only the handler acts on a link; a
                // ClickableSpan that is not a URLSpan gets no click.
                return true
            } else {
                Selection.removeSelection(buffer)
                return super.onTouchEvent(widget, buffer, event)
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
