/*
 * Hosts the five main pages in a ViewPager kept in step with a bottom navigation bar: choosing a
 * bar item moves the pager, and swiping the pager reselects the bar item. onCreate builds a
 * MainPresenter and a CloudMessagingPresenter, wires the pager and bar, then starts the
 * future-messages service and tries to connect the chat service. The presenter drives the screen
 * through the MainPresenter.View callbacks, which set badge counts on tabs 2 and 3 and show or
 * hide a progress dialog. Marking notifications read is tied to page 3 and to the resumed state; a
 * request that arrives while paused is replayed in onResume.
 */
package ru.brivavia.main

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.ActionMode
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager
import com.amplitude.api.Amplitude
import com.google.android.material.navigation.NavigationView
import com.search.material.library.MaterialSearchView
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.toast
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.chat.chats.single.future.FutureMessagesService
import ru.brivavia.chat.network.ConnectionService
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.firebase.CloudMessagingPresenter
import ru.brivavia.internal.di.Injection
import ru.brivavia.users.User
import ru.brivavia.utils.BottomNavigationUtils
import ru.kingdom.R
import timber.log.Timber

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, MainPresenter.View, MessengerTabHolder {

	companion object {
		private const val EXTRA_NEED_OPEN_MESSAGE_TAB = "ru.kingdom.extra.NEED_OPEN_MESSAGE_TAB"

		/**
		 * Starting this intent clears the existing task, so this activity becomes its root.
		 */
		fun createIntent(context: Context) =
				Intent(context, MainActivity::class.java)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

		fun createIntentWithOpenMessage(context: Context) =
				createIntent(context).apply { putExtra(EXTRA_NEED_OPEN_MESSAGE_TAB, true) }
	}

	/**
	 * Read from the launching intent on first use, and false when the extra is absent.
	 */
	private val isNeedShowMessageTab: Boolean
			by lazy { intent.getBooleanExtra(EXTRA_NEED_OPEN_MESSAGE_TAB, false) }

	val searchView: MaterialSearchView
		get() = findViewById<MaterialSearchView>(R.id.searchView)

	/**
	 * Assigned in onCreate; every page and view callback below calls into it.
	 */
	private lateinit var presenter: MainPresenter
	private var progressDialog: ProgressDialog? = null
	private var fabBehaviorInitial: CoordinatorLayout.Behavior<View>? = null
	var settings: NetworkSettings = Injection.provideNetworkSettings(this)
	private lateinit var adapter: MainPagerAdapter
	/**
	 * Holds a read-all request deferred while paused; onResume runs it once and it clears itself.
	 */
	private var readAllNotificationRunnable: Runnable? = null
	/**
	 * True only between onResume and onPause.
	 */
	private var activityResumed: Boolean = false
	private var cloudMessagingPresenter: CloudMessagingPresenter? = null
	/**
	 * At most one action mode at a time; disableActionMode must be called before a new one can
	 * start.
	 */
	var actionMode: ActionMode? = null
		private set

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)

		// Main presenter

		presenter = MainPresenter(this,
				Injection.provideGetUnreadNotificationsCount(this),
				Injection.provideObserveUnreadNotificationsCount(this),
				Injection.provideReadAllNotification(this),
				Injection.provideFetchNotifications(this),
				Injection.provideIsMessengerInstalledCheck(this),
				Injection.provideGetSavedMessengerPushes(this),
				Injection.provideGetMessengerPackage(this),
				Injection.provideSaveMessengerPushes(this),
				Injection.provideObserveUnreadMessengerNotificationsCount(this),
				Injection.provideGetLastChosenFeed(this),
				Injection.provideSaveLastChosenFeed(this),
				Injection.provideGooglePlayController(this),
				Injection.provideNetworkSettings(this),
				Injection.provideGetUnreadMessages(),
				Injection.provideAuthDataSource(this),
				Injection.uiScheduler,
				Injection.globalBusInstance)

		presenter.start()

		// Cloud messaging presenter

		cloudMessagingPresenter = CloudMessagingPresenter(
				Injection.provideCheckUserLoggedIn(this),
				Injection.provideRegisterDeviceForPushNotification(this),
				Injection.provideIsDeviceRegisteredForPushNotification(this),
				Injection.provideSetDeviceRegisteredStatusForPushNotification(this)
		)

		// Also repeated on every page change.
		cloudMessagingPresenter?.registerDeviceIfNeed()

		setupViewPager()
		setupBottomNavigation()
		// This comes after setupBottomNavigation, so the bar listener sees this selection and
		// moves the pager to page 0.
		setFirstView()

		// After the pager has its adapter, or the page change is ignored.
		if (isNeedShowMessageTab) {
			viewPager.setCurrentItem(2, false)
		}

		setupActionBar()
		startFutureMessageService()
		startSignalRConnection()
	}

	private fun startFutureMessageService() {
		val intent = FutureMessagesService.getIntent(this)
		startService(intent)
	}

	private fun startSignalRConnection() {
		val connectionService = Injection.provideConnectionService(this)
		ConnectionService.tryToConnect(connectionService)
	}

	private fun setupActionBar() {
		setSupportActionBar(toolbar)

		supportActionBar?.setDisplayHomeAsUpEnabled(false)
		supportActionBar?.setHomeButtonEnabled(false)
	}

	/**
	 * The avatar falls back to the placeholder when thumbX2 is null; the photolayer image loads
	 * only when its URL is present.
	 */
	fun setUserInfo(user: User) {
		tvProfile.text = user.fullName
		Timber.i("User: ${user}, avatar: ${user.avatar?.thumbX2}")
		ImageLoader.loadAsCircular(ivAvatarMore, user.avatar?.thumbX2, R.drawable.bg_members_placeholder)
		user.photolayerUrl?.let {
			ImageLoader.loadAsCircular(ivPhotolayerMore, it, null)
		}
		vgProfile.setOnClickListener(ClickOnceListener(DEFAULT_DELAY_MS, this, user))
	}

	/**
	 * If a mode is already running, no new one starts, but a non-null title still renames the
	 * current one.
	 */
	fun startActionModeLocal(callback: ActionMode.Callback, title: String? = null) {
		if (actionMode == null) {
			actionMode = startSupportActionMode(callback)
		}
		title?.let { actionMode?.title = it }
	}

	fun disableActionMode() {
		actionMode?.finish()
		actionMode = null
	}

	/**
	 * While the search is open, back closes only the search and stays on this screen.
	 */
	override fun onBackPressed() {
		val searchOpened = searchView.isSearchOpen
		if (searchOpened) {
			searchView.closeSearch()
		} else if (!searchOpened) {
			super.onBackPressed()
		}
	}

	/**
	 * Pages 0 to 3 each have a title; page 4 has none, so the previous title stays and only the
	 * profile header becomes visible. For example, position 4 gives a null title and VISIBLE,
	 * while position 1 sets the contacts title and GONE.
	 */
	fun changeTitle(position: Int) {
		val title = when (position) {
			0 -> R.string.menu_publications
			1 -> R.string.menu_main_contacts
			2 -> R.string.menu_messenger
			3 -> R.string.menu_notifications
			else -> null
		}
		vgProfile.visibility = if (position == 4) View.VISIBLE else View.GONE

		title?.let {
			Timber.i("Title: $title")
			supportActionBar!!.setTitle(it)
		}
	}

	private fun setupViewPager() {
			adapter = MainPagerAdapter(supportFragmentManager, settings)
			viewPager.adapter = adapter
			viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
				override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

				// Also runs when a bar item is chosen, since that moves the pager.
				override fun onPageSelected(position: Int) {
					changeTitle(position)
					try {
						// Opening the notifications page marks them all read after a timeout, unless
						// another page is opened first.
						if (3 == position) {
							presenter.readAllNotificationsAfterTimeout()
						} else {
							presenter.cancelReadAllNotifications()
						}

						// Only the publications page is saved as the last chosen feed.
						if (position == 0) {
							presenter.saveLastChosenFeed(position)
						}
						cloudMessagingPresenter?.registerDeviceIfNeed()

						Timber.i("Getting new item on position $position")
						// Needed when the page changed by swiping, so the highlighted bar item
						// follows the page.
						positionToItemId(position)?.let { bottomNavigationView.selectedItemId = it }
					} catch (e: Exception) {
						Timber.e(e)
					}
				}

				override fun onPageScrollStateChanged(state: Int) = Unit
			})
	}

	override fun setPosition(data: Int) {
		viewPager.setCurrentItem(data, true)
	}

	/**
	 * The inverse of the mapping in setupBottomNavigation; positions outside 0 to 4 give null.
	 */
	fun positionToItemId(position: Int): Int? {
		return when (position) {
			0 -> R.id.nav_publications
			1 -> R.id.nav_contacts
			2 -> R.id.nav_messenger
			3 -> R.id.nav_notifications
			4 -> R.id.nav_menu
			else -> null
		}
	}

	private fun setupBottomNavigation() {
		// Returning true keeps the tapped item highlighted.
		bottomNavigationView.setOnNavigationItemSelectedListener {
			Timber.i("Clicked ${it.itemId.toString()}")
			val index = when (it.itemId) {
				R.id.nav_publications-> 0
				R.id.nav_contacts-> 1
				R.id.nav_messenger-> 2
				R.id.nav_notifications -> 3
				R.id.nav_menu -> 4
				else -> null
			}
			changeTitle(index!!)
			viewPager.setCurrentItem(index)
			true
		}
	}

	private fun setFirstView() {
		val itemId = positionToItemId(0)!!
		bottomNavigationView.selectedItemId = itemId
	}

	/**
	 * Page 2 is the messenger tab.
	 */
	override fun gotoMessengerTab(smoothScroll: Boolean) {
		viewPager.setCurrentItem(2, smoothScroll)
	}

	/**
	 * The pager returns to page 0 before the external app is opened; openApp returning false means
	 * it could not be opened, so a toast is shown.
	 */
	override fun openMessenger(packageName: String) {
		Amplitude.getInstance().logEvent("Main: opened messenger")
		viewPager.setCurrentItem(0, false)
		if (! ContextUtils.openApp(this, packageName)) {
			val message = getString(R.string.messenger_chat_not_installed)
			toast(message)
		}
	}

	/**
	 * The badge always updates. A positive count on the open notifications page also starts
	 * read-all, now when resumed or otherwise on the next onResume. Example: count 5 while paused
	 * on page 3 stores the runnable; onResume then runs it once and nulls it.
	 */
	override fun showNotificationCount(count: Int) {
		try {
			updateTabCounter(3, count)
			if (3 == viewPager.currentItem && count > 0) {
				if (activityResumed) {
					presenter.readAllNotificationsAfterTimeout()
				} else {
					readAllNotificationRunnable = Runnable {
						presenter.readAllNotificationsAfterTimeout()
						readAllNotificationRunnable = null
					}
				}
			}
		} catch (e: Exception) {
			Timber.e(e)
		}
	}

	override fun showMessengerNotificationCount(count: Int) {
		updateTabCounter(2, count)
	}

	/**
	 * A count of 0 removes the badge; any other count is shown as its text, so 12 shows "12".
	 */
	private fun updateTabCounter(tabPosition: Int, count: Int) {
		val itemId = positionToItemId(tabPosition)
		Timber.i("Updating count: $count, $tabPosition")
		if (itemId != null) {
			if (count == 0) {
				BottomNavigationUtils.removeBadge(bottomNavigationView, itemId)
			} else {
				BottomNavigationUtils.showBadge(this, bottomNavigationView, itemId, count.toString())
			}
		}
	}

	override fun onNavigationItemSelected(item: MenuItem) = true

	/**
	 * Notifications are fetched again on each resume, and the flag is set before a deferred
	 * read-all runs.
	 */
	override fun onResume() {
		super.onResume()
		presenter.fetchNotifications()
		activityResumed = true
		readAllNotificationRunnable?.run()
	}

	override fun onPause() {
		super.onPause()
		activityResumed = false
	}

	/**
	 * Both presenters stop before the activity is torn down.
	 */
	override fun onDestroy() {
		presenter.stop()
		cloudMessagingPresenter?.stop()
		super.onDestroy()
	}

	override fun showProgress() {
		// Indeterminate and not cancelable by the user, so it stays until hideProgress dismisses
		// it.
		progressDialog = ProgressDialog.show(this, null, getString(ru.brivavia.R.string.data_loading_message), true, false)
	}

	override fun hideProgress() {
		progressDialog?.dismiss()
		progressDialog = null
	}

}
