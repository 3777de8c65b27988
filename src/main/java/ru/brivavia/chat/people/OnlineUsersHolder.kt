/*
 * Keeps a process-wide list of online user ids in a companion object and posts a UserStatusUpdate
 * on the global bus whenever that list changes, either replaced wholesale through setUsers or
 * changed one user at a time.
 */
package ru.brivavia.chat.people

import ru.brivavia.internal.di.Injection

/**
 * Uses as storage for online users ids.
 */
class OnlineUsersHolder private constructor() {

    /**
     * Together with the private constructor this makes creating an instance impossible, so all
     * state lives in the companion.
     */
    init {
        throw IllegalStateException("No instances!")
    }

    companion object {

        private val onlineUsersIds = ArrayList<Long>()

        fun isOnline(userId: Long): Boolean {
            return onlineUsersIds.contains(userId)
        }

        fun setUsers(ids: List<Long>) {
            onlineUsersIds.clear()
            onlineUsersIds.addAll(ids)

            Injection.provideGlobalBus().send(UserStatusUpdate())
        }

        fun userNowOnline(id: Long) {
            // An event is posted only when the user's status actually changes, so repeated calls
            // for the same id send nothing.
            if (!onlineUsersIds.contains(id)) {
                onlineUsersIds.add(id)

                Injection.provideGlobalBus().send(UserStatusUpdate(id, true))
            }
        }

        fun userNowOffline(id: Long) {
            if (onlineUsersIds.contains(id)) {
                onlineUsersIds.remove(id)

                Injection.provideGlobalBus().send(UserStatusUpdate(id, false))
            }
        }
    }

    /**
     * With no arguments the event stands for a full-list replacement, because id defaults to
     * ALL_USERS.
     */
    class UserStatusUpdate constructor(val id: Long = ALL_USERS, private val isOnline: Boolean = false) {

        companion object {
            val ALL_USERS = -1L
        }
    }
}
