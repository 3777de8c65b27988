/*
 * Holds nullable lists of users added to a group and users invited to it.
 */
package ru.brivavia.group

import ru.brivavia.users.User

class AddedParticipants(val addedToGroup: List<User>?,val invitedToGroup: List<User>?)
