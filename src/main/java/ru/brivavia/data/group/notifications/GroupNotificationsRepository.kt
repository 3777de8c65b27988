/*
 * Keeps the ids of groups whose notifications are blocked as a string set in SharedPreferences
 * under one key, with reads exposed as Single and writes as Completable. Each write reads the
 * current set, builds a new set with the id added or removed, and commits it synchronously when
 * the Completable is subscribed. clear stores null under the key.
 */
package ru.brivavia.data.group.notifications

import android.content.SharedPreferences
import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.data.RxSchedulers
import ru.brivavia.group.notifications.GroupNotificationsDataSource
import java.util.HashSet

class GroupNotificationsRepository(private val sharedPreferences: SharedPreferences,
                                   private val rxSchedulers: RxSchedulers) : GroupNotificationsDataSource {
    companion object {
        private const val KEY_BLOCKED_GROUPS_FOR_NOTIFICATIONS = "KEY_BLOCKED_GROUPS_FOR_NOTIFICATIONS"
    }

    /**
     * Falls back to an empty set when the key is absent, so a missing key reads as no group
     * blocked.
     */
    private fun getBlockedGroupsIds(): Set<String> =
            sharedPreferences.getStringSet(KEY_BLOCKED_GROUPS_FOR_NOTIFICATIONS, HashSet<String>())!!

    override fun isNotificationForGroupEnabled(groupId: Long) =
            Single.fromCallable {
                // Ids are compared as decimal strings: 42L is looked up as "42". A group is
                // enabled unless its id is in the set.
                !getBlockedGroupsIds().contains(groupId.toString())
            }.subscribeOn(rxSchedulers.computation)!!

    override fun blockNotifications(groupId: Long) =
            Completable.fromAction {
                // plus returns a new set, so the set returned by getStringSet is never modified in
                // place. Adding an id that is already present leaves the contents unchanged.
                val set = getBlockedGroupsIds().plus(groupId.toString())
                sharedPreferences.edit().putStringSet(KEY_BLOCKED_GROUPS_FOR_NOTIFICATIONS, set)
                        .commit()
            }!!

    override fun unBlockNotifications(groupId: Long) =
            Completable.fromAction {
                val set = getBlockedGroupsIds().minus(groupId.toString())
                sharedPreferences.edit().putStringSet(KEY_BLOCKED_GROUPS_FOR_NOTIFICATIONS, set)
                        .commit()
            }!!

    override fun clear() =
            Completable.fromAction {
                // Putting null removes the key, so the next read falls back to the empty default.
                sharedPreferences.edit().putStringSet(KEY_BLOCKED_GROUPS_FOR_NOTIFICATIONS, null)
                        .commit()
            }!!
}
