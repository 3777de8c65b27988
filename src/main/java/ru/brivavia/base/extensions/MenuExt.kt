/*
 * Applies one ColorFilter to the icon of every item in a menu.
 */
package ru.brivavia.base.extensions

import android.graphics.ColorFilter
import android.view.Menu

fun Menu.setColorFilter(colorFilter: ColorFilter) {
    with(size()) {
        // The guard is needed because the do-while would otherwise call getItem(0) on an empty
        // menu.
        if (this > 0) {
            var i = 0
            do {
                val item = getItem(i)
                val drawable = item.icon
                if (drawable != null) {
                    drawable.colorFilter = colorFilter
                    // Setting the icon again makes the item use the filtered drawable.
                    item.icon = drawable
                }
                i++
            } while (i < this)
        }
    }
}
