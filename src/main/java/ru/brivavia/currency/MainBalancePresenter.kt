/*
 * Drives the balance screen: it fetches the user state and decodes the currency icon from it, then
 * the wallet state, then pages of personal transactions, passing each result to View. The calls
 * run in a fixed order: loadWalletState sets currencyBitmap before the adapter is created, and
 * only then requests the first transaction page. Paging state in currentOffset and isNoMoreData is
 * shared by loadMore and reload. Each subscription is added to subscriptions from
 * SubscriptionsPresenter, and each failure is logged and shown as text through View.showError.
 */
package ru.brivavia.currency

import android.graphics.Bitmap

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import ru.brivavia.app.GetAppByAliasUseCase
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.network.response.app.App
import ru.brivavia.network.response.currency.Transaction
import ru.brivavia.network.response.currency.WalletStateObject
import ru.brivavia.users.GetState
import ru.brivavia.users.State
import ru.brivavia.utils.toBitmapFromPng

import timber.log.Timber

class MainBalancePresenter(private val view: View,
                           val getWalletState: GetWalletState,
                           val getState: GetState,
                           val getPersonalTransactions: GetPersonalTransactions,
                           val authDataSource: AuthDataSource,
                           private val getAppByAliasLink: GetAppByAliasUseCase)
    : SubscriptionsPresenter() {

    var state:State? = null
    var currencyBitmap: Bitmap? = null
    /**
     * Counts loaded pages rather than items: each successful page adds one, so after two pages of
     * 20 the next call passes 2, not 40.
     */
    var currentOffset = 0
    /**
     * Becomes true once a response reports zero remaining pages; after that, loadMore only
     * switches the view to its main state.
     */
    var isNoMoreData = false
    /**
     * Limits setAdapter to one call, even across reload, which does not reset this flag.
     */
    var isAdapterSet = false

    var selfUserId = authDataSource.myUserId()

    override fun start() {
        loadWalletState()
    }

    private fun loadWalletState() {

        view.showLoad()

        // The user state is stored and the icon decoded before the wallet request starts, so
        // currencyBitmap is already set when the subscriber reads it.
        subscriptions += getState.execute(null)
                .subscribeOn(Schedulers.io())
                .map {
                    state = it
                    // A null wallets throws here, which ends the chain in the error callback
                    // below.
                    currencyBitmap = it.wallets!!.settings.currencySettings.file.toBitmapFromPng()
                }
                .flatMap { getWalletState.execute(null) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    if (isAdapterSet.not()) {
                        view.setAdapter(currencyBitmap!!)
                        isAdapterSet = true
                    }
                    view.addState(it)
                    // Transactions load only after the wallet state has been added; after reload
                    // this requests page 0 again.
                    loadMore(currentOffset, false)

                },{
                    Timber.e(it)
                    view.showError(it.message ?: "")
                })


    }

    /**
     * The offset is passed to GetPersonalTransactions as given, so callers normally pass
     * currentOffset.
     */
    fun loadMore(offset: Int, isErase: Boolean){

        if (isNoMoreData) {
            view.showMain()
            return
        }

        view.showLoad()
        subscriptions += getPersonalTransactions.execute(GetPersonalTransactions.Params(offset, ITEMS_PER_PAGE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.addTransactions(it.items)
                    currentOffset++
                    isNoMoreData = it.remainPages == 0

                },{
                    Timber.e(it)
                    view.showError(it.message ?: "")
                })

    }

    fun getAppLink(){
        subscriptions += getAppByAliasLink.execute(GetAppByAliasUseCase.Params(STORE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A null result opens nothing.
                    it?.let{ view.openApp(it) }
                },{
                    Timber.e(it)
                    view.showError(it.message ?: "")
                })


    }

    fun reload() {
        // Both paging fields are cleared before reloading, or loadMore would resume at the old
        // page or stop at once.
        currentOffset = 0
        isNoMoreData = false
        loadWalletState()
    }


    companion object {
        const val ITEMS_PER_PAGE = 20

        const val STORE = "online_store"
    }

    interface View {
        fun showError(text: String)
        fun showMain()
        fun showLoad()
        fun addState(state: WalletStateObject)
        fun setAdapter(bitmap:Bitmap)
        fun addTransactions(items:List<Transaction>)
        fun openApp(app: App)
    }
}
