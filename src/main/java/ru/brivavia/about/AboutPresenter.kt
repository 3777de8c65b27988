/*
 * Loads the build date through GetBuildInfo and formats it as day, month name and year in the
 * default locale. It pairs that with the installed package's version name and hands both to the
 * view on the UI scheduler. It also counts logo taps to reveal the debug screen.
 */
package ru.brivavia.about

import io.reactivex.Scheduler

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.brivavia.MainApp
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.utils.LocaleProvider
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class AboutPresenter(private val view: View, private val getBuildInfo: GetBuildInfo, @UiThread private val uiScheduler: Scheduler) : SubscriptionsPresenter() {

    companion object {
        /**
         * SimpleDateFormat is not thread-safe, and these shared instances are used only in the
         * callback observed on the UI scheduler.
         */
        private val buildInfoFormatter = SimpleDateFormat("d MMMM yyyy", LocaleProvider.DEFAULT_LOCALE)
        private val buildInfoFormatterDe = SimpleDateFormat("d. MMMM yyyy", LocaleProvider.DEFAULT_LOCALE)
    }

    /**
     * The counter is never reset, so the fifth tap and every later tap open the debug screen.
     */
    var logoCounter = 0

    override fun start() {
        subscriptions += getBuildInfo.execute(null).observeOn(uiScheduler).subscribe({ buildInfo ->
            val buildDate = if (LocaleProvider.DEFAULT_LOCALE.language == Locale("de").language) {
                buildInfoFormatterDe.format(Date(buildInfo.buildDate))
            } else {
                buildInfoFormatter.format(Date(buildInfo.buildDate))
            }
            val versionName = MainApp.instance.packageManager.getPackageInfo(MainApp.instance.packageName, 0).versionName
            view.onBuildInfoFetched(versionName, buildDate)
        }, { Timber.e(it) })
    }

    fun clickedOnLogo() {
        logoCounter++
        if (logoCounter > 4) {
            view.openDebug()
        }
    }

    interface View {
        fun onBuildInfoFetched(buildVersion: String, buildDate: String)

        fun openDebug()
    }

}
