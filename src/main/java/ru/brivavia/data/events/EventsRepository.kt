/*
 * Fetches event lists from the events REST service on the io scheduler. Before returning them, it
 * walks every year, month and event and fills each event's completedDate string from its date and
 * duration. The four list getters differ only in the service call. attendEvent forwards an
 * attendance body and drops the reply, so it completes or fails with the request.
 */
package ru.brivavia.data.events

import android.text.format.DateFormat

import io.reactivex.Completable
import io.reactivex.Single

import java.util.ArrayList
import java.util.Date

import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.EventsService
import ru.brivavia.events.Event
import ru.brivavia.events.EventAttendanceBody
import ru.brivavia.events.EventDataSource
import ru.brivavia.events.YearEvents

import timber.log.Timber

class EventsRepository(private val rxSchedulers: RxSchedulers) : EventDataSource {
    private val eventsService = RestApi.createService<EventsService>(EventsService::class.java)

    private fun formatDate(date: Date, formatString: String = "dd-MM-yyyy, HH:mm") =
            DateFormat.format(formatString, date).toString()

    private fun computeParametersForEachEvent(item: Event) {
        Timber.i("Event: $item")
        // Events without a duration keep whatever completedDate they already had.
        val duration = item.duration ?: return
        // Despite its name this holds milliseconds: 1 day and 2 hours give 86,400,000 + 7,200,000
        // = 93,600,000.
        val countminutes = duration.days * 24 * 60 * 60 * 1000L +
                duration.hours * 60 * 60 * 1000L +
                duration.minutes * 60 * 1000L +
                duration.seconds * 1000L

        // A null date counts both start and end from the current time.
        val startDate = item.date ?: Date()
        val endDate = Date(startDate.time + countminutes)
        // This first pass compares date-only strings to decide whether the event ends on the day
        // it starts.
        var end = formatDate(endDate, "dd-MM-yyyy")
        var start = formatDate(startDate, "dd-MM-yyyy")
        var isOneDay = start == end
        // On the same day, end keeps only its time, giving "dd-MM-yyyy, HH:mm — HH:mm".
        end = if (isOneDay) formatDate(endDate, "HH:mm") else formatDate(endDate)
        start = formatDate(startDate)
        isOneDay = start == end
        if (!isOneDay) {
            // Example: a 10:00 start lasting 2 hours gives "dd-MM-yyyy, 10:00 — 12:00", while an
            // event spanning days shows full date and time on both sides.
            end = "$start — $end"
        }
        item.completedDate = end
    }

    /**
     * Changes the events in place and returns the same list instance.
     */
    private fun mapYearEvents(yearEvents: ArrayList<YearEvents>): ArrayList<YearEvents> {
        yearEvents.forEach {
            it.months.forEach {
                it.events.forEach {
                    computeParametersForEachEvent(it)
                }
            }
        }
        return yearEvents
    }

    override fun getInvitedEvents(): Single<ArrayList<YearEvents>> {
        // Only the response's data payload is passed on to the completedDate pass.
        return RestApi.prepareRequest(eventsService.getInvitedEvents())
                .subscribeOn(rxSchedulers.io)
                .map { it.data }
                .map {
                    mapYearEvents(it)
                }
    }

    override fun getMyEvents(): Single<ArrayList<YearEvents>> {
        return RestApi.prepareRequest(eventsService.getMyEvents())
                .subscribeOn(rxSchedulers.io)
                .map { it.data }
                .map {
                    mapYearEvents(it)
                }
    }

    override fun getNearEvents(): Single<ArrayList<YearEvents>> {
        return RestApi.prepareRequest(eventsService.getNearEvents())
                .subscribeOn(rxSchedulers.io)
                .map { it.data }
                .map {
                    mapYearEvents(it)
                }
    }

    override fun getPastEvents(): Single<ArrayList<YearEvents>> {
        return RestApi.prepareRequest(eventsService.getPassedEvents())
                .subscribeOn(rxSchedulers.io)
                .map { it.data }
                .map {
                    mapYearEvents(it)
                }
    }

    /**
     * The response value is dropped, and only success or error reaches the Completable.
     */
    override fun attendEvent(attendanceBody: EventAttendanceBody): Completable {
        return Completable.fromSingle(
                RestApi.prepareRequest(eventsService.attendEvent(attendanceBody))
                        .subscribeOn(rxSchedulers.io)
        )
    }
}
