@file:JvmName("DimensionUtils")

package ru.brivavia.base.extensions

import android.content.res.Resources
import android.util.TypedValue

/**
 * Uses system metrics; toInt truncates, so 1.5 at density 1.5 gives 2.
 */
val Float.dp: Int
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics).toInt()
