/*
 * Prepares pending text messages for sending: one step rejects messages that have neither text nor
 * file ids, and another uploads attached files. When the upload fails, it first removes paths of
 * missing or empty files from the message and then passes the original error on.
 */
package ru.brivavia.chat.chats.single.future

import android.text.TextUtils
import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.chat.chats.single.future.message.InvalidFutureMessage
import ru.brivavia.chat.chats.single.future.message.TextFutureMessage
import ru.brivavia.files.FileInfo
import ru.brivavia.files.UploadFiles
import timber.log.Timber
import java.io.File

class SendMessageHelper(
    private val uploadFiles: UploadFiles
) {

    fun validateMessage(futureMessage: TextFutureMessage, fileIds: List<String> = emptyList()): Completable =
            Completable.fromAction {
                // Null or empty text still passes if at least one file id is given; empty text
                // with one id completes normally.
                if (TextUtils.isEmpty(futureMessage.text) && fileIds.isEmpty()) throw InvalidFutureMessage()
            }

    fun uploadFiles(message: TextFutureMessage): Single<List<FileInfo>> {
        Timber.i("Uploading messages: ${message.filePaths}")
            return uploadFiles.execute(
                UploadFiles.Params(message.getAttachedFiles(), true))
                .onErrorResumeNext {
                    removeIncorrectPaths(message)
                    Single.error(it)
                }

    }

    // Drops paths of files that are missing or empty
    private fun removeIncorrectPaths(message: TextFutureMessage){
        // Pruning changes the message's own list, which must be an ArrayList for this cast to
        // succeed.
        val filePaths = message.filePaths as ArrayList<String>

        filePaths.removeAll {
            val file = File(it)
            !file.exists() || file.length() == 0L
        }
    }

}
