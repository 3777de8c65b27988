/*
 * Lets the user pick a badge to send from a grid and hands the choice back to the caller as an
 * activity result. onCreate wires the loading and error views, the pull-to-refresh listener and
 * the presenter, then starts the presenter. The presenter is expected to call onStateSet, which
 * builds the grid and adapter, before onRewardsLoaded fills it. Tapping a badge puts its id, title
 * and large icon URL into the result under the EXTRA_ keys and closes the screen.
 */
package ru.brivavia.publications.post.choose_badge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.amplitude.api.Amplitude
import kotlinx.android.synthetic.main.activity_choose_badge.*
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.extensions.DimensionUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.publications.post.choose_badge.delegate.BadgeDelegate
import ru.brivavia.publications.post.choose_badge.delegate.SpacesItemDecoration
import ru.brivavia.rewards.RewardForSend
import ru.brivavia.users.State
import ru.brivavia.utils.toBitmapFromPng
import ru.kingdom.R

class ChooseBadgeActivity : BaseActivity(), LoadState, ChooseBadgePresenter.View {

    companion object {
        /**
         * Result keys the caller reads after RESULT_OK; they are set only in onItemClick.
         */
        const val EXTRA_ID = "EXTRA_ID"
        const val EXTRA_NAME = "EXTRA_NAME"
        const val EXTRA_URL = "EXTRA_URL"

        /**
         * The choice comes back only through setResult, so the caller has to start this intent for
         * a result.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, ChooseBadgeActivity::class.java)
        }
    }

    private lateinit var presenter: ChooseBadgePresenter
    /**
     * Assigned only in onStateSet, so a call to onRewardsLoaded before that would throw on the
     * uninitialized property.
     */
    private lateinit var adapter: DelegationAdapter
    override val mainView: View
        get() = vgContainer
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_badge)

        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        Amplitude.getInstance().logEvent("Opened ChooseBadge")
        initRefreshView()
        presenter = ChooseBadgePresenter(
            this, Injection.uiScheduler,
            Injection.provideGetRewardsForSend(),
            Injection.provideAuthDataSource(this), Injection.provideGetState(this)
        )
        // The content is shown without animation at first; after that the presenter drives the
        // loading state.
        switchToMain(animate = false)
        presenter.start()
    }

    fun initRefreshView() {
        // Pull-to-refresh reloads only the rewards list; showContent and onRewardsLoaded stop the
        // spinner.
        srlBadges.setOnRefreshListener { presenter.getRewards() }
    }

    fun onItemClick(item: RewardForSend) {
        Amplitude.getInstance().logEvent("ChooseBadge: picked badge")
        val intent = Intent()
        intent.putExtra(EXTRA_ID, item.id)
        intent.putExtra(EXTRA_NAME, item.title)
        intent.putExtra(EXTRA_URL, item.largeIcon)
        // If the user leaves without tapping a badge, no result with these extras is set.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onStateSet(state: State) {
        // Two-column grid with 16dp spacing between items.
        rvBadges.layoutManager = GridLayoutManager(this@ChooseBadgeActivity, 2)
        rvBadges.addItemDecoration(SpacesItemDecoration(DimensionUtils.getDp(16.toFloat())))
        adapter = DelegationAdapter()
        adapter.delegatesManager.addDelegate(
            BadgeDelegate(
                this,
                state.wallets?.settings?.currencySettings?.file?.toBitmapFromPng()
            ) { index ->
                onItemClick(adapter.items[index] as RewardForSend)
            })
        rvBadges.adapter = adapter
    }

    override fun showContent() {
        switchToMain(true)
        srlBadges.isRefreshing = false
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun reloadAction() {
        // Restarts the whole presenter flow, not just the rewards request.
        presenter.start()
    }

    override fun onRewardsLoaded(it: List<RewardForSend>) {
        // Clearing first replaces the list instead of appending to it, so a refresh does not
        // duplicate badges.
        adapter.clear()
        adapter.addAll(it)
        srlBadges.isRefreshing = false
    }

    override fun showError(text: String?) {
        tvErrorMessage.text = text
        switchToError()
    }
}
