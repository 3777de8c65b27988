/*
 * Parses the event string received from the fragment with Gson into a list of events, then tells
 * the view either to show that list or to show the empty state. The parsed list is kept so that a
 * later click position can be turned back into an event.
 */
package ru.brivavia.event.my.fragment

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.event.my.EventPastFutureType
import ru.brivavia.events.Event
import ru.brivavia.events.YearEvents

import timber.log.Timber

class EventsMyFragmentPresenter(
        private val view: View,
        val serializedArray: String,
        val type: EventPastFutureType
) : SubscriptionsPresenter() {

    var array: List<Event> = arrayListOf()

    private fun deserializeArray() {
        // The anonymous TypeToken subclass keeps the generic List<Event> type, so Gson knows the
        // element type when it builds the list.
        val type = object : TypeToken<List<Event>>() {}.type
        array = Gson().fromJson(serializedArray, type)
    }

    /**
     * Parses the string again on every call, so a reload replaces the stored list.
     */
    override fun start() {
        deserializeArray()

        Timber.i("Length of array is: ${array.size}")

        val check = array.isNotEmpty()
        if (check) view.showEvents(array)
        if (!check) {
            Timber.i("Showing empty")
            view.switchToEmpty()
        }
    }

    interface View {
        fun showEvents(array: List<Event>)
        fun showError(message: String)
        fun openEvent(event: Event)
        fun switchToEmpty()
    }

    /**
     * The position must be inside the list parsed by the last start; any other value throws when
     * the list is indexed.
     */
    fun clickedOnEvent(position: Int) {
        val event = array[position]
        view.openEvent(event)
    }
}
