/*
 * Builds an ACTION_EDIT intent with the calendar event MIME type, so a calendar app opens an event
 * editor already filled with start, end, title and location. The start time is copied field by
 * field into a Calendar in the device's default time zone. The end time is that start plus the
 * duration.
 */
package ru.brivavia.publications.publication

import android.content.Intent

import java.util.Calendar

import ru.brivavia.publications.Post

object EventToCalendarIntentCreator {

    fun createIntent(eventData: Post.EventData): Intent {
        val beginTime = Calendar.getInstance()
        // Calendar months are zero-based, so March (3) becomes 2. Seconds and milliseconds keep
        // the current time's values, because this five-argument set does not clear them.
        beginTime.set(eventData.datetime.year, eventData.datetime.monthValue - 1, eventData.datetime.dayOfMonth, eventData.datetime.hour, eventData.datetime.minute)
        return Intent(Intent.ACTION_EDIT)
                .setType("vnd.android.cursor.item/event")
                .putExtra("beginTime", beginTime.timeInMillis)
                .putExtra("endTime", getEndTime(beginTime.timeInMillis, eventData.durationMinutes))
                .putExtra("title", eventData.title)
                .putExtra("eventLocation", eventData.location)
    }

    /**
     * Example: 90 minutes adds 5,400,000 ms. The product is Long arithmetic, valid for any Int
     * minutes.
     */
    private fun getEndTime(startTime: Long, durationMinutes: Int)
            = startTime + (durationMinutes * 60L * 1000)

}
