/*
 * Supplies the fixed license list to its view: start passes Licenses.ALL synchronously to
 * onLicensesLoaded, with no loading step or scheduling.
 */
package ru.brivavia.about.licenses

import io.reactivex.Scheduler

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.utils.rx.UiThread

class LicensesPresenter(
        private val view: LicensesPresenter.View,
        @param:UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    override fun start() {
        view.onLicensesLoaded(Licenses.ALL)
    }

    interface View {
        fun onLicensesLoaded(licenses: List<License>)
    }
}
