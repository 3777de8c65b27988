/*
 * Opens a publication from a push: the id comes from the "message_id" entry, is parsed as a Long
 * and is passed to PublicationActivity.createIntent. A missing or non-numeric entry throws.
 */
package ru.brivavia.firebase.helper

import android.content.Context

import ru.brivavia.publications.publication.PublicationActivity

/**
 * Parsing push notification data object as publication
 */
class PublicationPushNavigator : AbstractPushNavigator() {
    override fun processNotification(context : Context, notificationData: MutableMap<String, String>) {
        notificationData[ARG_PUBLICATION_ID]!!.toLong().apply {
            context.startActivity(PublicationActivity.createIntent(context, this))
        }
    }

    companion object {
        private const val ARG_PUBLICATION_ID = "message_id"
    }
}
