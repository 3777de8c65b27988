/*
 * Receives FAB clicks together with the related group, which may be null.
 */
package ru.brivavia.base

import android.view.View
import ru.brivavia.group.Group

interface FabClickListener {
    fun onFabClick(fabView: View, group: Group?)
}
