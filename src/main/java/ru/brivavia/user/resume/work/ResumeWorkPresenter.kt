/*
 * Holds the Work given at construction and, on start(), passes it to the view's showContent only
 * when it is non-null; otherwise the view is left untouched.
 */
package ru.brivavia.user.resume.work

import io.reactivex.Scheduler

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.users.Work
import ru.brivavia.utils.rx.UiThread

class ResumeWorkPresenter(
        private val view: View,
        private val work: Work?,
        @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    interface View {
        fun showContent(workPlace: Work)
        fun showLoading()
    }

    override fun start() {
        if (work != null)
            view.showContent(work)
    }


}
