/*
 * Shows the wallet balance screen: a RecyclerView whose adapter gets the state card at index 0 and
 * then pages of transactions. MainBalancePresenter does the loading and answers through the View
 * methods setAdapter, addState, addTransactions, showError and openApp. In onCreate the layout,
 * the load and error views and the list are set up before the presenter is built and started,
 * because those View methods use rvBalance, the adapter and tvErrorMessage. Both swipe-to-refresh
 * and the error-screen reload clear the adapter before asking for data again. Scrolling asks the
 * presenter for further pages until isNoMoreData is set.
 */
package ru.brivavia.currency

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_main_balance.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.decorator.LineDividerDecorator
import ru.brivavia.base.extensions.DimensionUtils
import ru.brivavia.base.pagination.InfiniteScrollListener
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.common.SubtitleDelegate
import ru.brivavia.currency.delegates.HistoryItemDelegate
import ru.brivavia.currency.delegates.UpperBalanceCardDelegate
import ru.brivavia.group.docs.wiki.WikiActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.network.response.app.App
import ru.brivavia.network.response.currency.Transaction
import ru.brivavia.network.response.currency.WalletStateObject
import ru.brivavia.references.WebViewActivity
import ru.brivavia.user.profile.UserProfileActivity
import ru.brivavia.utils.ThemeManager
import ru.kingdom.R

import timber.log.Timber

class MainBalanceActivity : BaseActivity(), MainBalancePresenter.View, LoadState,
                            UpperBalanceCardDelegate.Callback,
                            HistoryItemDelegate.Callback
{

    // Assigned in setRV and added to rvBalance there; it stays null until onCreate has run.
    var itemDividerDecorator: LineDividerDecorator? = null

    private lateinit var presenter: MainBalancePresenter

    private lateinit var paginationListener: InfiniteScrollListener

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    private val adapter = DelegationAdapter()

    // A lateinit override, so reading it before it is assigned, for example in showError, throws
    // UninitializedPropertyAccessException.
    override lateinit var tvErrorMessage: TextView

    override fun showMain() {
        switchToMain(true)
    }

    override fun showLoad() {
        switchToLoad(true)
    }

    override val mainView: View get() = rvBalance

    // Reload from the error view: unlike reloadData it calls start rather than reload, and it
    // leaves the pagination listener's state as it was.
    override fun reloadAction() {
        adapter.clear()
        presenter.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_main_balance)

        initCrossFadeAnimator()

        addLoadAndErrorViews(this)

        setRV()

        Amplitude.getInstance().logEvent("Opened MainBalanceActivity")


        presenter = MainBalancePresenter(

            view = this,
            getWalletState = Injection.provideGetWalletState(),
            getState = Injection.provideGetState(this),
            getPersonalTransactions = Injection.provideGetPersonalTransactions(),
            authDataSource = Injection.provideAuthDataSource(this),
            getAppByAliasLink = Injection.provideGetAppLink()

        )

        presenter.start()
    }

    // Stops the swipe spinner so that a failed pull-to-refresh does not keep spinning over the
    // error view.
    override fun showError(text: String) {
        srlPublications.isRefreshing = false
        tvErrorMessage.text = text
        switchToError(true)
    }

    override fun onHistoryItemClick(position: Int) {
        // The clicked position must hold a Transaction, or the cast throws.
        val transaction: Transaction = this.adapter.items[position] as Transaction

        // A senderId of 0 is treated as having no sender, so a tap on such a row opens nothing.
        if (transaction.senderId != 0L)
            startActivity(
                UserProfileActivity.createIntent(

                    this, transaction.senderId

                )
            )
    }

    private fun setRV() {
        rvBalance.layoutManager = LinearLayoutManager(this)
        rvBalance.adapter = adapter
        itemDividerDecorator = createItemDivider()
        // The !! cannot fail, because the field was assigned on the line above.
        rvBalance.addItemDecoration(itemDividerDecorator!!)
        Timber.i("Haha hello everyone")
        // The lambda reads paginationListener inside its own initializer; this works only because
        // the lambda runs later on scroll, after the property has been assigned.
        paginationListener = InfiniteScrollListener(rvBalance, adapter) {
            // A load starts only above 20. The page is it / 20 with integer division, so 45
            // requests page 2 and 20 or less requests nothing; nor does anything past the last page.
            if(it > 20 && !presenter.isNoMoreData){
                // The indicator is shown before the request, so the user sees progress while the
                // next page loads.
                paginationListener.showProgressIndicator()
                presenter.loadMore(it / 20, false)
            }
        }
        rvBalance.addOnScrollListener(paginationListener)

        // Swipe to reload

        srlPublications.setColorSchemeResources(ThemeManager.getAccentColor())
        srlPublications.setOnRefreshListener { reloadData() }
    }

    // Divider in the dark_divider color, with a Rect of 16dp on the left and right and 0 on the
    // top and bottom.
    private fun createItemDivider(): LineDividerDecorator = LineDividerDecorator(
            ContextCompat.getColor(this, R.color.dark_divider),
            1f,
            Rect(DimensionUtils.getDp(16f), 0, DimensionUtils.getDp(16f), 0)
    )

    // All three delegates share the same bitmap, and the card and history delegates report clicks
    // back to this activity through their Callback interfaces.
    override fun setAdapter(bitmap: Bitmap) {

        adapter.delegatesManager

                .addDelegate(UpperBalanceCardDelegate(this, bitmap, this))
                .addDelegate(HistoryItemDelegate(this, bitmap, this))
                .addDelegate(SubtitleDelegate(this))

    }

    override fun addState(state: WalletStateObject) {
        switchToMain(true)
        // Inserting at index 0 keeps the state card above any transactions already in the adapter.
        adapter.add(state, 0)
    }

    override fun addTransactions(items: List<Transaction>) {
        srlPublications.isRefreshing = false
        switchToMain(true)
        adapter.addAll(items)
    }



    // Pull-to-refresh: the adapter and the scroll listener are both reset, so paging starts again
    // from the top before presenter.reload fetches fresh data.
    private fun reloadData() {
        Timber.i("Reloading data")
        adapter.clear()
        paginationListener.resetState()
        switchToLoad(false)
        presenter.reload()
    }

    override fun onInstructionClick() {
        val intent = WikiActivity.createIntentForCurrencyInstruction(this@MainBalanceActivity)
        startActivity(intent)
    }

    // Opens the app's url in WebViewActivity with the app's code and the presenter's selfUserId;
    // no grant type or client secret is passed.
    override fun openApp(app: App) {
        startActivity(
            WebViewActivity.createIntent(

                this,
                title = "Магазин",
                url = app.url,
                grantType = null,
                clientSecret = null,
                code = app.code,
                currentUserId = presenter.selfUserId

            )
        )
    }

    // Does not navigate itself; it asks the presenter, which was given getAppByAliasLink in
    // onCreate, for the shop link.
    override fun onShopClick() {
        presenter.getAppLink()
    }

    companion object {

        /**
         * The Intent has no extras, because the screen needs no arguments to start.
         */
        fun createIntent(context: Context): Intent = Intent(context, MainBalanceActivity::class.java)

    }


}
