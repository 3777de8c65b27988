package ru.brivavia.messenger

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

/**
 * Ids of the chains that hold unread messages; their number is the messenger tab's badge.
 */
class GetUnreadMessages(
    private val messageDataSource: MessageDataSource
) : SingleUseCase<List<Long>, Void?>() {

    override fun execute(params: Void?): Single<List<Long>> {
        return messageDataSource.getUnreadChats()
    }
}
