// Stand-in for the rambler swipe-layout library, which no registry serves: a layout whose main
// child follows a horizontal drag, uncovering the child placed at its left or right
// (android:layout_gravity="left" or "right"), and settles open or shut when released.
package ru.rambler.libs.swipe_layout

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

import kotlin.math.abs

class SwipeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface OnSwipeListener {
        fun onBeginSwipe(swipeLayout: SwipeLayout?, moveToRight: Boolean)
        /** The layout settled open with its right view shown. */
        fun onRightStickyEdge(swipeLayout: SwipeLayout?, moveToRight: Boolean)
        /** The drag reached the width of the uncovered view. */
        fun onSwipeClampReached(swipeLayout: SwipeLayout?, moveToRight: Boolean)
        /** The layout settled open with its left view shown. */
        fun onLeftStickyEdge(swipeLayout: SwipeLayout?, moveToRight: Boolean)
    }

    private var listener: OnSwipeListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var lastX = 0f
    private var dragging = false
    private var animator: ValueAnimator? = null

    private var current = 0

    /**
     * How far the main child is moved: negative uncovers the right view, positive the left one,
     * at most by that view's width (checked once the layout is laid out).
     */
    var offset: Int
        get() = current
        set(value) {
            animator?.cancel()
            animator = null
            moveTo(value)
        }

    fun setOnSwipeListener(listener: OnSwipeListener?) {
        this.listener = listener
    }

    /** Shuts the layout at once. */
    fun reset() {
        offset = 0
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        current = current.coerceIn(-rightWidth(), leftWidth())
        layoutChildren()
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                lastX = event.x
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (!dragging && abs(event.x - downX) > touchSlop) beginDrag(event.x)
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                lastX = event.x
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) {
                    if (abs(event.x - downX) <= touchSlop) return true
                    beginDrag(event.x)
                }
                val before = offset
                moveTo(before + (event.x - lastX).toInt())
                lastX = event.x
                val moveToRight = offset > before
                if (offset != before && (offset == leftWidth() && moveToRight || offset == -rightWidth() && !moveToRight)) {
                    listener?.onSwipeClampReached(this, moveToRight)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) settle(event.x > downX)
                dragging = false
            }
        }
        return true
    }

    private fun beginDrag(x: Float) {
        dragging = true
        lastX = x
        animator?.cancel()
        animator = null
        parent?.requestDisallowInterceptTouchEvent(true)
        listener?.onBeginSwipe(this, x > downX)
    }

    /**
     * Past half of the uncovered view the layout opens fully, otherwise it shuts.
     */
    private fun settle(moveToRight: Boolean) {
        val target = when {
            offset > 0 && offset * 2 >= leftWidth() -> leftWidth()
            offset < 0 && -offset * 2 >= rightWidth() -> -rightWidth()
            else -> 0
        }
        animator?.cancel()
        animator = ValueAnimator.ofInt(offset, target).apply {
            addUpdateListener { moveTo(it.animatedValue as Int) }
            start()
        }
        when {
            target > 0 -> listener?.onLeftStickyEdge(this, moveToRight)
            target < 0 -> listener?.onRightStickyEdge(this, moveToRight)
        }
    }

    private fun moveTo(value: Int) {
        current = if (isLaidOut) value.coerceIn(-rightWidth(), leftWidth()) else value
        layoutChildren()
    }

    private fun mainChild(): View? = (0 until childCount).map { getChildAt(it) }.firstOrNull { side(it) == 0 }

    private fun sideChild(side: Int): View? = (0 until childCount).map { getChildAt(it) }.firstOrNull { side(it) == side }

    private fun leftWidth() = sideChild(Gravity.LEFT)?.measuredWidth ?: 0

    private fun rightWidth() = sideChild(Gravity.RIGHT)?.measuredWidth ?: 0

    private fun side(child: View): Int {
        val gravity = (child.layoutParams as? LayoutParams)?.gravity ?: return 0
        if (gravity == -1) return 0
        return when (Gravity.getAbsoluteGravity(gravity, layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.LEFT -> Gravity.LEFT
            Gravity.RIGHT -> Gravity.RIGHT
            else -> 0
        }
    }

    /**
     * The main child sits offset from the left edge; the side views hang on its edges.
     */
    private fun layoutChildren() {
        val main = mainChild() ?: return
        val mainLeft = paddingLeft + offset
        main.layout(mainLeft, main.top, mainLeft + main.measuredWidth, main.top + main.measuredHeight)
        sideChild(Gravity.LEFT)?.let {
            it.layout(mainLeft - it.measuredWidth, it.top, mainLeft, it.top + it.measuredHeight)
        }
        sideChild(Gravity.RIGHT)?.let {
            val right = mainLeft + main.measuredWidth
            it.layout(right, it.top, right + it.measuredWidth, it.top + it.measuredHeight)
        }
    }
}
