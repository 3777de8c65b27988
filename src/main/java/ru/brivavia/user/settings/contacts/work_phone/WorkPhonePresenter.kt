/*
 * Fills the work phone screen from one stored string holding the main number and, after a comma
 * and a space, an optional additional number.
 */
package ru.brivavia.user.settings.contacts.work_phone

import io.reactivex.Scheduler
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.utils.rx.UiThread

class WorkPhonePresenter(private val view: View, var workPhone: String?,
                         @UiThread private val uiScheduler: Scheduler) : SubscriptionsPresenter() {

    override fun start() {
        workPhone?.let {
            // "79991234, 5" sets phone 79991234 and additional 5; a string without ", " sets only
            // the phone.
            val s = it.split(", ")
            view.setPhone(s[0])
            if (s.size > 1) view.setAdditional(s[1])
        }
    }

    interface View {
        fun setAdditional(additional: String?)
        fun setPhone(workPhone: String?)
        fun showContent()
        fun showLoading()
    }
}
