/*
 * Holds the completion date while it is edited. On start, it copies the date from the given
 * university and asks the view to show that entry. Without a university it does nothing and ending
 * stays null.
 */
package ru.brivavia.user.settings.about_me.education

import io.reactivex.Scheduler

import java.util.Date

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.users.University
import ru.brivavia.utils.rx.UiThread

class UniversitySettingsPresenter(
        private val view: View,
        private val uni: University?,
        private val position: Int,
        @param:UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    var ending: Date? = null

    override fun start() {
        if (uni != null) {
            ending = uni.dateCompletion
            view.showContent(uni)
        }
    }

    interface View {
        fun showContent(uni: University)
        fun showLoading()
    }
}
