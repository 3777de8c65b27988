package ru.brivavia.base.extensions

import android.content.res.Resources
import android.util.TypedValue

/**
 * Uses system metrics; toInt truncates, so 1.5 at density 1.5 gives 2.
 */
val Float.dp: Int
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics).toInt()

// Named apart on the JVM from the getter of Float.dp, which has the same signature.
@JvmName("getDpOf")
fun getDp(value: Float): Int = value.dp

object DimensionUtils {
    fun getDp(value: Float): Int = value.dp

    fun dp(value: Float): Int = value.dp

    fun sp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value.toFloat(), Resources.getSystem().displayMetrics).toInt()
}
