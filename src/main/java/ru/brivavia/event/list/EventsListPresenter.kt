/*
 * Loads four event collections one after another and stores each in a field. Once the last one
 * arrives on the main thread, it marks itself initialised and pushes counts and a filtered
 * near-events list to the view. The click handlers read those stored fields, so category clicks
 * are ignored until the chain has succeeded once, and event clicks index into the list last shown.
 * A failure anywhere in the chain skips the remaining requests and reaches the view as an error
 * message.
 */
package ru.brivavia.event.list

import io.reactivex.android.schedulers.AndroidSchedulers

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.events.Event
import ru.brivavia.events.GetInvitedEvents
import ru.brivavia.events.GetMyEvents
import ru.brivavia.events.GetNearEvents
import ru.brivavia.events.GetPastEvents
import ru.brivavia.events.YearEvents

import timber.log.Timber

class EventsListPresenter(
    private val view: View,
    private val getMyEvents: GetMyEvents,
    private val getInvitedEvents: GetInvitedEvents,
    private val getNearEvents: GetNearEvents,
    private val getPastEvents: GetPastEvents
) : SubscriptionsPresenter() {
    /**
     * Set only after all four loads succeed and never reset, so after a later failed reload the
     * clicks still use the previously stored data.
     */
    private var isInited = false

    private var myEvents = ArrayList<YearEvents>()
    private var invitedEvents = ArrayList<YearEvents>()
    private var nearEvents = ArrayList<YearEvents>()
    private var reparsedNearEvents: List<Event> = arrayListOf()
    private var pastEvents = ArrayList<YearEvents>()

    /**
     * Sums events over every year and month; for example, one year with months of 2 and 3 events
     * gives 5, and an empty list gives 0.
     */
    fun getEventsCount(array: ArrayList<YearEvents>): Int {
        return array
            .flatMap { it.months }
            .sumBy { it.events.size }
    }

    private fun displayData() {
        view.showCount(getEventsCount(myEvents), EventListType.MY)
        view.showCount(getEventsCount(invitedEvents), EventListType.INVITED)
        view.showCount(getEventsCount(pastEvents), EventListType.PAST)

        showNearEvents()
    }

    fun reload() {
        start()
    }

    /**
     * Flattens years and months into one list, keeping only events whose attend is 1 or 0; the
     * list is stored so that clickedOnEvent positions match what the view shows.
     */
    private fun showNearEvents() {
        val events = nearEvents
            .flatMap { event -> event.months.flatMap { it.events } }
            .filter { it.attend == 1 || it.attend == 0 }

        reparsedNearEvents = events
        view.showNearEvents(reparsedNearEvents)
    }

    fun clickedOnThing(type: EventListType) {
        if (!isInited) return

        when (type) {
            EventListType.PAST -> view.openEventsActivity(pastEvents, type)
            EventListType.MY -> view.openMyEventsActivity(myEvents)
            EventListType.INVITED -> view.openEventsActivity(invitedEvents, type)
            EventListType.NEAR -> view.openEventsActivity(nearEvents, type)
            // CANCELLED has no list in this presenter, so the click does nothing.
            EventListType.CANCELLED -> Unit
        }
    }

    fun clickedOnEvent(position: Int) {
        // The position must lie within the list last shown, otherwise this throws
        // IndexOutOfBoundsException.
        val event = reparsedNearEvents[position]
        view.openEvent(event)
    }

    override fun start() {
        view.showLoading()

        // Each request starts only after the previous one emits, and each field is assigned inside
        // flatMap on whatever thread that emission arrives, before the next request begins.
        val sub = getMyEvents.execute(null)
            .flatMap { myE ->
                myEvents = myE
                getInvitedEvents.execute(null)
            }
            .flatMap { invE ->
                invitedEvents = invE
                getNearEvents.execute(null)
            }
            .flatMap { nearE ->
                nearEvents = nearE
                getPastEvents.execute(null)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { pastE ->
                    view.showMain()
                    pastEvents = pastE
                    isInited = true
                    displayData()
                },
                {
                    view.showError(it.message)
                    Timber.e(it)
                }
            )
        // Added to the inherited subscriptions collection; every call to start or reload adds one
        // more.
        subscriptions += sub
    }


    interface View {
        fun showCount(number: Int, type: EventListType)
        fun openEventsActivity(array: ArrayList<YearEvents>, type: EventListType)
        fun openMyEventsActivity(array: ArrayList<YearEvents>)
        fun openEvent(event: Event)

        fun showNearEvents(array: List<Event>)
        fun showLoading()
        fun showMain()
        fun showError(message: String?)
    }
}
