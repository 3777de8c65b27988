/*
 * Parameterless use case that reads the saved messenger push count as SavedPushes through
 * MessengerDataSource.getMessengerPushes.
 */
package ru.brivavia.messenger

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetSavedMessengerPushes(
    private val messengerDataSource: MessengerDataSource
) : SingleUseCase<SavedPushes, Void?>() {

    override fun execute(params: Void?): Single<SavedPushes> {
        return messengerDataSource.getMessengerPushes()
    }
}
