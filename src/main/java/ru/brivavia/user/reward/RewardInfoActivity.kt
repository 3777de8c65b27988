/*
 * Shows one reward's icon, name and description on a screen that switches between loading, error
 * and content views. onCreate sets up the layout and the load/error views, then creates the
 * presenter, gives it the reward id from the launching intent and starts it. The presenter reports
 * back through the View callbacks below. The retry action asks the presenter to load again, and
 * onDestroy stops the presenter before the activity is torn down.
 */
package ru.brivavia.user.reward

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_reward_info.*

import ru.brivavia.app.R
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DrawableUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.internal.di.Injection

class RewardInfoActivity : BaseActivity(), LoadState, RewardInfoPresenter.View {

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    private lateinit var presenter: RewardInfoPresenter

    override lateinit var tvErrorMessage: TextView

    override val mainView: View
        get() = vgRoot

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ru.kingdom.R.layout.activity_reward_info)
        initCrossFadeAnimator()
        // The load and error views are attached before presenter.start() further down, because
        // start calls showLoading straight away.
        addLoadAndErrorViews(this)
        setupToolbar()

        Amplitude.getInstance().logEvent("Opened RewardInfo")

        presenter = RewardInfoPresenter(this, Injection.provideGetReward())

        // If the intent has no reward id, the id falls back to 0. setRewardId has to run before
        // start(), because start fetches with whatever id is stored at that moment.
        val id = intent.getLongExtra(EXTRA_REWARD_ID, 0)
        presenter.setRewardId(id)

        presenter.start()
    }

    private fun setupToolbar() {
        val upArrow = DrawableUtils.loadVector(ru.kingdom.R.drawable.ic_menu_close_blue, this)
        supportActionBar?.setHomeAsUpIndicator(upArrow)
    }

    override fun showRewardInfo(icon: String, name: String, description: String) {
        ImageLoader.load(findViewById(R.id.ivIcon), icon, ContextCompat.getDrawable(this, ru.kingdom.R.drawable.im_group_placeholder))
        ivTitle.text = name
        ivDescription.text = description
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun showContent() {
        switchToMain(true)
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError(true)
    }

    /**
     * Retry goes through getReward again, so the loading view shows once more and a new
     * subscription is added.
     */
    override fun reloadAction() = presenter.getReward()

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    companion object {

        private const val EXTRA_REWARD_ID = "ru.kingdom.extra.REWARD_ID"

        /**
         * Callers should open this screen through createIntent. The extra key is private, so only
         * this class writes and reads it.
         */
        fun createIntent(context: Context, rewardId: Long) =
            Intent(context, RewardInfoActivity::class.java).putExtra(EXTRA_REWARD_ID, rewardId)
    }


}
