package ru.brivavia.base.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

fun loadVector(@DrawableRes res: Int, context: Context): Drawable = DrawableUtils.loadVector(res, context)

object DrawableUtils {
    /**
     * Vector drawables load on every API level through AppCompat.
     */
    fun loadVector(@DrawableRes res: Int, context: Context): Drawable = AppCompatResources.getDrawable(context, res)!!

    /**
     * For a CompoundButton: the checked drawable while checked, the other one otherwise.
     */
    fun makeCheckedSelector(context: Context, @DrawableRes checked: Int, @DrawableRes unchecked: Int) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_checked), loadVector(checked, context))
        addState(intArrayOf(), loadVector(unchecked, context))
    }
}
