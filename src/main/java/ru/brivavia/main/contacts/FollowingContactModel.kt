/*
 * Wraps a user as a ContactContainer for following entries.
 */
package ru.brivavia.main.contacts

import ru.brivavia.users.User

class FollowingContactModel(val user: User):ContactContainer {
    override val contact: User get() = user
}
