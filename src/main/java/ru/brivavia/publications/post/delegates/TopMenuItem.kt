package ru.brivavia.publications.post.delegates

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/**
 * One entry of the editor's top menu. text is a String or a @StringRes Int; active marks the
 * entry of the current screen, color tints its bottom bar.
 */
class TopMenuItem(
    val id: TopMenuEnum,
    @DrawableRes val icon: Int,
    val text: Any,
    var active: Boolean,
    @ColorRes val color: Int
)
