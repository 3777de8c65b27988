/*
 * Drives a complaint screen that reports either a user profile or a publication, with the mode
 * fixed by isProfile at construction. start shows the screen, fills the view with string resource
 * IDs for every reason of the matching enum and sets the button state. The view then reports a
 * picked row through setPostReasonByIndex and the typed text through text, and can call
 * checkButton to refresh the button. send validates again and runs the matching use case, keeping
 * its subscription in the inherited subscriptions and reporting success or the error message on
 * the main thread.
 */
package ru.brivavia.complaint

import io.reactivex.android.schedulers.AndroidSchedulers
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.network.requests.complain.PostComplainReason
import ru.brivavia.network.requests.complain.UserComplainReason
import ru.brivavia.publications.SendPostComplain
import ru.brivavia.users.SendUserComplain
import ru.kingdom.R
import timber.log.Timber

class ComplaintPresenter(
    val view: View,
    val sendPostComplain: SendPostComplain,
    val sendUserComplain: SendUserComplain,
    val id: Long,
    val name: String?,
    private val isProfile: Boolean
) : SubscriptionsPresenter() {
    var userReason: UserComplainReason? = null
    var postReason: PostComplainReason? = null
    var text: String? = null
    /**
     * Stays -1 until setPostReasonByIndex stores a picked row.
     */
    var chosenIndex = -1
    /**
     * The index is a row position in the list built by setForProfile or setForPost, which follow
     * values() order, so index 2 selects CHEATING for a profile but ADULTS for a post; an index
     * outside values() throws. Only the reason for the current mode is set.
     */
    fun setPostReasonByIndex(index: Int) {
        chosenIndex = index
        if (isProfile) {
            userReason = UserComplainReason.values()[index]
        } else if (!isProfile) {
            postReason = PostComplainReason.values()[index]
        }
    }

    override fun start() {
        view.showMain()
        if (isProfile) {
            setForProfile()
        } else if (!isProfile) {
            setForPost()
        }
        checkButton()
    }

    /**
     * Unlike start, this rebuilds the option list without calling showMain or checkButton.
     */
    fun regenerateList() {
        if (isProfile) {
            setForProfile()
        } else if (!isProfile) {
            setForPost()
        }
    }

    private fun setForProfile() {
        // The when has no else, so a new enum constant stops compilation here until it gets a
        // string; row order matches values() order.
        val variants = UserComplainReason.values().map {
            when (it) {
                UserComplainReason.FAKE_PROFILE -> R.string.complaint_user_option_fake
                UserComplainReason.SPAM -> R.string.complaint_user_option_spam
                UserComplainReason.CHEATING -> R.string.complaint_user_option_con
                UserComplainReason.INSULTS -> R.string.complaint_user_option_insults
                UserComplainReason.ADULTS -> R.string.complaint_user_option_adult
            }
        }
        view.setVariants(variants)
        view.setForProfile()
    }

    private fun setForPost() {
        val variants = PostComplainReason.values().map {
            when (it) {
                PostComplainReason.CHEATING -> R.string.complaint_publication_option_currency
                PostComplainReason.VIOLENCE -> R.string.complaint_publication_option_violence
                PostComplainReason.ADULTS -> R.string.complaint_publication_option_adult
                PostComplainReason.RULES -> R.string.complaint_publication_option_rules
                PostComplainReason.SPAM -> R.string.complaint_publication_option_spam
            }
        }
        view.setVariants(variants)
        view.setForPost()
    }

    /**
     * Valid only when the current mode's reason is chosen and the text is longer than five
     * characters, with null text counted as empty: "abcde" fails, "abcdef" passes.
     */
    private fun isEverythingFine(): Boolean {
        return if (isProfile) {
            if (userReason == null || (text ?: "").length <= 5) {
                false
            } else {
                true
            }
        } else {
            if (postReason == null || (text ?: "").length <= 5) {
                false
            } else {
                true
            }
        }
    }

    fun checkButton() {
        if (isEverythingFine()) {
            view.enableButton()
        } else {
            view.disableButton()
        }
    }

    fun send() {
        // Checking here, not trusting the button state, guarantees that the send methods only run
        // with a chosen reason and non-null text, which their !! assertions need.
        if (!isEverythingFine()) {
            view.showError("Please insert valid stuff")
            return
        }
        if (isProfile) {
            sendPersonComplaint()
        } else if (!isProfile) {
            sendPostComplaint()
        }
    }

    private fun sendPostComplaint() {
        // Results are observed on the Android main thread so the view callbacks run there.
        subscriptions += sendPostComplain
            .execute(SendPostComplain.Parameters(id, postReason!!, text!!))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.alertSuccessAndExit()
            }, {
                // The error is logged and its message, which may be null, goes to showError.
                Timber.e(it)
                view.showError(it.message)
            })
    }

    private fun sendPersonComplaint() {
        subscriptions += sendUserComplain
            .execute(SendUserComplain.Parameters(id, userReason!!, text!!))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.alertSuccessAndExit()
            }, {
                Timber.e(it)
                view.showError(it.message)
            })
    }

    /**
     * Everything the presenter needs from the screen; setVariants receives string resource IDs in
     * the order matching reason indexes.
     */
    interface View {

        fun showMain()

        fun setForProfile()

        fun setForPost()

        fun disableButton()

        fun enableButton()

        fun setVariants(strings: List<Int>)

        fun showError(message: String?)

        fun alertSuccessAndExit()
    }
}
