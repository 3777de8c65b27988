/*
 * Fetches the content for WikiActivity and pushes it back through the View interface. start picks
 * the source by wikiId: 0 means the currency instruction, and any other value means a wiki page
 * with that ID. Each request is observed on uiScheduler and added to subscriptions. Successes go
 * to loadWebPage or loadBody, and failures are logged with Timber and sent to showError.
 */
package ru.brivavia.group.docs.wiki

import io.reactivex.Scheduler

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.currency.GetCurrencyInstruction
import ru.brivavia.files.GetWiki
import ru.brivavia.files.Wiki
import ru.brivavia.network.response.currency.CurrencyInstruction
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class WikiPresenter(
        val view: View,
        private val getWiki: GetWiki,
        private val getInstruction: GetCurrencyInstruction,
        @UiThread private val uiScheduler: Scheduler,
        // wikiId == 0 => Instruction for currency
        private val wikiId: Long
) : SubscriptionsPresenter()  {

    interface View {

        fun loadWebPage(wiki: Wiki)
        fun loadBody(body: String)
        fun showError(message: String?)
        fun showLoading()

    }

    override fun start() {
        if (wikiId == 0.toLong()) {
            loadInstruction()
        } else {
            loadWiki()
        }
    }

    internal fun loadWiki() {
        // Does not call showLoading, so callers such as reloadAction set the loading state
        // themselves.
        subscriptions += getWiki.execute(GetWiki.Params(wikiId))
                .observeOn(uiScheduler)
                .subscribe(
                        { view.loadWebPage(it!!) },
                        { this.processError(it!!) }
                )
    }

    fun loadInstruction() {
        view.showLoading()

        // Instruction errors are logged and passed to showError.
        subscriptions += getInstruction.execute(null)
                .observeOn(uiScheduler)
                .subscribe({ result: CurrencyInstruction -> view.loadBody(result.text) },
                        { err: Throwable -> processError(err) })
    }

    /**
     * Passes only the message, which may be null, on to the view.
     */
    private fun processError(err: Throwable) {
        Timber.e(err)
        view.showError(err.message)
    }


}
