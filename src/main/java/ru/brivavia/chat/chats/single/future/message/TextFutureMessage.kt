package ru.brivavia.chat.chats.single.future.message

import ru.brivavia.chat.chats.single.future.toMessageFiles
import ru.brivavia.messenger.message.MessageFiles

/**
 * Text with local files to upload first. filePaths is an ArrayList, so paths of files that cannot
 * be uploaded can be dropped from it.
 */
class TextFutureMessage(
    chatId: Long,
    val text: String?,
    filePaths: List<String>
) : FutureMessage(chatId) {

    val filePaths: List<String> = ArrayList(filePaths)

    fun getAttachedFiles(): MessageFiles = filePaths.toMessageFiles()
}
