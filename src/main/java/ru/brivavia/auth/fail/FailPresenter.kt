/*
 * Picks the title, button text and button action from the category string. The auth category shows
 * fail texts and closes the screen on tap. The SMS category shows feedback texts and opens
 * feedback. Any other category sets nothing and ignores taps.
 */
package ru.brivavia.auth.fail

import ru.brivavia.auth.fail.FailActivity.Companion.EXTRA_FROM_AUTH
import ru.brivavia.auth.fail.FailActivity.Companion.EXTRA_FROM_SMS
import ru.brivavia.base.SubscriptionsPresenter
import ru.kingdom.R

class FailPresenter(private val view: View, val category: String) : SubscriptionsPresenter() {

    interface View {
        fun setTitle(resource: Int)

        fun setButtonText(resource: Int)

        fun kill()

        fun openFeedback()
    }

    override fun start() {
        if (category == EXTRA_FROM_AUTH) {
            view.setButtonText(R.string.fail_enter)
            view.setTitle(R.string.fail_title)
        } else if (category == EXTRA_FROM_SMS) {
            view.setButtonText(R.string.feedback_title)
            view.setTitle(R.string.feedback_problem_with_auth)
        }
    }

    fun onButtonClick() {
        if (category == EXTRA_FROM_AUTH) {
            view.kill()
        } else if (category == EXTRA_FROM_SMS) {
            view.openFeedback()
        }
    }
}
