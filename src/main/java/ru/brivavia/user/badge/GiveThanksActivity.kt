/*
 * Lets the user pick one reward from a three-column grid, write a text and send it through the
 * presenter for the user id passed in the intent. onCreate builds the adapter and the rewards
 * delegate, creates the presenter, switches to the loading state and starts the presenter. The
 * presenter then calls back with the rewards, the load, content and error states, or onPosted. The
 * chosen reward lives only in the delegate's selectedBadgeId, which the send menu item reads.
 * Topics come back from the picker activity and go to the presenter as hashtags.
 */
package ru.brivavia.user.badge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.amplitude.api.Amplitude
import kotlinx.android.synthetic.main.activity_give_thanks.*
import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.publications.publication.tag.PickTopicActivity
import ru.brivavia.rewards.RewardForSend
import ru.kingdom.R

/**
 * Thanks a colleague from the profile: one of the rewards the user may give, a text with topics,
 * sent as a badge publication for that colleague.
 */
class GiveThanksActivity : BaseActivity(), LoadState, GiveThanksPresenter.View {

    companion object {
        private const val EXTRA_USER_ID = "ru.brivavia.extra.USER_ID"
        /**
         * This request code is how onActivityResult recognises the topic picker's answer.
         */
        private const val REQUEST_TOPIC = 1

        fun createIntent(context: Context, userId: Long): Intent =
                Intent(context, GiveThanksActivity::class.java).putExtra(EXTRA_USER_ID, userId)
    }

    private lateinit var presenter: GiveThanksPresenter
    private lateinit var adapter: DelegationAdapter
    private lateinit var rewardsDelegate: GiveThanksRewardsDelegate
    override val mainView: View
        get() = vgContainer
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_give_thanks)
        supportActionBar?.setTitle(R.string.give_thanks_title)

        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        Amplitude.getInstance().logEvent("Opened GiveThanks")

        adapter = DelegationAdapter()
        // The lambda refers to rewardsDelegate, which is safe because it only runs on a later
        // click. getOrNull and the safe cast skip a stale position or an item that is not a
        // reward. notifyDataSetChanged rebinds every cell against the new selectedBadgeId.
        rewardsDelegate = GiveThanksRewardsDelegate(this) { position ->
            (adapter.items.getOrNull(position) as? RewardForSend)?.let {
                rewardsDelegate.selectedBadgeId = it.id
                adapter.notifyDataSetChanged()
            }
        }
        adapter.delegatesManager.addDelegate(rewardsDelegate)
        // Rewards are laid out three per row.
        rvRewards.layoutManager = GridLayoutManager(this, 3)
        rvRewards.adapter = adapter
        tvAddTopic.onClick { startActivityForResult(PickTopicActivity.navigate(this), REQUEST_TOPIC) }

        // If the extra is missing, the presenter gets -1L as the user id.
        presenter = GiveThanksPresenter(this, Injection.provideGetRewardsForSend(),
                Injection.provideCreateBadgePublicationUseCase(), Injection.uiScheduler,
                Injection.provideGetMyOfflineUser(this), intent.getLongExtra(EXTRA_USER_ID, -1L))
        // The rewards load before the form shows; the presenter shows it when they land.
        switchToLoad(false)
        // reloadAction uses this same call to retry.
        presenter.start()
    }

    override fun onDestroy() {
        // The presenter is stopped before the activity is torn down.
        presenter.stop()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_give_thanks, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_send) {
            // No reward chosen is refused here, as the editor's award tab refuses it.
            when (rewardsDelegate.selectedBadgeId) {
                -1L -> toast(R.string.give_thanks_no_reward)
                else -> presenter.createPost(etText.text.toString().trim(), rewardsDelegate.selectedBadgeId)
            }
            // The item counts as handled even when the send is refused.
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an accepted pick counts. A cancelled pick, or a result with no label, adds nothing.
        if (requestCode == REQUEST_TOPIC && resultCode == Activity.RESULT_OK) {
            PickTopicActivity.unpackLabel(data)?.let { presenter.addHashTag(it) }
        }
    }

    override fun showLoading() {
        switchToLoad()
    }

    override fun showContent() {
        switchToMain()
    }

    /**
     * A null message leaves the error text empty.
     */
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    /**
     * Retries through start(), the same path as the first load.
     */
    override fun reloadAction() {
        presenter.start()
    }

    /**
     * The list is replaced as a whole. selectedBadgeId stays in the delegate, so a reloaded list
     * keeps a selection whose id is still present.
     */
    override fun onRewardsLoaded(badges: List<RewardForSend>) {
        adapter.clear()
        adapter.addAll(badges)
    }

    override fun onPosted() {
        toast(R.string.edit_post_award_sent)
        finish()
    }

    /**
     * Inserts at the cursor, or at the end when the field has no selection.
     */
    override fun addPostText(text: String) {
        // selectionStart is negative when the field has no selection. For example, "Great work"
        // with no cursor has length 10, so the text goes in at 10.
        val start = etText.selectionStart.takeIf { it >= 0 } ?: etText.length()
        etText.text.insert(start, text)
    }
}
