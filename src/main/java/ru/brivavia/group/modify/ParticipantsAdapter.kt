package ru.brivavia.group.modify

import ru.brivavia.base.DelegationAdapter
import ru.brivavia.group.modify.addparticipant.UserViewModel

/**
 * The horizontal row of a new group's participants: the "add" tile first, then the picked users.
 */
class ParticipantsAdapter : DelegationAdapter() {

    init {
        add(AddParticipantDelegate.AddParticipantItem)
    }

    val participants: List<UserViewModel>
        get() = items.filterIsInstance<UserViewModel>()
}
