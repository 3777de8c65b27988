/*
 * Shows one group screen. onCreate takes the group id from an extra or from a VIEW link, builds a
 * GroupPresenter with that id and starts it. The activity then reacts to the presenter's callbacks
 * (loaded, joined, left, not found, error, removed) by updating the header, the join buttons, the
 * tabs and the FAB. A cross-fade animator switches between the load, error, main and not-found
 * states, and the not-found state must be registered before the presenter starts. When the user
 * goes back or the group is removed, the activity returns RESULT_OK with a removed flag that
 * callers read through unpackGroupRemoved.
 */
package ru.brivavia.group

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager
import com.amplitude.api.Amplitude
import kotlinx.android.synthetic.main.activity_group.*
import org.jetbrains.anko.toast
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.FabClickListener
import ru.brivavia.base.extensions.DisplayUtils
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.fullscreenimage.FullScreenActivity
import ru.brivavia.fullscreenimage.FullscreenData
import ru.brivavia.internal.di.Injection
import ru.kingdom.R
import timber.log.Timber

class GroupActivity : BaseActivity(), LoadState, GroupPresenter.View {

    companion object {
        private const val EXTRA_GROUP_ID = "ru.brivavia.extra.GROUP_ID"
        private const val EXTRA_GROUP_REMOVED = "ru.brivavia.extra.GROUP_REMOVED"

        /**
         * Builds the launch intent, and onCreate reads the id back through the same extra key.
         */
        fun createIntent(context: Context, groupId: Long): Intent {
            val intent = Intent(context, GroupActivity::class.java)
            intent.putExtra(EXTRA_GROUP_ID, groupId)
            return intent
        }

        /**
         * Returns null when no result intent came back, and otherwise the removed flag; a result
         * without the extra reads as false.
         */
        fun unpackGroupRemoved(data: Intent?): Boolean? {
            if (data == null) {
                return null
            }
            return data.getBooleanExtra(EXTRA_GROUP_REMOVED, false)
        }
    }


    /**
     * Key under which the not-found view is registered with the cross-fade animator and later
     * selected by switchToGroupNotFound.
     */
    private object ViewSwitcherState {
        const val GROUP_NOT_FOUND = "group_not_found"
    }


    /**
     * Stays 0 when neither the extra nor a parsable link path gives an id, and is passed unchanged
     * to the presenter and to each tab adapter.
     */
    private var groupId: Long = 0
    private var menuAction: MenuItem? = null
    /**
     * Captured once in onCreate from the layout, so showFab can restore it after hideFab has
     * cleared it.
     */
    private var fabBehaviorInitial: CoordinatorLayout.Behavior<*>? = null

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    private lateinit var presenter: GroupPresenter
    private lateinit var adapter: GroupAdapter

    override val mainView: View get() = vgRoot


    // Activity lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group)


        // An explicit extra wins over the link, so the VIEW path is parsed only when the extra is
        // absent.
        if (intent.hasExtra(EXTRA_GROUP_ID)) {
            groupId = intent.getLongExtra(EXTRA_GROUP_ID, 0L)
        } else if (!intent.hasExtra(EXTRA_GROUP_ID)) {
            getIdFromActionViewIntent()
        }

