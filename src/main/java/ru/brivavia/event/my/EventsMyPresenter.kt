/*
 * Holds the user's events for the tabbed screen. start parses the string passed in by the activity
 * with Gson into year groups. reload replaces those groups with a fresh fetch. Both paths then go
 * through handle.
 */
package ru.brivavia.event.my

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.events.Event
import ru.brivavia.events.GetMyEvents
import ru.brivavia.events.YearEvents

import timber.log.Timber

class EventsMyPresenter(
    private val view: View,
    val serializedArray: String,
    val getMyEvents: GetMyEvents
) : SubscriptionsPresenter() {
    var array: List<YearEvents> = arrayListOf()
    var futureArray: List<Event> = emptyList()
    var pastArray: List<Event> = emptyList()

    private fun deserializeArray() {
        view.showLoading()

        // The anonymous TypeToken subclass keeps the generic List<YearEvents> type, so Gson builds
        // YearEvents elements rather than untyped maps.
        val token = object : TypeToken<List<YearEvents>>(){}.type
        array = Gson().fromJson<List<YearEvents>>(serializedArray, token)
    }

    fun reload() {
        view.showLoading()
        // The result is handled on the main thread; a failure is logged, and its message is shown
        // through the view.
        subscriptions += getMyEvents.execute(null)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { eventsArray ->
                    array = eventsArray
                    handle()
                },
                {
                    Timber.e(it)
                    view.showError(it.message)
                }
            )
    }

    override fun start() {
        deserializeArray()
        handle()
    }

    private fun handle() {
    }


    interface View {
        fun initTabs(futureArray: List<Event>, pastArray: List<Event>)
        fun showError(message: String?)
        fun showLoading()
        fun showMain()
        fun switchToEmpty()
    }
}
