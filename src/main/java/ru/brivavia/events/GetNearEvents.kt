/*
 * Exposes the event data source's near-events query as a single-value use case.
 */
package ru.brivavia.events

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetNearEvents(
        private val eventDataSource: EventDataSource
) : SingleUseCase<ArrayList<YearEvents>, GetNearEvents.Params?>() {

    /**
     * Params is never read, so callers may pass null.
     */
    override fun execute(params: Params?): Single<ArrayList<YearEvents>> = eventDataSource.getNearEvents()

    class Params
}
