/*
 * Use case for changing attendance of one event: execute wraps the event id and status string into
 * an EventAttendanceBody and returns the data source's Completable for it.
 */
package ru.brivavia.events

import ru.brivavia.base.CompletableUseCase

class ChangeEventAttendanceStatus constructor(private val eventDataSource: EventDataSource):
        CompletableUseCase<ChangeEventAttendanceStatus.Params>() {

    class Params(val eventId: Long,
                 val status: String)

    override fun execute(params: Params) = eventDataSource.attendEvent(EventAttendanceBody(params.eventId, params.status))

}
