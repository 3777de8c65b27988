/*
 * Maps a User to a UserViewModel, preferring photoX2 and falling back to photo when it is null.
 */
@file:JvmName("ExtKt")

package ru.brivavia.utils

import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.users.User
import timber.log.Timber

fun User.toViewModel() : UserViewModel {
    Timber.i("User to viewModel: $this")
    return UserViewModel(id, fullName, photoX2 ?: photo, photolayerUrl)
}
