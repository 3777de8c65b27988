/*
 * Shows the user's own events in tabs and switches between loading, main, error and empty states
 * through LoadState. createIntent stores the given list as a string extra. onCreate reads that
 * extra back, requires it to be present, and passes it with the fetch use case to an
 * EventsMyPresenter before starting it. Returning from a single event screen reloads the
 * presenter.
 */
package ru.brivavia.event.my

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_my_events.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.event.single.SingleEventActivity
import ru.brivavia.events.Event
import ru.brivavia.events.YearEvents
import ru.brivavia.internal.di.Injection
import ru.kingdom.R

class EventsMyActivity : BaseActivity(), EventsMyPresenter.View, LoadState {
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    /**
     * The pager is the content shown in the main state.
     */
    override val mainView: View
        get() = vpEvents

    override fun reloadAction() = myPresenter.start()

    private lateinit var myPresenter: EventsMyPresenter

    companion object {
        const val ACTIVITY_EVENT = 0

        const val EXTRA_EVENTS_ARRAY = "EXTRA_EVENTS_ARRAY"
        const val EXTRA_TYPE = "EXTRA_TYPE"

        fun createIntent(context: Context, events: ArrayList<YearEvents>): Intent {
            val intent = Intent(context, EventsMyActivity::class.java)
            // The extra holds the list's toString() text, which EventsMyPresenter later parses
            // with Gson.
            intent.putExtra(EXTRA_EVENTS_ARRAY, events.toString())
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_events)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)

        Amplitude.getInstance().logEvent("Opened MyEvents")

        // The !! throws if the activity was started without this extra.
        val eventsArray = intent.getStringExtra(EXTRA_EVENTS_ARRAY)!!

        myPresenter = EventsMyPresenter(this, eventsArray, Injection.provideGetMyEvents())
        myPresenter.start()
    }

    private lateinit var adapter: EventsAdapter

    fun openEvent(event: Event) = startActivityForResult(SingleEventActivity.createIntent(this, event), ACTIVITY_EVENT)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Runs for any request or result code, including a cancelled return.
        myPresenter.reload()
    }

    override fun showLoading() = switchToLoad(true)

    override fun showMain() = switchToMain(true)

    override fun switchToEmpty() = switchToEmpty(true)

    override fun initTabs(futureArray: List<Event>, pastArray: List<Event>) {
        // Each call builds a new adapter that replaces the pager's previous one, and the tab
        // layout is re-linked to it.
        adapter = EventsAdapter(this, supportFragmentManager, futureArray, pastArray)

        vpEvents.adapter = adapter
        tlEvents.setupWithViewPager(vpEvents)
    }

}
