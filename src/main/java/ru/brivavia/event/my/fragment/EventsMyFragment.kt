/*
 * Shows one list of the user's events for a past-or-future type inside a fragment hosted by
 * EventsMyActivity. onViewCreated reads the event string and type from the arguments, prepares the
 * load/error views and the list, and only then starts the presenter, because start calls back into
 * showEvents or switchToEmpty at once. A tap on a row goes to the presenter, which finds the event
 * by position and hands it back through openEvent to the host activity.
 */
package ru.brivavia.event.my.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.brivavia.base.BaseFragment
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.event.delegates.EventDelegate
import ru.brivavia.event.my.EventPastFutureType
import ru.brivavia.event.my.EventsMyActivity
import ru.brivavia.events.Event
import ru.kingdom.R
import ru.brivavia.app.R as AppR

import timber.log.Timber

class EventsMyFragment : BaseFragment(), LoadState, EventsMyFragmentPresenter.View {
    private lateinit var presenter: EventsMyFragmentPresenter
    private val eventsAdapter = DelegationAdapter()

    /**
     * Only valid while the fragment has a view; the !! throws if this is read before onCreateView
     * or after the view is destroyed.
     */
    override val mainView: View get() = view!!.findViewById(AppR.id.vgRoot)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_events, container, false)
    }

    /**
     * Restarts the presenter, which parses the argument string again and pushes the result back
     * through showEvents or switchToEmpty.
     */
    override fun reloadAction() {
        presenter.start()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both arguments must have been set by createFragment; a missing string fails the !!, and
        // a missing type fails the non-null cast.
        val array = arguments!!.getString(EventsMyActivity.EXTRA_EVENTS_ARRAY)!!
        val type = arguments!!.getSerializable("EXTRA_TYPE") as EventPastFutureType

        initCrossFadeAnimator()
        addLoadAndErrorViews(context!!)
        setupRecyclerView()

        // The presenter is built here, after setupRecyclerView, because the click lambda
        // registered there reads it lazily and must not run before it exists.
        presenter = EventsMyFragmentPresenter(this, array, type)
        presenter.start()
    }

    private fun setupRecyclerView() {
        // The delegate reports the tapped row's position, which the presenter uses as an index
        // into its own parsed list.
        eventsAdapter.delegatesManager.addDelegate(EventDelegate(activity!!, {
            Timber.i("Clicked on $it")
            presenter.clickedOnEvent(it)
        }))
        view!!.findViewById<RecyclerView>(AppR.id.recyclerView).layoutManager = LinearLayoutManager(activity!!)
        view!!.findViewById<RecyclerView>(AppR.id.recyclerView).adapter = eventsAdapter
    }

    /**
     * New events are appended to whatever the adapter already holds, then the whole list is
     * redrawn.
     */
    override fun showEvents(array: List<Event>) {
        eventsAdapter.addAll(array)
        eventsAdapter.notifyDataSetChanged()
    }

    /**
     * The message is not displayed; only the error state is switched on.
     */
    override fun showError(message: String) {
        switchToError(true)
    }

    override fun openEvent(event: Event) {
        (activity as EventsMyActivity).openEvent(event)
    }

    override fun switchToEmpty() {
        switchToEmpty(true)
    }

    companion object {
        /**
         * Builds the fragment with its arguments, using the same keys that onViewCreated reads
         * back, and returns the fragment itself as the result of with.
         */
        fun createFragment(type: EventPastFutureType, array: List<Event>) = with(EventsMyFragment()) {
            val bundle = Bundle()
            bundle.putString(EventsMyActivity.EXTRA_EVENTS_ARRAY, array.toString())
            bundle.putSerializable("EXTRA_TYPE", type)
            arguments = bundle
            this
        }
    }

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView
}
