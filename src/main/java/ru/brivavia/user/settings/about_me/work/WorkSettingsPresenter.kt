/*
 * Holds the editing state for one work entry: start() copies the entry's period into the mutable
 * beginning and ending dates and asks the view to show that entry.
 */
package ru.brivavia.user.settings.about_me.work

import io.reactivex.Scheduler
import java.util.Date
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.users.Work
import ru.brivavia.utils.rx.UiThread

class WorkSettingsPresenter(private val view: View,
                            private val work: Work?,
                            private val position: Int,
                            @param:UiThread private val uiScheduler: Scheduler)
    : SubscriptionsPresenter() {
    var beginning: Date? = null
    var ending: Date? = null

    override fun start() {
        // With a null work, both dates stay null and the view is never given content.
        if (work != null) {
            beginning = work.period.start
            ending = work.period.end
            view.showContent(work)
        }
    }

    interface View {
        fun showContent(workPlace: Work)
        fun showLoading()
    }
}
