package ru.brivavia.firebase.helper

import android.content.Context

import ru.brivavia.group.GroupActivity
import ru.brivavia.main.MainActivity

/**
 * Parsing push notification data object as an invitation to a group, or an addition to it
 */
class GroupMessagePushNavigator : AbstractPushNavigator() {
    override fun processNotification(context: Context, notificationData: MutableMap<String, String>) {
        // A missing or non-numeric "group_id" opens the main screen instead.
        val groupId = notificationData[ARG_GROUP_ID]?.toLongOrNull()
        context.startActivity(
                if (groupId != null) GroupActivity.createIntent(context, groupId)
                else MainActivity.createIntent(context)
        )
    }

    companion object {
        private const val ARG_GROUP_ID = "group_id"
    }
}
