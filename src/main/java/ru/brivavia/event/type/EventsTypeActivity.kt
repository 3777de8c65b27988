/*
 * Shows the events of one section. onCreate reads the serialized events and the section type from
 * the launching intent, builds the presenter, sets the toolbar title and starts loading. The
 * presenter calls back through showEvents, showLoading, showError and showMain, which switch
 * between the list, load and error views. Tapping a row goes through the presenter to openEvent,
 * and returning from that screen makes the presenter reload.
 */
package ru.brivavia.event.type

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.amplitude.api.Amplitude
import kotlinx.android.synthetic.main.activity_event_type.*
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.event.delegates.EventDelegate
import ru.brivavia.event.list.EventListType
import ru.brivavia.event.single.SingleEventActivity
import ru.brivavia.events.Event
import ru.brivavia.events.YearEvents
import ru.brivavia.internal.di.Injection
import ru.kingdom.R
import timber.log.Timber

/**
 * Activity that opens by tapping on one of the items of events.
 */

class EventsTypeActivity : BaseActivity(), EventsTypePresenter.View, LoadState {
  override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
  override lateinit var  tvErrorMessage: TextView
  private lateinit var typePresenter: EventsTypePresenter
  override fun showError(message: String) {
    tvErrorMessage.text = message
    switchToError()
  }

  override fun showLoading() {
    switchToLoad(true)
  }

  override fun showMain() {
    switchToMain(true)
  }

  /**
   * The event list is the main content that the load-state switches move to and from.
   */
  override val mainView: View
    get() = rvEvents

  /**
   * Retrying from the error view runs the presenter's start() again.
   */
  override fun reloadAction() {
    typePresenter.start()
  }


  /**
   * Created at construction; setupRecyclerView registers its one delegate before the RecyclerView
   * gets it.
   */
  private val eventsAdapter = DelegationAdapter()



  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_event_type)
    // Called before addLoadAndErrorViews and before the presenter starts, so any state switch
    // comes after both.
    initCrossFadeAnimator()
    addLoadAndErrorViews(this)
    setupRecyclerView()
    Amplitude.getInstance()
        .logEvent("Opened TypeEvents")

    // The events arrive as a string; if the extra is missing, the !! below throws.
    val extra = intent.getStringExtra(EXTRA_EVENTS_ARRAY)

    // This cast throws if EXTRA_TYPE is absent or is not an EventListType.
    val type = intent.getSerializableExtra(EXTRA_TYPE) as EventListType

    // Assigned after setupRecyclerView, whose click lambda reads typePresenter only when a row is
    // tapped.
    typePresenter = EventsTypePresenter(
        this, extra!!, type,
        Injection.provideGetInvitedEvents(),
        Injection.provideGetPastEvents())

    setupTitle(type)

    typePresenter.start()

  }

  /**
   * Function that sets up a title in the toolbar depending on type (which section the activity was opened up)
   */

  private fun setupTitle(type: EventListType) {
    // This when is exhaustive over EventListType, so adding a new type needs a title here too.
    val titleRes = when (type) {
      EventListType.NEAR -> R.string.events_near
      EventListType.INVITED -> R.string.events_invites
      EventListType.MY -> R.string.events_yours
      EventListType.CANCELLED -> R.string.events_cancelled
      EventListType.PAST -> R.string.events_past
    }
    setSupportActionBar(toolbar)
    supportActionBar?.setTitle(titleRes)
  }

  override fun switchToEmpty() {
    switchToEmpty(true)
  }

  private fun setupRecyclerView() {
    eventsAdapter.delegatesManager.addDelegate(EventDelegate(this) { it ->
      //Click event
      Timber.i("Clicked on $it")
      typePresenter.clickedOnEvent(it)
    })
    rvEvents.layoutManager = LinearLayoutManager(this)
    rvEvents.adapter = eventsAdapter
  }

  /**
   * Replaces the whole list and redraws every row.
   */
  override fun showEvents(array: List<Event>) {
    eventsAdapter.clear()
    eventsAdapter.addAll(array)
    eventsAdapter.notifyDataSetChanged()
  }

  override fun openEvent(event: Event) {
    startActivityForResult(SingleEventActivity.createIntent(this, event), ACTIVITY_EVENT)
  }

  /**
   * Reloads after every return, whatever the request or result code.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    typePresenter.reload()
  }

  companion object {
    /**
     * The request code that openEvent passes; onActivityResult does not check it.
     */
    const val ACTIVITY_EVENT = 0
    const val EXTRA_EVENTS_ARRAY = "EXTRA_EVENTS_ARRAY"
    const val EXTRA_TYPE = "EXTRA_TYPE"


    fun createIntent(context: Context, events: ArrayList<YearEvents>, type: EventListType): Intent {
      val intent = Intent(context, EventsTypeActivity::class.java)
      // The list is stored as its toString() text, which onCreate reads back with getStringExtra.
      intent.putExtra(EXTRA_EVENTS_ARRAY, events.toString())

      intent.putExtra(EXTRA_TYPE, type)

      return intent
    }
  }
}
