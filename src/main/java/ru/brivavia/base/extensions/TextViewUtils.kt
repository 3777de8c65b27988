/*
 * Swaps one compound drawable of a TextView by reading all four current ones and writing them back
 * with a new left one.
 */
package ru.brivavia.base.extensions

import android.graphics.drawable.Drawable
import android.widget.TextView

fun setDrawableLeft(textView: TextView, drawable: Drawable?) = TextViewUtils.setDrawableLeft(textView, drawable)

object TextViewUtils {
    /**
     * Replaces only the left drawable; the others stay.
     */
    fun setDrawableLeft(textView: TextView, drawable: Drawable?) {
        val drawables = textView.compoundDrawables
        // Indices 1 to 3 are top, right and bottom. Each drawable takes its intrinsic size as its
        // bounds, and a null drawable clears the left slot.
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, drawables[1], drawables[2], drawables[3])
    }
}
