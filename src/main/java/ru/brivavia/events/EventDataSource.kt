/*
 * Contract for event data: four queries each emit one list of events grouped by year, and
 * attendEvent returns a Completable for an attendance change.
 */
package ru.brivavia.events

import io.reactivex.Completable
import io.reactivex.Single

import java.util.ArrayList

interface EventDataSource {

    fun getInvitedEvents(): Single<ArrayList<YearEvents>>
    fun getPastEvents(): Single<ArrayList<YearEvents>>
    fun getMyEvents(): Single<ArrayList<YearEvents>>
    fun getNearEvents(): Single<ArrayList<YearEvents>>
    fun attendEvent(attendanceBody: EventAttendanceBody): Completable
}
