/*
 * Checks the participant list it was given once per start. It sends a non-empty list to the view
 * to display, and for an empty list it tells the view to show the empty state.
 */
package ru.brivavia.event.participants

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.group.modify.addparticipant.UserViewModel

import timber.log.Timber

class ParticipantsPresenter(
        private val view: View,
        val array: ArrayList<UserViewModel>,
        val type: ParticipantsType
) : SubscriptionsPresenter() {

    /**
     * Exactly one of the two view calls runs, chosen by whether the list has any users.
     */
    override fun start() {
        Timber.i("Array is empty: ${array.isEmpty()}")
        val check = array.isNotEmpty()
        if (check) view.showParticipants(array)
        if (!check) view.switchToEmpty()
    }

    interface View {
        fun showError(message: String)
        fun showParticipants(array: List<UserViewModel>)
        fun switchToEmpty()
    }
}
