package ru.brivavia.chat.chats.single.future

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import ru.brivavia.chat.chats.single.future.message.ForwardFutureMessage
import ru.brivavia.chat.chats.single.future.message.FutureMessage
import ru.brivavia.chat.chats.single.future.message.InvalidFutureMessage
import ru.brivavia.chat.chats.single.future.message.TextFutureMessage
import ru.brivavia.internal.di.Injection
import ru.brivavia.messenger.message.MessageModel
import timber.log.Timber
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Sends the queued messages one by one, in the order queued: text messages upload their files
 * first, forwards go straight to the chain. Each sent message is put on the global bus. A message
 * that fails for any reason but being empty stays first in the queue and is tried again on the
 * next start of the service.
 */
class FutureMessagesService : Service() {

    companion object {
        private val queue = ConcurrentLinkedQueue<FutureMessage>()

        fun getIntent(context: Context): Intent = Intent(context, FutureMessagesService::class.java)

        /**
         * Queues the message and starts the service to send it.
         */
        fun send(context: Context, message: FutureMessage) {
            queue.add(message)
            context.startService(getIntent(context))
        }
    }

    private var sending: Disposable? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sendNext()
        return START_NOT_STICKY
    }

    private fun sendNext() {
        if (sending != null) return
        val message = queue.peek()
        if (message == null) {
            stopSelf()
            return
        }

        send(message)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { sending = it }
                .subscribe({ sent ->
                    queue.remove(message)
                    Injection.provideGlobalBus().send(sent)
                    sending = null
                    sendNext()
                }, { error ->
                    Timber.e(error)
                    sending = null
                    if (error is InvalidFutureMessage) {
                        queue.remove(message)
                        sendNext()
                    } else {
                        stopSelf()
                    }
                })
    }

    private fun send(message: FutureMessage): Single<MessageModel> {
        val dataSource = Injection.provideMessageDataSource()
        return when (message) {
            is ForwardFutureMessage -> SendForwardMessage(dataSource).execute(message)
            is TextFutureMessage -> {
                val helper = SendMessageHelper(Injection.provideUploadFiles(this))
                val upload = if (message.filePaths.isEmpty()) Single.just(emptyList()) else helper.uploadFiles(message).map { files -> files.map { it.id } }
                upload.flatMap { fileIds ->
                    helper.validateMessage(message, fileIds)
                            .andThen(dataSource.sendMessage(message.chatId, message.text ?: "", fileIds, message.payload))
                }
            }
            else -> Single.error(InvalidFutureMessage())
        }
    }

    override fun onDestroy() {
        sending?.dispose()
        sending = null
        super.onDestroy()
    }
}
