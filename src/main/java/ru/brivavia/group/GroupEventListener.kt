package ru.brivavia.group

/**
 * Implemented by the group's tab fragments that must react when the user joins or leaves the group.
 */
interface GroupEventListener {
    fun onGroupSubscribeChanged()
}
