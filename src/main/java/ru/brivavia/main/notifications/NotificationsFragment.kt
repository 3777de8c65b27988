/*
 * Shows the user's notifications in a swipe-to-refresh list and hands loading, refreshing and read
 * handling to a NotificationsPresenter, which reports back through the View callbacks. onCreate
 * builds the presenter from injected use cases and a UI scheduler. onViewCreated wires the refresh
 * gesture, list adapter and options menu, and only then calls presenter.start(). Callbacks
 * cross-fade between load, main and error views, replace the adapter items, or route an opened
 * notification to a screen chosen by its type. onDestroy stops the presenter.
 */
package ru.brivavia.main.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.amplitude.api.Amplitude
import org.jetbrains.anko.toast
import ru.brivavia.base.BaseFragment
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.data.notifications.NotificationType
import ru.brivavia.group.GroupActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MessengerTabHolder
import ru.brivavia.notifications.Notification
import ru.brivavia.publications.publication.PublicationActivity
import ru.brivavia.user.profile.UserProfileActivity
import ru.brivavia.user.settings.notifications.NotificationSettingsActivity
import ru.brivavia.utils.ThemeManager
import ru.kingdom.R
import timber.log.Timber

class NotificationsFragment : BaseFragment(), LoadState, NotificationsPresenter.View {
    private lateinit var presenter: NotificationsPresenter
    private val adapter = DelegationAdapter()

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    /**
     * The swipe-refresh layout is the content view that LoadState fades against the load and error
     * views. The !! means it may only be read while the fragment's view exists.
     */
    override val mainView: View get() = view?.findViewById<View>(ru.brivavia.app.R.id.srlRefresh)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Amplitude.getInstance().logEvent("Opened Notifications")

        // In onCreate the fragment is attached, so context!! and activity!! hold. The notification
        // manager is built from the activity, while the other dependencies use the context.
        val loadNotifications = Injection.provideLoadNotifications(context!!)
        val fetchNotifications = Injection.provideFetchNotifications(context!!)
        val observeUnreadNotificationsCount = Injection.provideObserveUnreadNotificationsCount(context!!)
        val isMessengerInstalled = Injection.provideIsMessengerInstalledCheck(context!!)
        val getMessengerPackage = Injection.provideGetMessengerPackage(context!!)
        val uiScheduler = Injection.uiScheduler
        val manager = Injection.provideNotificationManager(activity!!)
        presenter = NotificationsPresenter(
            this, loadNotifications,
            fetchNotifications, observeUnreadNotificationsCount, isMessengerInstalled, getMessengerPackage, uiScheduler,
            manager
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun prefetch(urls: List<String?>) {
        ImageLoader.prefetch(context!!, urls)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Load and error views are set up before presenter.start() below, so the first
        // showProgress or showError already has its views in place.
        initCrossFadeAnimator()
        addLoadAndErrorViews(context!!)

        setHasOptionsMenu(true)

        this.view?.findViewById<SwipeRefreshLayout?>(ru.brivavia.app.R.id.srlRefresh)?.setColorSchemeResources(ThemeManager.accentColor)
        // A pull gesture asks the presenter to refresh. The spinner it shows is cleared in
        // hideProgress.
        this.view?.findViewById<SwipeRefreshLayout?>(ru.brivavia.app.R.id.srlRefresh)?.setOnRefreshListener { presenter.refresh() }

        requireView().findViewById<RecyclerView>(ru.brivavia.app.R.id.rvNotifications).layoutManager = LinearLayoutManager(context)
        // The click callback receives an adapter position. If the index is out of range or the
        // item is not a Notification, the exception is logged and the click is ignored.
        adapter.delegatesManager.addDelegate(NotificationDelegate(context!!) {
            try {
                val notification = adapter.items[it] as Notification
                presenter.open(notification)
            } catch (exception: Exception) {
                Timber.e(exception)
            }
        })

        requireView().findViewById<RecyclerView>(ru.brivavia.app.R.id.rvNotifications).adapter = adapter
        // Runs last, after the adapter is attached to the RecyclerView, so an early onLoaded has a
        // list to fill.
        presenter.start()
    }

    override fun showProgress() {
        switchToLoad(true)
    }

    override fun hideProgress() {
        switchToMain(true)
        // Clears the pull-to-refresh spinner as well, so the first load and later refreshes end in
        // the same state.
        view?.findViewById<SwipeRefreshLayout?>(ru.brivavia.app.R.id.srlRefresh)?.isRefreshing = false
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError(true)
    }

    /**
     * Switches to the load view before refreshing, so a retry from the error state shows progress
     * at once.
     */
    override fun reloadAction() {
        showProgress()
        presenter.refresh()
    }

    override fun onLoaded(notifications: List<Notification>) {
        adapter.replaceAll(notifications)
    }

    override fun onRead(notification: Notification) {
        // Chooses a destination from the type string. For example, a NEW_FOLLOWER notification
        // with gotoId 42 opens the profile for 42. A null gotoId, or a type matched by no branch,
        // opens nothing but is still logged below.
        when (NotificationType.fromString(notification.type)) {
            NotificationType.ADDED_TO_GROUP,
            NotificationType.INVITED_TO_GROUP -> {
                notification.gotoId?.let { startActivity(GroupActivity.createIntent(context!!, it)) }
            }
            NotificationType.NEW_FOLLOWER -> {
                notification.gotoId?.let { startActivity(UserProfileActivity.createIntent(context!!, it)) }
            }
            NotificationType.GOTO_MESSAGE -> {
                notification.gotoId?.let { startActivity(PublicationActivity.createIntent(context!!, it)) }
            }
            NotificationType.GOTO_PRIVATEMESSAGE -> {
                // Private messages go back to the presenter, which was built with the messenger
                // install check and package lookup.
                presenter.onPrivateMessageClick()
            }
            NotificationType.EXTERNAL_URL -> {
                notification.url?.let { url ->
                    if (!ContextUtils.showBrowserLink(context!!, url)) {
                        AlertDialog.Builder(context!!)
                            .setMessage(R.string.notifications_browser_not_exist)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show()
                    }
                }
            }
            else -> {
            }
        }
        Timber.i("Read notifications")
    }

    override fun openMessenger(packageName: String) {
        Timber.i("Opening messenger")
        // When openApp reports failure, the user gets a toast saying the messenger is not
        // installed.
        if (!ContextUtils.openApp(context!!, packageName)) {
            activity!!.toast(getString(R.string.messenger_chat_not_installed))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The inflated menu holds action_settings, which onOptionsItemSelected turns into the
        // settings screen. Other items go to the superclass.
        inflater.inflate(R.menu.menu_notifications, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    fun openSettings() {
        startActivity(NotificationSettingsActivity.createIntent(activity!!))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                openSettings()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun gotoMessengerTab() {
        (activity as MessengerTabHolder).gotoMessengerTab(true)
    }

    override fun onDestroy() {
        Timber.i("Calling onDestroyed")
        // Matches presenter.start() in onViewCreated and runs before the superclass teardown.
        presenter.stop()
        super.onDestroy()
    }
}
