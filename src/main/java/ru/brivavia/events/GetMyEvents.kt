/*
 * Use case returning the year-grouped list from getMyEvents; as with the invited getter, the empty
 * Params is ignored and may be null.
 */
package ru.brivavia.events

import java.util.ArrayList

import ru.brivavia.base.SingleUseCase

class GetMyEvents constructor(private val eventDataSource: EventDataSource):
        SingleUseCase<ArrayList<YearEvents>, GetMyEvents.Params?>(){

    class Params

    override fun execute(params: Params?) = eventDataSource.getMyEvents()

}