        // Called before the not-found state is added below, because that step uses the lateinit
        // viewCrossFadeAnimator.
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)

        val vgNotFound = findViewById<View>(R.id.vgNotFound) as View
        viewCrossFadeAnimator.addState(ViewSwitcherState.GROUP_NOT_FOUND, vgNotFound)
        // The view is detached from the root after it is registered, so it appears only when the
        // animator switches to its state.
        vgRoot.removeView(vgNotFound)

        // Saved before any hideFab call replaces the behavior with null.
        fabBehaviorInitial = (fabGroup.layoutParams as CoordinatorLayout.LayoutParams).behavior
        setListeners()

        // Logs an analytics event each time onCreate runs, including after recreation.
        Amplitude.getInstance().logEvent("Opened Group")

        // The presenter receives the id at construction, so the id must be resolved above before
        // this line.
        presenter = GroupPresenter(this,
                Injection.provideLoadGroup(this),
                Injection.provideChangeJoinGroup(this),
                Injection.provideGetGroupParticipants(this),
                Injection.provideGetInvitationProgressUseCase(this),
                Injection.uiScheduler,
                groupId)

        setButtonListeners()

        // The loading state is shown before start, so the presenter's callbacks later replace it
        // with the main, error or not-found state.
        switchToLoad(true)
        presenter.start()
    }

    // The group id is the link path without its leading slash
    private fun getIdFromActionViewIntent() {
        val intent = this.intent
        if (Intent.ACTION_VIEW == intent.action) {
            // Expects a VIEW link whose encoded path is "/" followed by digits, so path "/42"
            // gives groupId 42. A missing data or path, or a non-numeric path, leaves groupId 0.
            groupId = intent.data?.encodedPath?.drop(1)?.toLongOrNull() ?: 0L
        }
    }

    /**
     * isFresh triggers notifyDataSetChanged on the adapter that initTabs has just created.
     */
    override fun onGroupLoaded(group: Group, isJoined: Boolean, isFresh: Boolean) {

        if (group.onlyGroupAdminCanCreatePosts) {
            tvOfficial.visibility = View.VISIBLE
        } else if (!group.onlyGroupAdminCanCreatePosts) {
            tvOfficial.visibility = View.GONE
        }

        ImageLoader.loadAsCircular(ivGroupImage, group.photoFileUrlLarge, R.drawable.ic_group_menu_placeholder)
        // The avatar opens fullscreen only when the group has a maximum-size photo; otherwise this
        // method sets no click listener on it.
        group.maxAvailablePhoto?.let { maxAvailablePhoto ->
            ivGroupImage.setOnClickListener(object : View.OnClickListener {
                // Debounce: after one click, more clicks are ignored until the runnable posted for
                // DEFAULT_DELAY_MS sets the flag again. The join, leave, waiting-verification and
                // FAB listeners below use the same pattern.
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        // Builds a one-item list and opens it at index 0.
                        val fullscreenData = arrayListOf(FullscreenData(maxAvailablePhoto, group.photoFileUrl))
                        startActivity(FullScreenActivity.createIntent(this@GroupActivity, fullscreenData, 0))
                        view.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                    }
                }
            })
        }

        tvTitle.text = group.title
        // Runs before initTabs, so it reads vpGroup.currentItem before the new adapter is
        // attached.
        changeFabVisibility()
        switchToMain()


        // Each load creates and attaches a new GroupAdapter, which replaces the adapter field that
        // the FAB and subscribe-change code use.
        initTabs(group.type, group.title, isJoined)

        if (isFresh) {
            vpGroup.adapter?.notifyDataSetChanged()
        }
    }

    override fun updateGroupDescription(groupType: GroupType, groupMembers: Int) {
        val membersQuantityStr = resources.getQuantityString(R.plurals.group_members_quantity, groupMembers, groupMembers)
        var resultDescription = ""
        // OPEN appends its label to the empty string and HIDDEN assigns its label, which gives the
        // same result. HIDDEN_PRIVATE adds no label, so its text starts with a line break before
        // the members count.
        when (groupType) {
            GroupType.OPEN -> resultDescription += getString(R.string.group_open)
            GroupType.HIDDEN -> resultDescription = getString(R.string.group_closed)
            GroupType.HIDDEN_PRIVATE -> Unit
        }
        resultDescription += "\n" + membersQuantityStr
        tvDescription.text = resultDescription
    }

    private fun initTabs(groupType: GroupType?, title: String?, isJoinedByCurrentUser: Boolean) {
        // Only a HIDDEN group that the user has not joined is flagged; OPEN and HIDDEN_PRIVATE
        // groups are never flagged, whatever the join state.
        val isHiddenAndNotJoined = groupType == GroupType.HIDDEN && !isJoinedByCurrentUser
        adapter = GroupAdapter(this, supportFragmentManager, groupId, title, isHiddenAndNotJoined)
        vpGroup.adapter = adapter
        tlGroup.setupWithViewPager(vpGroup)
    }

    /**
     * Leave and join both call changeJoinState, and the presenter decides which way the change
     * goes.
     */
    private fun setButtonListeners() {
        buttonLeave.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    presenter.changeJoinState()
                    view.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })

        buttonJoin.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    presenter.changeJoinState()
                    view.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })

        buttonWaitingVerification.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    showWaitingVerificationPopup()
                    view.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })
    }

    /**
     * Shows a fixed, hard-coded message as a short toast.
     */
    private fun showWaitingVerificationPopup() {
        Toast.makeText(this, "Заявка находится на рассмотрении", Toast.LENGTH_SHORT).show()
    }

    /**
     * true shows Leave and false shows Join; the waiting-verification button is hidden in both
     * cases.
     */
    override fun showLeaveAction(visible: Boolean) {
        buttonLeave.visibility = if (visible) View.VISIBLE else View.GONE
        buttonJoin.visibility = if (visible) View.GONE else View.VISIBLE
        buttonWaitingVerification.visibility = View.GONE
    }

    override fun showJoinAction() {
        buttonLeave.visibility = View.GONE
        buttonJoin.visibility = View.VISIBLE
        buttonWaitingVerification.visibility = View.GONE
    }

    /**
     * When an invite is pending, only the waiting-verification button is shown, whatever join is.
     * Otherwise join picks Leave when true and Join when false.
     */
    override fun showInviteSentAction(invite: Boolean, join: Boolean) {
        Timber.i("Showing invite sent state: " + invite)
        if (!invite) {
            if (join) {
                showLeaveAction(true)
            } else if (!join) {
                showJoinAction()
            }
        } else if (invite) {
            buttonLeave.visibility = View.GONE
            buttonJoin.visibility = View.GONE
            buttonWaitingVerification.visibility = View.VISIBLE
        }
    }

    /**
     * The menu item goes through the same changeJoinState path as the buttons.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_join_leave) {
            presenter.changeJoinState()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Ends with showLeaveAction(false), which leaves the same button set as showJoinAction. Open
     * tabs are told about the change.
     */
    override fun onLeaveGroup(withToast: Boolean) {
        showJoinAction()
        changeFabVisibility()
        invokeGroupSubscribeChanged()
        showLeaveAction(false)
        if (withToast) {
            toast(getString(R.string.group_leaved_group_message))
        }
    }

    override fun onJoinGroup(withToast: Boolean) {
        if (menuAction != null) {
            menuAction!!.title = getString(R.string.group_action_leave)
        }
        changeFabVisibility()
        showLeaveAction()
        invokeGroupSubscribeChanged()
        if (withToast) {
            toast(getString(R.string.group_joined_group_message))
        }
    }

    private fun invokeGroupSubscribeChanged() {
        val pagesCount = adapter.count
        // Notifies each registered tab fragment that is added and implements GroupEventListener; a
        // position with no registered fragment gives null and is skipped.
        for (i in 0..pagesCount) {
            val fragment = adapter.getRegisteredFragment(i)
            if (fragment != null && fragment.isAdded && fragment is GroupEventListener) {
                (fragment as GroupEventListener).onGroupSubscribeChanged()
            }
        }
    }

    /**
     * Reports removed=true to the caller, then closes the screen.
     */
    override fun onGroupRemoved() {
        setGroupRemovedActivityResult(true)
        finish()
    }

    override fun onDestroy() {
        // Stops the presenter before the activity's own teardown runs.
        presenter.stop()
        super.onDestroy()
    }

    // Actions
    override fun reloadAction() {
        // Retry from the error state: shows loading again and asks the presenter to reload.
        switchToLoad()
        presenter.loadGroup()
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    private fun setListeners() {
        fabGroup.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false

                    // Only the fragment of the tab on screen receives the click, together with the
                    // presenter's current group.
                    val fragment = adapter.getRegisteredFragment(vpGroup.currentItem)
                    if (fragment != null && fragment.isAdded) {
                        if (fragment is FabClickListener) {
                            (fragment as FabClickListener).onFabClick(fabGroup, presenter.group)
                        }
                    }

                    view.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })

        vpGroup.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
            }

            // The FAB is hidden while the pager moves and re-evaluated for the new page once
            // scrolling settles to idle.
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    changeFabVisibility()
                } else {
                    fabGroup.hide()
                }
            }
        })

        // Keep the pager filling the screen below the visible part of the app bar
        appBarMain.addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            val viewHeight = getViewHeight(appBarLayout) - Math.abs(verticalOffset)
            // The visible app bar height is its full height minus the collapsed offset. For
            // example, a 600px bar collapsed by 200 leaves 400, so on a 1920px screen the pager
            // gets 1520. The layout is changed only when the height differs.
            val scrollableViewHeight = DisplayUtils.getScreenHeight(this@GroupActivity) - viewHeight
            if (Math.abs(vpGroup.height - scrollableViewHeight) > 0) {
                vpGroup.layoutParams.height = scrollableViewHeight
                vpGroup.requestLayout()
            }
        }
    }

    /**
     * Tab 0 shows the FAB when the user has joined or the group is OPEN, and only if the group is
     * not official. Tab 1 shows it only when the user has joined. Tab 2 always hides it, and any
     * other position leaves it unchanged.
     */
    private fun changeFabVisibility() {
        val currentItem = vpGroup.currentItem
        var showFab = false
        when (currentItem) {
            0 -> {
                if (presenter.group.isJoinedByCurrentUser || presenter.groupType === GroupType.OPEN) {
                    if (presenter.isNotOfficialGroup()) {
                        showFab = true
                    } else {
                        showFab = false
                    }
                } else if (!presenter.group.isJoinedByCurrentUser) {
                    showFab = false
                }
                if (showFab) {
                    showFab()
                } else if (!showFab) {
                    hideFab()
                }
            }
            1 -> if (presenter.group.isJoinedByCurrentUser) {
                showFab()
            } else if (!presenter.group.isJoinedByCurrentUser) {
                hideFab()
            }
            2 -> hideFab()
        }
    }


    /**
     * hideFab clears the coordinator behavior and showFab restores the one saved in onCreate, so
     * the behavior is attached only while the FAB is meant to be visible.
     */
    private fun setFabBehavior(behavior: CoordinatorLayout.Behavior<*>?) {
        val params = fabGroup.layoutParams as CoordinatorLayout.LayoutParams
        params.behavior = behavior
    }

    private fun showFab() {
        setFabBehavior(fabBehaviorInitial)
        fabGroup.show()
    }

    private fun hideFab() {
        setFabBehavior(null)
        fabGroup.hide()
    }

    private fun calcStatusBarHeight(): Int {
        // Looks up the platform status bar dimen by name and returns 0 when it is not found.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    private fun getViewHeight(view: View?): Int {
        // A null view counts as height 0.
        return view?.height ?: 0
    }

    override fun onBackPressed() {
        // The returned removed flag is true exactly when the current user is not joined to the
        // group at the time of going back.
        val isRemoved = presenter.group.isJoinedByCurrentUser
        setGroupRemovedActivityResult(!isRemoved)
        super.onBackPressed()
    }

    private fun setGroupRemovedActivityResult(removed: Boolean) {
        val data = Intent()
        data.putExtra(EXTRA_GROUP_REMOVED, removed)
        setResult(Activity.RESULT_OK, data)
    }

    internal fun onParticipantsAdded(quantity: Int) {
        // Forwards the count of newly added participants to the presenter.
        presenter.addParticipantsQuantity(quantity)
    }

    override fun showGroupNotFound(message: String?) {
        switchToGroupNotFound(message)
    }

    private fun switchToGroupNotFound(message: String?) {
        // The tab strip is hidden in the not-found state, and switchToMain makes it visible again.
        tlGroup.visibility = View.GONE
        tvNotFound.text = message
        switchTo(ViewSwitcherState.GROUP_NOT_FOUND, true)
    }

    override fun switchToMain(animate: Boolean) {
        tlGroup.visibility = View.VISIBLE
        // Restores the tab strip before delegating to the LoadState implementation of
        // switchToMain.
        super<LoadState>.switchToMain(animate)
    }

}
