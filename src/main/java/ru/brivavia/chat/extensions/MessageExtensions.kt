/*
 * Extension properties that present a MessageModel's HTML message as styled or plain text, plus a
 * helper that picks a direction by comparing the author with the current user.
 */
package ru.brivavia.chat.extensions

import android.text.Spanned

import ru.brivavia.messenger.message.DirectionEnum
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.utils.StringUtils

/**
 * Inside the getter, message refers to the model's own member, which takes precedence over this
 * extension, so the getter does not recurse.
 */
inline val MessageModel.message: Spanned
    get() = StringUtils.fromHtmlCompat(message)

// Lazily caches the plain-text form of the HTML message on the model
inline val MessageModel.text: String?
    get() {
        if (text == null) text = StringUtils.fromHtmlCompat(message).toString()
        return text
    }

/**
 * Only an exact authorId match gives OUTGOING; any other author gives INCOMING.
 */
fun MessageModel.getCorrectDirection(selfUserId: Long): DirectionEnum {
    return if (authorId == selfUserId) DirectionEnum.OUTGOING else DirectionEnum.INCOMING
}
