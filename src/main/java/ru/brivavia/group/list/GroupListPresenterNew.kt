/*
 * Drives a paged group list screen: loadGroups picks one of three loaders, observes on the UI
 * scheduler, maps results to GroupViewModel, asks the view to prefetch image URLs and then hands
 * it the list with an erase flag. The page number curPage and the single getGroups request are
 * shared state, so each new load cancels the previous one. Join, leave and autocomplete run
 * separate requests added to the inherited subscriptions collection. Join and leave show progress
 * and hide it when the request ends. Their errors, like load errors, pass through processError.
 */
package ru.brivavia.group.list

import android.os.Parcelable

import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.databases.GroupsBase
import ru.brivavia.data.network.ServerError
import ru.brivavia.group.ChangeJoinGroupState
import ru.brivavia.group.GroupAutoComplete
import ru.brivavia.group.LoadAllGroups
import ru.brivavia.group.LoadMyGroups
import ru.brivavia.group.LoadUserGroups
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

/**
 * groupClickType fixes what onGroupClick does for the whole screen, and isShowingMyGroups takes
 * precedence over userId when a loader is chosen.
 */
class GroupListPresenterNew(private val view: ru.brivavia.group.list.GroupListPresenterNew.View,
                            private val groupClickType: ru.brivavia.group.list.GroupListPresenterNew.GroupClickType,
                            private val loadAllGroups: LoadAllGroups,
                            private val loadMyGroups: LoadMyGroups,
                            private val loadUserGroups: LoadUserGroups,
                            private val changeJoinGroupState: ChangeJoinGroupState,
                            private val groupAutoComplete: GroupAutoComplete,
                            private val isShowingMyGroups: Boolean,
                            private val userId: Long,
                            @UiThread private val uiScheduler: Scheduler) :
	SubscriptionsPresenter() {

	companion object {
		const val START_PAGE = 1
	}

	/**
	 * Each value maps to exactly one view callback in onGroupClick.
	 */
	enum class GroupClickType {NEED_OPEN_GROUP, NEED_REPOST_IN_GROUP, NEED_PUBLISH_IN_GROUP, NEED_SHARE_IN_GROUP}

	interface View {
		fun onLoadGroupsSuccess(groups: List<GroupViewModel>, isErase: Boolean)
		fun showError(message: String?)
		fun showGroupNotFound(message: String?)
		fun goToGroup(groupId: Long)
		fun repostInGroup(group: GroupViewModel)
		fun publishInGroup(group: GroupViewModel)
		fun shareInGroup(group: GroupViewModel)
		fun onJoinedGroup(groupId: Long)
		fun onLeavedGroup(groupId: Long)
		fun showProgress()
		fun hideProgress()
		fun onAutoCompleteGroupLoaded(searchText: String, groups: List<GroupViewModel>)
		fun prefetch(urls: List<String>)
	}

	/**
	 * Latest page request; loadGroups reads its disposed state before disposing it, so a null or
	 * finished request lets the page advance.
	 */
	private var getGroups: Disposable? = null
	/**
	 * Page number passed to the loaders, starting at START_PAGE; every load with offset 0 resets
	 * it.
	 */
	private var curPage = START_PAGE
	private var groupsBaseMy = GroupsBase("GROUPS_MY")
	private var groupsBaseAll = GroupsBase("GROUPS_ALL")
	/**
	 * These content fields are only stored and returned unchanged by the getter and setter pairs
	 * below.
	 */
	private var textPlainContent: String? = null
	private var imageContent: Parcelable? = null
	private var multipleImageContent: ArrayList<Parcelable>? = null
	private var videoContent: Parcelable? = null
	private var multipleVideoContent: ArrayList<Parcelable>? = null
	private var documentContent: Parcelable? = null
	private var multipleDocumentContent: ArrayList<Parcelable>? = null

	/**
	 * Uses the default offset 0, so the first page is requested and the view's list is replaced.
	 */
	override fun start() {
		loadGroups(isErase = true)
	}

	fun getTextPlainContent() = textPlainContent
	fun setTextPlainContent(value: String?) {
		textPlainContent = value
	}

	fun getImageContent() = imageContent
	fun setImageContent(value: Parcelable?) {
		imageContent = value
	}

	fun getMultipleImageContent() = multipleImageContent
	fun setMultipleImageContent(value: ArrayList<Parcelable>?) {
		multipleImageContent = value
	}

	fun getVideoContent() = videoContent
	fun setVideoContent(value: Parcelable?) {
		videoContent = value
	}

	fun getMultipleVideoContent() = multipleVideoContent
	fun setMultipleVideoContent(value: ArrayList<Parcelable>?) {
		multipleVideoContent = value
	}

	fun getDocumentContent() = documentContent
	fun setDocumentContent(value: Parcelable?) {
		documentContent = value
	}

	fun getMultipleDocumentContent() = multipleDocumentContent
	fun setMultipleDocumentContent(value: ArrayList<Parcelable>?) {
		multipleDocumentContent = value
	}

	/**
	 * Both branches end in a load with offset 0, which sets curPage to START_PAGE before
	 * requesting.
	 */
	fun reloadGroups(reloadPage: Boolean = true) {
		if (reloadPage) curPage = START_PAGE
		loadGroups(isErase = true)
	}

	/**
	 * Groups without an image URL are skipped; three groups with one null imageUrl yield two URLs.
	 */
	fun prefetch(urls: List<GroupViewModel>) = view.prefetch( urls.mapNotNull { it.imageUrl } )

	fun loadGroups(offset: Int = 0, isErase: Boolean) {
		// Any non-zero offset only advances the page; its value is otherwise unused. From the
		// start, three calls with offset 20, each made after the previous one finished, request
		// pages 2, 3 and 4. A call made while a page is still loading requests that page again.
		if (offset == 0) curPage = START_PAGE else if (getGroups?.isDisposed != false) curPage++
		Timber.i("Called loadGroups with isErase=$isErase")
		// Only the newest page can reach the view, because an older request still in flight is
		// cancelled here.
		getGroups?.dispose()
		// userId 0 selects all groups, and any other value selects that user's groups.
		val s = if (isShowingMyGroups) {
			loadMyGroups.execute(curPage)
		} else if (userId == 0L) {
			loadAllGroups.execute(curPage)
		} else {
			loadUserGroups.execute(LoadUserGroups.Parameters(userId, curPage))
		}
		getGroups = s.observeOn(uiScheduler).subscribe(
			{
				// Mapping happens on uiScheduler, after observeOn.
				val list = it.map { it.toViewModel() }
				// Prefetch is requested before the list is shown.
				prefetch(list)
				Timber.i("Loaded all groups: ${it.size}, isShowingMy: $isShowingMyGroups")
				view.onLoadGroupsSuccess(list, isErase)
			},
			this::processError
		)
		// Kept in getGroups for the next call and also registered with the shared subscriptions
		// collection.
		subscriptions.add(getGroups!!)
	}

	fun setGroupState() {
		curPage = START_PAGE
	}

	fun processError(error: Throwable) {
		Timber.e(error)
		// errorType is compared ignoring case, so "GROUP_NOT_FOUND" matches too; any other error,
		// including a ServerError of another type, goes to showError, and the message may be null.
		if (error is ServerError && "group_not_found".equals(error.errorType, true))
			view.showGroupNotFound(error.message)
		else
			view.showError(error.message)
	}

	fun joinGroup(groupId: Long, alias: String) {
		// doAfterTerminate hides progress after either the success or the error callback; join
		// sends true in Params, leave sends false.
		view.showProgress()
		subscriptions += changeJoinGroupState.execute(ChangeJoinGroupState.Params(groupId, alias, true))
			.observeOn(uiScheduler)
			.doAfterTerminate{ view.hideProgress() }
			.subscribe(
				{
					view.onJoinedGroup(groupId)
				},
				this::processError
			)
	}

	fun leaveGroup(groupId: Long, alias: String) {
		view.showProgress()
		subscriptions += changeJoinGroupState.execute(ChangeJoinGroupState.Params(groupId, alias, false))
			.observeOn(uiScheduler)
			.doAfterTerminate{ view.hideProgress() }
			.subscribe(
				{
					view.onLeavedGroup(groupId)
				},
				this::processError
			)
	}

	/**
	 * onTerminate runs after success or failure, so the caller can stop its own indicator; results
	 * are not paged or erased.
	 */
	fun groupAutoComplete(searchText: String, onTerminate: () -> Unit) {
		subscriptions += groupAutoComplete.execute(searchText)
			.observeOn(uiScheduler)
			.doAfterTerminate(onTerminate)
			.subscribe(
				{
					view.onAutoCompleteGroupLoaded(searchText, it.map { it.toViewModel() })
				},
				// autocomplete failures are ignored
				{ }
			)
	}

	/**
	 * The when is exhaustive over GroupClickType, so a new value must be added here.
	 */
	fun onGroupClick(group: GroupViewModel) = when (groupClickType) {
		GroupClickType.NEED_OPEN_GROUP -> view.goToGroup(group.id)
		GroupClickType.NEED_REPOST_IN_GROUP -> view.repostInGroup(group)
		GroupClickType.NEED_PUBLISH_IN_GROUP -> view.publishInGroup(group)
		GroupClickType.NEED_SHARE_IN_GROUP -> view.shareInGroup(group)
	}

}
