/*
 * Common view of a contact list entry that wraps a User.
 */
package ru.brivavia.main.contacts

import ru.brivavia.users.User

interface ContactContainer{
    val contact: User
}
