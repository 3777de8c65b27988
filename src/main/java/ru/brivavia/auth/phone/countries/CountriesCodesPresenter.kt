/*
 * Loads the full country code list when started and a filtered list for each new search query.
 * Every result is observed on the ui scheduler and passed to View.showCountyCodes, and errors are
 * only logged. Each subscription is added to the base presenter's subscriptions.
 */
package ru.brivavia.auth.phone.countries

import io.reactivex.Scheduler
import ru.brivavia.auth.CountryCode
import ru.brivavia.auth.FilterCountryCodes
import ru.brivavia.auth.GetCountryCodes
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

class CountriesCodesPresenter(val view: View,
                              private val getCountryCodes: GetCountryCodes,
                              private val filterCountryCodes: FilterCountryCodes,
                              @UiThread private val uiScheduler: Scheduler) : SubscriptionsPresenter() {

    /**
     * Null until the first search, so the first query always runs, even an empty one.
     */
    private var lastSearchQuery: String? = null

    override fun start() {
        loadCountryCodes()
    }

    /**
     * Загрузить все коды
     */
    private fun loadCountryCodes() {
        subscriptions += getCountryCodes.execute(null)
            .observeOn(uiScheduler)
            .subscribe({ view.showCountyCodes(it) }, { Timber.e(it) })
    }

    /**
     * Найти коды
     */
    fun findCountries(query: String) {
        // For example, "ru " after "ru" is skipped because both trim to "ru".
        if (query.trim() == lastSearchQuery) return
        lastSearchQuery = query.trim()
        // The query is passed as typed, and only the stored copy is trimmed.
        subscriptions += filterCountryCodes.execute(FilterCountryCodes.Params(query))
            .observeOn(uiScheduler)
            .subscribe({ view.showCountyCodes(it) }, { Timber.e(it) })
    }

    interface View {
        /**
         * Отобразить коды
         */
        fun showCountyCodes(countries: List<CountryCode>)
    }

}
