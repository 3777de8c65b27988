/*
 * Shows the events dashboard: per-type counters, a list of near events, and entry points to
 * per-type lists, a single event and event creation. It is the view for EventsListPresenter.
 * onCreate sets up the load and error views, click listeners and the adapter, then builds the
 * presenter and calls start. The presenter drives the screen through the show and open methods.
 * Every return from a started activity calls presenter.reload, so counts and lists refresh after
 * viewing or creating events.
 */
package ru.brivavia.event.list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.amplitude.api.Amplitude
import kotlinx.android.synthetic.main.activity_event_list.*
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.extensions.onClick
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.event.delegates.EventDelegate
import ru.brivavia.event.single.SingleEventActivity
import ru.brivavia.event.type.EventsTypeActivity
import ru.brivavia.events.Event
import ru.brivavia.events.YearEvents
import ru.brivavia.internal.di.Injection
import ru.brivavia.publications.post.EditPostActivity
import ru.kingdom.R

class EventsListActivity : BaseActivity(), EventsListPresenter.View, LoadState {
    /**
     * Retry from the error state runs the full start sequence again.
     */
    override fun reloadAction() {
        presenter.start()
    }

    /**
     * Both are required by LoadState and must be assigned before showError or any switch call
     * runs; reading them earlier throws.
     */
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    private val eventsAdapter = DelegationAdapter()
    /**
     * A null message still switches to the error view, with empty error text.
     */
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    /**
     * vgRoot is handed to the load-state switching as the main content.
     */
    override val mainView: View
        get() = vgRoot

    override fun showMain() {
        switchToMain(true)
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    /**
     * The request code is never checked in onActivityResult, so it only marks the call as
     * expecting a result.
     */
    override fun openEvent(event: Event) {
        startActivityForResult(SingleEventActivity.createIntent(this, event), ACTIVITY_TYPE)
    }

    override fun openMyEventsActivity(array: ArrayList<YearEvents>) {
        startActivityForResult(EventsTypeActivity.createIntent(this, array, EventListType.MY),
                ACTIVITY_TYPE)
    }


    /**
     * The header and list are refilled only when there are events. An empty result hides the
     * header and empties the list.
     */
    override fun showNearEvents(array: List<Event>) {

        if (!array.isEmpty()) {
            tvNearEvents.visibility = View.VISIBLE
            eventsAdapter.clear()
            eventsAdapter.addAll(array)
            eventsAdapter.notifyDataSetChanged()
        } else {
            tvNearEvents.visibility = View.GONE
            eventsAdapter.clear()
            eventsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * NEAR has no counter view and is ignored. For example, showCount(3, PAST) sets
     * textViewPassedCount to "3".
     */
    override fun showCount(number: Int, type: EventListType) {
        when (type) {
            EventListType.INVITED -> textViewInvitesCount.text = number.toString()
            EventListType.MY -> textViewYoursCount.text = number.toString()
            EventListType.PAST -> textViewPassedCount.text = number.toString()
            EventListType.CANCELLED -> textViewCancelledCount.text = number.toString()
            EventListType.NEAR -> Unit
        }
    }


    /**
     * Assigned in onCreate after the listeners and adapter are set up. This works because their
     * lambdas read it only when a click happens.
     */
    private lateinit var presenter: EventsListPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_list)

        initCrossFadeAnimator()
        addLoadAndErrorViews(this)

        setupListeners()

        setupRecyclerView()
        Amplitude.getInstance().logEvent("Opened EventsList")

        presenter = EventsListPresenter(
                this,
                Injection.provideGetMyEvents(),
                Injection.provideGetInvitedEvents(),
                Injection.provideGetNearEvents(),
                Injection.provideGetPastEvents())

        presenter.start()


    }


    private fun setupRecyclerView() {
        // The delegate passes a row position, which indexes the adapter items in the same order as
        // the list last given to showNearEvents.
        eventsAdapter.delegatesManager.addDelegate(EventDelegate(this) {
            presenter.clickedOnEvent(it)
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = eventsAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_events, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    private fun openCreateEvent() {
        startActivityForResult(EditPostActivity.createEvent(this), CREATE_EVENT)

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only action_ready is handled here; any other item goes to the base class.
        if (item.itemId == R.id.action_ready) {
            openCreateEvent()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each of the four counter rows opens its own list type; NEAR has no row.
     */
    private fun setupListeners() {
        relativeLayoutInvites.onClick {
            presenter.clickedOnThing(EventListType.INVITED)

        }

        relativeLayoutYours.onClick {
            presenter.clickedOnThing(EventListType.MY)


        }

        relativeLayoutPassed.onClick {
            presenter.clickedOnThing(EventListType.PAST)

        }

        relativeLayoutCancelled.onClick {
            presenter.clickedOnThing(EventListType.CANCELLED)

        }
    }

    override fun openEventsActivity(array: ArrayList<YearEvents>,
                                    type: EventListType) {
        startActivityForResult(EventsTypeActivity.createIntent(this,
                array, type), ACTIVITY_TYPE)
    }


    /**
     * Reloads on every return, whatever the request code or result, including a cancelled one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.reload()
    }

    companion object {

        const val ACTIVITY_EVENT: Int = 0
        const val ACTIVITY_TYPE: Int = 1
        const val CREATE_EVENT: Int = 2

        /**
         * Builds an explicit intent with no extras, since the screen loads all its data through
         * the presenter.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, EventsListActivity::class.java)
        }
    }


}
