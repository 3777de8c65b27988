/*
 * Handles touches on links so that a link near the touched character is hit, not only one directly
 * under it. On press or release, the touch point is turned into layout coordinates and then into a
 * character offset. Spans are then looked up in a window around that offset. A press selects the
 * chosen link and a release fires it, and both consume the event. A miss clears the selection, and
 * other actions go to LinkMovementMethod. getInstance shares one instance created on its first
 * call.
 */
package ru.brivavia.publications.delegates

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

import ru.brivavia.base.extensions.DimensionUtils

import timber.log.Timber

class LargeLinkMovementMethod: LinkMovementMethod() {
    companion object {
        fun getInstance(): MovementMethod {
            if (sInstance == null)
                sInstance = LargeLinkMovementMethod()

            return sInstance!!
        }

        private var sInstance: LargeLinkMovementMethod? = null
    }

    override fun onTouchEvent(widget: TextView?, buffer: Spannable?, event: MotionEvent?): Boolean {
        Timber.i("This event happened!")
        val action = event!!.action

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            var x = event.x.toInt()
            var y = event.y.toInt()

            // Padding is subtracted and scroll added so x and y are in the text layout's
            // coordinates, which getLineForVertical and getOffsetForHorizontal expect.
            x -= widget!!.totalPaddingLeft
            y -= widget.totalPaddingTop

            x += widget.scrollX
            y += widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            // Made clickable area wider


            val clickableSpans = buffer!!.getSpans(off - DimensionUtils.getDp(8f),
                    off + DimensionUtils.getDp(8f), ClickableSpan::class.java)

            val urlSpans = buffer.getSpans(off - DimensionUtils.getDp(8f),
                    off + DimensionUtils.getDp(8f), URLSpan::class.java)
            // Only spans covering exactly the touched offset.
            val pointUrlSpans = buffer.getSpans(off, off, URLSpan::class.java)
            Timber.i("Here are links: ${pointUrlSpans.size}")


            if (clickableSpans.isNotEmpty()) {
                // An exact URL span wins; otherwise the middle URL span of the window is taken (3
                // found gives index 1); otherwise the last clickable span.
                val link = if (pointUrlSpans.isNotEmpty()) {
                    pointUrlSpans[0]
                } else if (urlSpans.isNotEmpty()) {
                    urlSpans[urlSpans.size / 2]
                } else {
                    clickableSpans.takeLast(1)[0]
                }

                if (action == MotionEvent.ACTION_UP) {
                    link.onClick(widget)
                }
                else if (action == MotionEvent.ACTION_DOWN) {
                    val targetSdkVersion = widget.context.applicationInfo.targetSdkVersion
                    Selection.setSelection(buffer, buffer.getSpanStart(link), buffer.getSpanEnd(link))
                }

                // Consuming the event here keeps LinkMovementMethod from handling the same touch.
                return true
            } else {
                Selection.removeSelection(buffer)
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
