/*
 * Screen that lists email notification categories in a RecyclerView and lets the user toggle them.
 * `onCreate` sets the layout, wires the list and the load/error views, registers
 * EmailSettingsDelegate with the adapter, then starts an EmailSettingsPresenter. The presenter
 * answers through `onCategoriesLoaded`, and row clicks reported by the delegate go back to the
 * presenter, which acts on the item and saves.
 */
package ru.brivavia.user.settings.notifications.email

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.amplitude.api.Amplitude
import kotlinx.android.synthetic.main.activity_notifications_block.*
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.kingdom.R

class EmailSettingsActivity : BaseActivity(), EmailSettingsPresenter.View, EmailSettingsDelegate.Callback, LoadState {

    private lateinit var presenterEmail: EmailSettingsPresenter
    private lateinit var settingsBlockDelegate: EmailSettingsDelegate
    /**
     * LoadState uses `rvChats` as the main content view it switches to and from.
     */
    override val mainView
        get() =
            rvChats

    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    private val adapter = DelegationAdapter()

    /**
     * Retry from the error view is handed to the presenter.
     */
    override fun reloadAction() =
            presenterEmail.retry()

    override fun showContent() {
        switchToMain(true)
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before `setupRecyclerView`, because `rvChats` is looked up from this
        // layout.
        setContentView(R.layout.activity_notifications_block)

        setupRecyclerView()

        initCrossFadeAnimator()
        addLoadAndErrorViews(this)

        Amplitude.getInstance().logEvent("Opened EmailNotificationsActivity")
        settingsBlockDelegate = EmailSettingsDelegate(this, this)
        // The delegate is registered before `start`, so categories delivered by the presenter have
        // a delegate to bind them.
        adapter.delegatesManager.addDelegate(settingsBlockDelegate)
        presenterEmail = EmailSettingsPresenter(this,
                Injection.provideGetEmailSettings(),
                Injection.provideSetEmailSettings(),
                Injection.uiScheduler)
        presenterEmail.start()
    }

    private fun setupRecyclerView() {
        rvChats.layoutManager = LinearLayoutManager(this)
        rvChats.adapter = adapter
    }

    override fun onCategoriesLoaded(categories: List<EmailCategory>) {
        // Items are appended to the adapter, then the content view is shown.
        adapter.addAll(categories)
        switchToMain()
    }

    override fun onItemClick(adapterPosition: Int) {
        Amplitude.getInstance().logEvent("EmailNotificationsActivity: changing category state")
        presenterEmail.performAction(adapterPosition)
        // Rebinds only the clicked row so its icon reflects what `performAction` changed, before
        // the settings are saved.
        adapter.notifyItemChanged(adapterPosition)

        presenterEmail.saveSettings()
    }
}
