package ru.brivavia.group.modify

import android.content.Context
import ru.kingdom.R

/**
 * Holds the group types a new group can have and the one picked; every change of the pick is
 * reported to the callback.
 */
class GroupTypeAdapter(@Suppress("UNUSED_PARAMETER") context: Context, private val callback: Callback) {

    /**
     * The types in the order the picker lists them; the first is the default.
     */
    val items: List<GroupType> = GroupType.values().toList()

    var curSelectedGroupType: GroupType = items[0]
        set(value) {
            field = value
            callback.onGroupTypeSelected(value)
        }

    val curSelectedGroupPosition: Int
        get() = items.indexOf(curSelectedGroupType)

    fun setCurSelectedGroupTypeByPosition(position: Int) {
        curSelectedGroupType = items[position]
    }

    enum class GroupType(val titleResId: Int, val groupType: ru.brivavia.group.GroupType) {
        OPEN(R.string.group_type_open, ru.brivavia.group.GroupType.OPEN),
        CLOSED(R.string.group_type_closed, ru.brivavia.group.GroupType.HIDDEN),
        CLOSED_HIDDEN(R.string.group_type_closed_hidden, ru.brivavia.group.GroupType.HIDDEN_PRIVATE)
    }

    interface Callback {
        fun onGroupTypeSelected(curSelectedGroupType: GroupType)
    }
}
