/*
 * Reads the last chosen feed id from the source, handing it the caller's default value.
 */
package ru.brivavia.feed

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetLastChosenFeed(
        private val lastChosenFeed: LastChosenFeedSource
) : SingleUseCase<Int, GetLastChosenFeed.Params>() {

    override fun execute(params: Params): Single<Int> = lastChosenFeed.getLastChosenFeed(params.default)

    class Params(val default: Int)
}
