/*
 * Drives a group screen: start loads the group by id and keeps it, its type, member count and
 * posting rule, then tells the view whether to show a join or leave action. For groups that are
 * not open, a non-member's action instead comes from the invitation progress, looked up by the
 * group's main alias. changeJoinState joins or leaves on the server and, after a leave, reads the
 * participants to learn whether the group is gone. The lateinit group must be loaded before any
 * join change, and blockJoinChange allows only one join or leave request at a time. Load and join
 * errors are logged and shown, with a separate view for group_not_found.
 */
package ru.brivavia.group

import com.amplitude.api.Amplitude
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.ServerError
import ru.brivavia.data.users.GetGroupParticipants
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

class GroupPresenter(
    private val view: View,
    private val loadGroup: LoadGroup,
    private val changeJoinGroupState: ChangeJoinGroupState,
    private val getGroupParticipants: GetGroupParticipants,
    private val getInvitationProgress: GetInvitationProgressUseCase,
    @param:UiThread private val uiScheduler: Scheduler,
    private val groupId: Long
) : SubscriptionsPresenter() {


    fun isNotOfficialGroup() = isNotOfficialGroup

    lateinit var group: Group

    /**
     * Set while a join or leave request runs and cleared when it ends, so repeated taps are
     * ignored meanwhile.
     */
    private var blockJoinChange = false
    private var isNotOfficialGroup = false
    internal var groupType = GroupType.HIDDEN
    /**
     * -1 until the group loads, then the server count, or 0 without stats, and changed locally on
     * join, leave or added participants.
     */
    private var groupMembers = -1
    override fun start() {
        loadGroup()
    }

    fun checkInvitationStatus(
        group: Group,
        isAfterJoin: Boolean = false
    ) {
        // A missing main alias is sent as an empty string, and results are observed on the Android
        // main thread rather than on uiScheduler.
        subscriptions += getInvitationProgress.execute(GetInvitationProgressUseCase.Params(group.mainAlias
            ?: "")).
            observeOn(AndroidSchedulers.mainThread()).
            subscribe({
                view.showInviteSentAction(it.invite, it.join)

                // Here join is true, so changeViewJoinState shows the leave action and does not
                // start another invitation check.
                if (isAfterJoin&&it.join){
                    Timber.i("Resetting content")
                    view.onGroupLoaded(group, it.join, isFresh = true)
                    changeViewJoinState(it.join)
                }
            }, { Timber.e(it) })

    }

    fun loadGroup() {
        subscriptions += loadGroup.execute(groupId).
            observeOn(uiScheduler).
            subscribe({ group ->
                groupType = group.type ?: GroupType.HIDDEN
                // groupType and group are both set before changeViewJoinState because it reads
                // them; a missing type falls back to HIDDEN.
                this@GroupPresenter.group = group
                changeViewJoinState(this.group.isJoinedByCurrentUser)
                isNotOfficialGroup = !group.onlyGroupAdminCanCreatePosts
                groupMembers = group.stats?.members ?: 0
                view.updateGroupDescription(groupType, groupMembers)
                view.onGroupLoaded(group, group.isJoinedByCurrentUser)
            }, this::processError)
    }

    /**
     * Open groups show join or leave at once, while other types ask the invitation progress for a
     * non-member; with isAfterJoin the view also hears of the finished join or leave, with a
     * toast.
     */
    private fun changeViewJoinState(
        isJoinedByCurrentUser: Boolean,
        isAfterJoin: Boolean = false
    ) {
        if (groupType == GroupType.OPEN) {
            if (isJoinedByCurrentUser)
                view.showLeaveAction()
            else if (!isJoinedByCurrentUser)
                view.showJoinAction()
        } else {
            if (isJoinedByCurrentUser)
                view.showLeaveAction()
            else if (!isJoinedByCurrentUser) {
                checkInvitationStatus(group)
            }
        }

        if (isAfterJoin)
            if (isJoinedByCurrentUser)
                view.onJoinGroup(true)
            else if (!isJoinedByCurrentUser)
                view.onLeaveGroup(true)
    }

    fun changeJoinState() {
        // The event is logged before the guard below, so ignored taps are counted too.
        Amplitude.getInstance().logEvent("Group: leaving or joining")
        // Does nothing while a request is running or before the group has loaded, and a group
        // without a main alias cannot change state.
        if (blockJoinChange || !this::group.isInitialized)
            return
        val alias = group.mainAlias ?: return
        blockJoinChange = true
        val join = !group.isJoinedByCurrentUser
        // Emits true when leaving left the group without participants, i.e. the group was removed
        val completable: Single<Boolean> =
            when (join) {
                // A join can never report removal, so its completion is mapped to false.
                true -> changeJoinGroupState.execute(ChangeJoinGroupState.Params(groupId, alias, join)).
                    toSingle {}.
                    map { false }
                false -> changeJoinGroupState.execute(ChangeJoinGroupState.Params(groupId, alias, join)).
                    andThen(getGroupParticipants.execute(GetGroupParticipants.Params(groupId, null))).
                    map { it.users.isEmpty() }
            }

        // Results arrive on uiScheduler, and the block is lifted after either success or error.
        subscriptions += completable.
            observeOn(uiScheduler).
            doAfterTerminate { blockJoinChange = false }.
            subscribe({ wasGroupRemoved ->
                if (wasGroupRemoved)
                    view.onGroupRemoved()
                else {
                    group.isJoinedByCurrentUser = join
                    // For example, 10 members become 11 after a join, or 9 after a leave.
                    if (join) groupMembers++ else groupMembers--
                    view.updateGroupDescription(groupType, groupMembers)
                    changeViewJoinState(join, true)
                    if (!join)
                        // Shown right away for every type; for non-open groups the invitation
                        // check started above may update the actions later.
                        view.showJoinAction()
                }
            }, this::processError)

    }

    fun addParticipantsQuantity(quantity: Int) {
        // The quantity is added as given, so 5 members plus 3 shows 8.
        groupMembers += quantity
        view.updateGroupDescription(groupType, groupMembers)
    }

    private fun processError(error: Throwable) {
        Timber.e(error)
        // Only a ServerError whose errorType equals group_not_found, ignoring case, gets the
        // not-found view.
        if (error is ServerError&& "group_not_found".equals(error.errorType, ignoreCase = true))
            view.showGroupNotFound(error.message)
        else
            view.showError(error.message)
    }

    interface View {

        fun onGroupLoaded(
            group: Group,
            isJoined: Boolean,
            isFresh: Boolean = false
        )

        fun onGroupRemoved()

        fun showError(message: String?)

        fun showGroupNotFound(message: String?)

        fun showJoinAction()

        fun showLeaveAction(visible: Boolean = true)

        fun onJoinGroup(withToast: Boolean)

        fun showInviteSentAction(invite: Boolean, join: Boolean)

        fun updateGroupDescription(groupType: GroupType, groupMembers: Int)

        fun onLeaveGroup(withToast: Boolean)
    }

}
