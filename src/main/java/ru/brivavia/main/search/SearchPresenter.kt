package ru.brivavia.main.search

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.network.response.search.SearchResults
import ru.brivavia.search.SearchUseCase

import timber.log.Timber

class SearchPresenter(val searchUseCase: SearchUseCase, val view: View)
    : SubscriptionsPresenter() {

    interface View {
        fun showLoad()
        fun showError(text: String?)
        fun showResults(it: SearchResults)
    }

    /**
     * Clearing the subscriptions disposes the previous request, so an older, slower response
     * cannot replace newer results. Errors are logged and shown in the view.
     */
    fun autocomplete(text: String) {
        subscriptions.clear()
        view.showLoad()
        subscriptions += searchUseCase.execute(text)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.showResults(it)
                }, {
                    Timber.e(it)
                    view.showError(it.message)
                })
    }

    override fun start() {
    }
}
