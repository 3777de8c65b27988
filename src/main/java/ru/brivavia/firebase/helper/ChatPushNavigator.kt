/*
 * Opens a chat from a push by reading "chain_id" as a Long and starting the intent that
 * SingleChatActivity.openChatWithId builds.
 */
package ru.brivavia.firebase.helper

import android.content.Context

import ru.brivavia.chat.chats.SingleChatActivity

/**
 * Parsing push notification data object as chat message
 */
class ChatPushNavigator : AbstractPushNavigator() {
    override fun processNotification(context: Context, notificationData: MutableMap<String, String>) {
        // A missing key fails on !!, and a non-numeric value fails in toLong.
        notificationData[ARG_CHAIN_ID]!!.toLong().apply {
            val intent = SingleChatActivity.openChatWithId(context, this, true)
            context.startActivity(intent)
        }
    }

    companion object{
        private const val ARG_CHAIN_ID = "chain_id"
    }
}
