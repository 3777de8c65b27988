/*
 * Stores a chosen feed id through the source as a Completable use case, the write counterpart of
 * GetLastChosenFeed.
 */
package ru.brivavia.feed

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class SaveLastChosenFeed(
        private val lastChosenFeed: LastChosenFeedSource
) : CompletableUseCase<SaveLastChosenFeed.Params>() {

    override fun execute(params: Params): Completable = lastChosenFeed.saveLastChosenFeed(params.id)

    class Params(val id: Int)
}
