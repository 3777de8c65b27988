/*
 * Holds the University given at construction and, on start(), passes it to the view's showContent
 * only when it is non-null; otherwise the view is left untouched.
 */
package ru.brivavia.user.resume.education

import io.reactivex.Scheduler

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.users.University
import ru.brivavia.utils.rx.UiThread

class ResumeUniversityPresenter(
    private val view: View,
    private val uni: University?,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    interface View {
        fun showContent(uni: University)

        fun showLoading()
    }

    override fun start() {
        if (uni != null)
            view.showContent(uni)
    }


}
