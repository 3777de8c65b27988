/*
 * Saves a push count through MessengerDataSource as a Completable use case.
 */
package ru.brivavia.messenger

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class SaveMessengerPushes(
    private val messengerDataSource: MessengerDataSource
) : CompletableUseCase<SaveMessengerPushes.Params>() {

    override fun execute(params: Params): Completable {
        return messengerDataSource.saveMessengerPushes(params.savedPushes)
    }

    /**
     * Non-null, so this use case never clears the count the way a null argument would.
     */
    class Params(val savedPushes: SavedPushes)
}
