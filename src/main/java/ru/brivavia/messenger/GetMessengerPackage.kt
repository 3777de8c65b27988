/*
 * Parameterless use case that returns the messenger's package name, taken unchanged from
 * MessengerDataSource.getMessengerPackage.
 */
package ru.brivavia.messenger

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetMessengerPackage(
    private val messengerDataSource: MessengerDataSource
) : SingleUseCase<String, Void?>() {

    override fun execute(params: Void?): Single<String> {
        return messengerDataSource.getMessengerPackage()
    }
}
