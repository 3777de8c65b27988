/*
 * Use case returning the data source's year-grouped invited events; the empty Params carries
 * nothing and execute ignores it, so null is accepted.
 */
package ru.brivavia.events

import java.util.ArrayList

import ru.brivavia.base.SingleUseCase

class GetInvitedEvents constructor(private val eventDataSource: EventDataSource):
        SingleUseCase<ArrayList<YearEvents>, GetInvitedEvents.Params?>() {

    class Params

    override fun execute(params: Params?) = eventDataSource.getInvitedEvents()

}
