package ru.brivavia.firebase.helper

import android.content.Context

import ru.brivavia.main.MainActivity
import ru.brivavia.user.profile.UserProfileActivity

/**
 * Parsing push notification data object as a new follower: opens the follower's profile
 */
class NewFollowerPushNavigator : AbstractPushNavigator() {
    override fun processNotification(context: Context, notificationData: MutableMap<String, String>) {
        // A missing or non-numeric "user_id" opens the main screen instead.
        val userId = notificationData[ARG_USER_ID]?.toLongOrNull()
        context.startActivity(
                if (userId != null) UserProfileActivity.createIntent(context, userId)
                else MainActivity.createIntent(context)
        )
    }

    companion object {
        private const val ARG_USER_ID = "user_id"
    }
}
