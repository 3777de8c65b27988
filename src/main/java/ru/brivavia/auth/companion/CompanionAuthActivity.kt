/*
 * Shows a confirmation screen for companion authorization with the account whose token is already
 * stored in network settings, and reports the user's answer to the calling activity through
 * setResult. onCreate wires three tap-guarded buttons and registers "load" and "error" states on
 * the cross-fade animator. It then builds the presenter with this activity as its View and starts
 * it. The presenter fills in the name and avatar, or ends the screen at once when no token is
 * stored. A login tap shows the load state and asks the presenter for finishWithData; onDestroy
 * stops the presenter.
 */
package ru.brivavia.auth.companion

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_companion_auth.*

import ru.brivavia.Image
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.createDefaultErrorView
import ru.brivavia.base.states.createDefaultLoadView
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.feedback.FeedbackActivity
import ru.brivavia.internal.di.Injection
import ru.kingdom.R

class CompanionAuthActivity : BaseActivity(), LoadState, CompanionAuthPresenter.View {


    private lateinit var presenter: CompanionAuthPresenter
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    override lateinit var tvErrorMessage: TextView

    override val mainView: View
        get() = vgContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_companion_auth)


        // Each of the three buttons uses a listener that ignores further taps for DEFAULT_DELAY_MS
        // after an accepted one, so a quick double tap cannot start login twice or open two
        // feedback screens.
        btnEnter.setOnClickListener(object : View.OnClickListener {
            private val delayMs = DEFAULT_DELAY_MS

            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    onLoginClick()
                    // The action runs before this runnable is posted, so the lock lasts exactly
                    // the delay after the tap, however long the action takes.
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })

        btnReject.setOnClickListener(object : View.OnClickListener {
            private val delayMs = DEFAULT_DELAY_MS

            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    onRejectClick()
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })


        btnFeedback.setOnClickListener(object : View.OnClickListener {
            private val delayMs = DEFAULT_DELAY_MS

            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // Feedback opens on top of this screen, which stays open underneath.
                    startActivity(FeedbackActivity.Companion.createIntent(this@CompanionAuthActivity))
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })

        // The animator is set up before any state is added. "load" is shown on a login tap, and
        // "error" is shown from showError.
        initCrossFadeAnimator()
        viewCrossFadeAnimator.addState("load", createDefaultLoadView(this))
        viewCrossFadeAnimator.addState(
                "error",
                createDefaultErrorView(this, R.string.data_loading_back)
        )
        Amplitude.getInstance().logEvent("Opened EmailLogin")
        // Because the presenter gets this activity as its View, its callbacks land in the
        // overrides below. start may finish this activity right away if no token is stored.
        presenter = run {
            CompanionAuthPresenter(
                    this,
                    Injection.provideNetworkSettings(this),
                    Injection.provideGetMyUser(this),
                    Injection.uiScheduler
            )
        }
        presenter.start()
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    /**
     * Leaving the error state only switches back to the main content; loading the user is not
     * retried.
     */
    override fun reloadAction() {
        switchToMain(true)
    }

    fun onLoginClick() {
        Amplitude.getInstance().logEvent("CompanionAuth: clicked on login")
        // The load state is visible only until the presenter's synchronous finishWithData call
        // closes the screen.
        switchToLoad()
        presenter.finishWithToken()
    }

    fun onRejectClick() {
        // This closes the screen without calling setResult, unlike finishWithoutData.
        finish()
    }

    //region Implement View
    override fun showError(message: String?) {
        // A null message leaves the error text empty.
        tvErrorMessage.text = message
        switchToError()
    }

    override fun showError(messageRes: Int) {
        showError(getString(messageRes))
    }

    override fun showAvatar(image: Image?) {
        // When there is no image, the URL argument is null; the members placeholder drawable is
        // passed as the fallback.
        ImageLoader.loadAsCircular(
                ivAvatar,
                image?.thumbX2,
                R.drawable.bg_members_placeholder
        )
    }

    override fun setName(name: String) {
        // For example, the name "Ann" produces "Авторизоваться как Ann?".
        tvAuth.text = StringBuilder().append("Авторизоваться как ").append(name).append("?").toString()
    }

    /**
     * The caller reads four extras from the result, and only apiUrl may be null.
     */
    override fun finishWithData(json: String, token: String, baseUrl: String, apiUrl: String?) {
        val intent = Intent()
        setResult(COMPANION_AUTH_GRANTED, intent)
        intent.putExtra(EXTRA_TOKEN, token)
        intent.putExtra(EXTRA_USER, json)
        intent.putExtra(EXTRA_BASE_URL, baseUrl)
        intent.putExtra(EXTRA_API_URL, apiUrl)
        finish()
    }

    override fun finishWithoutData() {
        val intent = Intent()
        setResult(COMPANION_AUTH_REJECTED, intent)
        finish()
    }


    //region Companions

    companion object {

        /**
         * These keys and result codes must match what the launching activity uses in
         * onActivityResult.
         */
        const val EXTRA_USER: String = "EXTRA_USER"
        const val EXTRA_TOKEN: String = "EXTRA_TOKEN"
        const val EXTRA_BASE_URL: String = "EXTRA_BASE_URL"
        const val EXTRA_API_URL: String = "EXTRA_API_URL"
        const val COMPANION_AUTH_GRANTED: Int = 0
        const val COMPANION_AUTH_REJECTED: Int = 1
    }
    //endregion

}
