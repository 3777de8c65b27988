/*
 * Drives a screen that lists events of one EventListType. start() parses serializedArray, a JSON
 * list of year groups, into array. handle() then flattens years, months and events into
 * formattedArray on an io thread and, back on the main thread, shows the list or the empty state.
 * reload() replaces array from the invited or past use case, runs handle() again and reports
 * failures through view.showError. Each Rx disposable is added to the inherited subscriptions.
 */
package ru.brivavia.event.type

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.event.list.EventListType
import ru.brivavia.events.Event
import ru.brivavia.events.GetInvitedEvents
import ru.brivavia.events.GetPastEvents
import ru.brivavia.events.YearEvents

import timber.log.Timber

class EventsTypePresenter(private val view: View,
                          val serializedArray: String,
                          val type: EventListType,
                          private val getInvitedEvents: GetInvitedEvents,
                          private val getPastEvents: GetPastEvents):
        SubscriptionsPresenter() {

    /**
     * Year-grouped events, filled from serializedArray in start() and replaced by each successful
     * reload.
     */
    var array: List<YearEvents> = ArrayList()
    /**
     * Flat list of all events in year, month, event order; the position given to clickedOnEvent
     * indexes this list.
     */
    var formattedArray: List<Event> = ArrayList()

    interface View {

        fun switchToEmpty()
        fun showMain()
        fun showLoading()
        fun showError(message: String)
        fun showEvents(array: List<Event>)
        fun openEvent(event: Event)
    }

    fun reload(){
        // Only INVITED and PAST fetch anything; any other type leaves the current list and view as
        // they are.
        when(type){
            EventListType.INVITED -> updateInvitedEvents()
            EventListType.PAST -> updatePastEvents()
            else -> Unit
        }
    }

    private fun updatePastEvents(){
        view.showLoading()

        val subscriptions = subscriptions
        val disposable = getPastEvents
                .execute(null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    array = result
                    handle()
                }) { throwable ->
                    Timber.e(throwable)
                    // A throwable with no message shows an empty string.
                    view.showError(throwable.message.orEmpty())
                }
        subscriptions.plusAssign(disposable)
    }


    private fun updateInvitedEvents(){
        view.showLoading()

        val subscriptions = subscriptions
        val disposable = getInvitedEvents
                .execute(null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    array = result
                    handle()
                }) { throwable ->
                    Timber.e(throwable)
                    view.showError(throwable.message.orEmpty())
                }
        subscriptions.plusAssign(disposable)
    }

    private fun deserializeArray() {
        val listType = object : TypeToken<List<YearEvents>>() {}.type
        // The TypeToken keeps the List<YearEvents> element type for Gson; malformed JSON makes
        // fromJson throw here, inside start().
        array = Gson().fromJson(serializedArray, listType)
    }

    private fun handle() {

        val subscriptions = subscriptions
        val disposable = Completable
                .fromCallable {
                    // Example: a year with months of 3 and 1 events plus a year with one month of
                    // 2 events gives 6 events, kept in that order.
                    formattedArray =
                            array.map { it.months.map{ it.events }.flatten() }
                                 .flatten()

                    formattedArray
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe { when (formattedArray.isNotEmpty()) {
                                true -> {
                                    view.showEvents(formattedArray)
                                    view.showMain()
                                }
                                false -> {
                                    view.switchToEmpty()
                                } }
                }
        subscriptions.plusAssign(disposable)
        
    }

    /*Lifecycle*/

    override fun start() {
        // Must come before handle(), which reads array.
        deserializeArray()
        handle()
    }

    /*Interface actions*/

    fun clickedOnEvent(position: Int){
        // Throws IndexOutOfBoundsException if position is outside formattedArray, e.g. 5 on a list
        // of 5.
        val event = formattedArray[position]
        view.openEvent(event)
    }


}
