/*
 * Drives a single-event screen: start() parses the event from its JSON string, splits its users
 * into sure and not-sure lists by their attend code, and pushes counts, details and button state
 * to the View. Later clicks either hand one of those lists to the View or send an attendance
 * change through the use case, with results delivered on the Android main thread. start() must run
 * before any click handler, because event is lateinit and only start() assigns it.
 */
package ru.brivavia.event.single

import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.event.participants.ParticipantsType
import ru.brivavia.events.ChangeEventAttendanceStatus
import ru.brivavia.events.Event
import ru.brivavia.group.modify.addparticipant.UserViewModel
import timber.log.Timber

class SingleEventPresenter(private val view: View,
                           private val serializedEvent: String,
                           val ChangeEventStatus: ChangeEventAttendanceStatus) :
    SubscriptionsPresenter() {


  lateinit var event: Event
  /**
   * Users whose attend code is 0; cleared and refilled on every start() call.
   */
  var participantsList: ArrayList<UserViewModel> = ArrayList()
  var potentialParticipantsList: ArrayList<UserViewModel> = ArrayList()


  private fun deserializeEvent() {
    event = Gson().fromJson(serializedEvent, Event::class.java)
  }

  override fun start() {
    deserializeEvent()
    participantsList.clear()
    potentialParticipantsList.clear()
    // Attend codes other than 0 and 1 match no branch, so those users land in neither list; for
    // example, users with codes 0, 1 and 2 give counts of 1 and 1.
    event.eventUsers.forEach {
      Timber.i("Checking one of the users: $it")
      when (it.attend) {
        0 -> participantsList.add(UserViewModel(it.userId, it.fullName, it.avatar, null))
        1 -> potentialParticipantsList.add(UserViewModel(it.userId, it.fullName, it.avatar, null))
      }
    }

    view.showPotentialCount(potentialParticipantsList.size)
    view.showSureCount(participantsList.size)
    view.setInfo(event.place, event.completedDate, event.title)
    // The button gets event.attend here, and after a successful change it gets the clicked status
    // code instead.
    view.setupButton(event.attend)
    view.showMain()
  }


  fun openParticipantsActivity(type: ParticipantsType) {
    // Any other ParticipantsType does nothing.
    when (type) {
      ParticipantsType.SURE -> {
        view.openParticipantsActivity(participantsList, ParticipantsType.SURE)
      }
      ParticipantsType.NOT_SURE -> view.openParticipantsActivity(potentialParticipantsList, ParticipantsType.NOT_SURE)
      else -> {
        // Nothing
      }
    }
  }

  fun clickedOnAttendance(status: Int) {

    // Maps the click code to the request string; any code outside 0..2 falls back to
    // NOT_ATTENDING, so 5 sends "NotAttending".
    val s = when (status) {
      SingleEventPresenter.DEFINITELY_GOING -> SingleEventPresenter.ATTENDING
      SingleEventPresenter.NOT_SURE -> SingleEventPresenter.MAYBE
      SingleEventPresenter.NOT_GOING -> SingleEventPresenter.NOT_ATTENDING
      else -> SingleEventPresenter.NOT_ATTENDING
    }

    // The button is updated only on success, and it gets the original int status rather than the
    // string that was sent.
    val disposable = ChangeEventStatus.execute(
        ChangeEventAttendanceStatus.Params(event.id, s))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            {
              view.showMain()
              view.setupButton(status)
            },
            {
              Timber.e(it)
              view.showError(it.message)
            })

    // Stored in the subscriptions inherited from SubscriptionsPresenter instead of being dropped.
    subscriptions.add(disposable)
  }

  interface View {
    fun openParticipantsActivity(list: ArrayList<UserViewModel>, type: ParticipantsType)
    fun showSureCount(count: Int)
    fun showPotentialCount(count: Int)
    fun setInfo(place: String, date: String?, title: String)
    fun setupButton(status: Int)
    fun showError(message: String?)
    fun showMain()

  }

  /**
   * The strings are the values sent to the use case, and the ints are the click codes that
   * clickedOnAttendance maps onto them.
   */
  companion object {
    val ATTENDING = "Attending"
    val MAYBE = "MaybeAttending"
    val NOT_ATTENDING = "NotAttending"
    const val DEFINITELY_GOING = 0
    const val NOT_SURE = 1
    const val NOT_GOING = 2
  }
}
