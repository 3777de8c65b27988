/*
 * Wraps a whole MessageModel, unlike EditMessageBody, which carries only an id and text.
 */
package ru.brivavia.network.requests.chat

import ru.brivavia.messenger.message.MessageModel

class EditMessageLocalBody(
    val message: MessageModel
)
