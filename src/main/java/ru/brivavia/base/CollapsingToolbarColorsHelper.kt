/*
 * Provides back-arrow icons and SRC_IN colour filters for a collapsing toolbar, picking the
 * collapsed or primary colour from a boolean. The two icons are built lazily and cached, one per
 * state. Filters are created anew on each call.
 */
package ru.brivavia.base

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import ru.brivavia.base.extensions.DrawableUtils
import ru.kingdom.R

class CollapsingToolbarColorsHelper(val context: Context,
                                    val primaryToolbarColor: Int,
                                    val collapsedToolbarColor: Int) {

    /**
     * mutate() keeps the tint from spreading to other drawables loaded from the same resource; the
     * primary-coloured icon is built on first use.
     */
    private val unCollapsedMenuIcon: Drawable by lazy {
        val drawable = DrawableUtils
                .loadVector(R.drawable.ic_arrow_back, context).mutate()
        DrawableCompat.setTint(drawable, primaryToolbarColor)
        drawable
    }

    private val collapsedMenuIcon: Drawable by lazy {
        val drawable = DrawableUtils
                .loadVector(R.drawable.ic_arrow_back, context).mutate()
        DrawableCompat.setTint(drawable, collapsedToolbarColor)
        drawable
    }

    /**
     * A getter, so every getColorFilter call allocates a new filter object.
     */
    private val unCollapsedFilter: PorterDuffColorFilter
        get() = PorterDuffColorFilter(primaryToolbarColor, PorterDuff.Mode.SRC_IN)
    private val collapsedFilter: PorterDuffColorFilter
        get() = PorterDuffColorFilter(collapsedToolbarColor, PorterDuff.Mode.SRC_IN)

    fun getColorFilter(isCollapsed: Boolean) = if (isCollapsed) collapsedFilter else unCollapsedFilter

    fun getToolbarMenuIcon(isCollapsed: Boolean) = if (isCollapsed) collapsedMenuIcon else unCollapsedMenuIcon

}
