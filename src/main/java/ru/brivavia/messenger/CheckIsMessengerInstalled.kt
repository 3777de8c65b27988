/*
 * Wraps MessengerDataSource.isMessengerInstalled as a parameterless use case; execute passes the
 * data source's Single straight through.
 */
package ru.brivavia.messenger

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class CheckIsMessengerInstalled(
    private val messengerDataSource: MessengerDataSource
) : SingleUseCase<Boolean, Void?>() {

    override fun execute(params: Void?): Single<Boolean> {
        return messengerDataSource.isMessengerInstalled()
    }
}
