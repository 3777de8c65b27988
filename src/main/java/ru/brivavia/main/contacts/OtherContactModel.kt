/*
 * Wraps a user as a ContactContainer for other entries.
 */
package ru.brivavia.main.contacts

import ru.brivavia.users.User

class OtherContactModel(val user: User):ContactContainer{
    override val contact: User get() = user
}
