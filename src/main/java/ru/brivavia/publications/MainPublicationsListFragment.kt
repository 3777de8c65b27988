/*
 * Shows the main feed of posts in a RecyclerView and turns taps on posts, polls, attachments,
 * stories and menus into presenter calls or started activities. The adapter list has a fixed
 * layout: index 0 holds the stories item, index 1 the chosen feed type, and posts follow, which
 * the methods that insert, replace or remove by position rely on. The presenter is built once in
 * onCreate and drives the screen through View methods such as onStartDataLoaded,
 * showMorePublications, changePost and deletePublication, while user actions are forwarded back to
 * it. Screens opened for a result return through onActivityResult, which reloads the feed,
 * refreshes one post or marks stories as viewed depending on the request code. A download-complete
 * receiver is registered in onStart and removed in onStop.
 */
package ru.brivavia.publications

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.amplitude.api.Amplitude

import org.jetbrains.anko.toast

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

import ru.brivavia.base.BaseFragment
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.FabClickListener
import ru.brivavia.base.extensions.DimensionUtils
import ru.brivavia.base.pagination.InfiniteScrollListener
import ru.brivavia.base.pagination.LoadMoreDelegate
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.chat.share.ShareActivity
import ru.brivavia.complaint.ComplaintActivity
import ru.brivavia.data.messenger.MessengerRepository
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.deeplinks.DeeplinksActivity
import ru.brivavia.fullscreenimage.FullScreenActivity
import ru.brivavia.fullscreenimage.FullscreenData
import ru.brivavia.group.Group
import ru.brivavia.group.GroupActivity
import ru.brivavia.group.docs.wiki.WikiActivity
import ru.brivavia.group.list.GroupsListActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.search.SearchActivity
import ru.brivavia.network.response.announcements.Announcement
import ru.brivavia.network.response.announcements.AnnouncementSource
import ru.brivavia.publications.announcements.AnnouncementViewActivity
import ru.brivavia.publications.delegates.PublicationDelegate
import ru.brivavia.publications.delegates.PublicationsTypeDelegate
import ru.brivavia.publications.delegates.announcements.StoriesDelegate
import ru.brivavia.publications.poll.details.PollDetailsActivity
import ru.brivavia.publications.post.EditPostActivity
import ru.brivavia.publications.publication.EventToCalendarIntentCreator
import ru.brivavia.publications.publication.PublicationActivity
import ru.brivavia.user.profile.UserProfileActivity
import ru.brivavia.user.reward.RewardInfoActivity
import ru.brivavia.users.User
import ru.brivavia.utils.ThemeManager
import ru.brivavia.utils.helpers.ItemDividerDecorator
import ru.kingdom.R

import timber.log.Timber

@RuntimePermissions
class MainPublicationsListFragment :
	BaseFragment(),
	LoadState,
	MainPublicationsListPresenter.View,
	PublicationDelegate.Callback,
	PublicationDelegate.ListCallback,
    FabClickListener,
	StoriesDelegate.Callback {

	/**
	 * Created in initRVOnViewCreated and reset by resetAdapter so a new feed starts paging from
	 * scratch.
	 */
	private lateinit var paginationListener: InfiniteScrollListener
	/**
	 * Holds the stories item at index 0, the feed type at index 1 and then the posts; a new
	 * instance is built in initRVOnCreate on each onViewCreated.
	 */
	private lateinit var adapter: DelegationAdapter
	/**
	 * Kept as a field so onStartDataLoaded can set myUserId on it and clearReadMoreStates can
	 * reach it.
	 */
	private lateinit var publicationsDelegate: PublicationDelegate
	/**
	 * Source of baseUrl and apiUrl for share links; set in onCreate before any share action can
	 * run.
	 */
	lateinit var settings: NetworkSettings
	private lateinit var presenter: MainPublicationsListPresenter

	override lateinit var tvErrorMessage: TextView
	override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
	private lateinit var attachmentRouter: AttachmentRouter

	/**
	 * Looked up on every access, so it is only valid while the fragment has a view.
	 */
	override val mainView: View
		get() = requireView().findViewById<SwipeRefreshLayout>(R.id.srlPublications)

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// Without this call onCreateOptionsMenu is never invoked and the search action does not
		// appear.
		this.setHasOptionsMenu(true)
		return inflater.inflate(R.layout.fragment_main_publications_list, container, false)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The fragment instance, and with it the presenter built below, survives configuration
		// changes instead of being recreated.
		retainInstance = true

		// Attachments the router sends to download go through the generated permission wrapper,
		// which reaches downloadFile only once storage write permission is granted.
		attachmentRouter = AttachmentRouter { _, attachment ->
			downloadFileWithPermissionCheck(attachment)
		}

		Amplitude.getInstance().logEvent("Opened MainPublicationsList")
		settings = Injection.provideNetworkSettings(context!!)

		val getMyOfflineUser = Injection.provideGetMyOfflineUser(activity!!)
		val getUserPublications = Injection.provideGetUserPublications()
		val getAllPublications = Injection.provideGetAllPublications()
		val getMyFollowingPublications = Injection.provideGetMyFollowingPublications()
		val getRecommendedPublications = Injection.provideGetRecommendedPublications()
		val updateFeedType = Injection.provideUpdateFeedType()
		val deletePublication = Injection.provideDeletePublication()
		val likePublication = Injection.providePostLikeChange()
		val voteForPoll = Injection.provideChangePollVote()
		val getEditedPost = Injection.provideGetEditedPost(activity!!)
		val downloadFile = Injection.provideDownloadFile(activity!!)
		val savePostStartRequestType = Injection.provideSavePostStartRequestType(activity!!)
		val getPostStartRequestType = Injection.provideGetPostStartRequestType(activity!!)
		val getAnnouncements = Injection.provideGetAnnouncements()
        val getOfflineState = Injection.provideGetOfflineState(activity!!)
        val updateVotedOptions = Injection.provideUpdateVotedOptions()
        val addNewPollOption = Injection.provideAddOption()

        val scheduler = Injection.uiScheduler

		// The presenter receives this fragment as its view plus every use case; the UI scheduler
		// is passed so results can reach the view methods on the main thread.
		presenter = MainPublicationsListPresenter(
			this,
			getMyOfflineUser,
			getUserPublications,
            getAllPublications,
			getMyFollowingPublications,
			getRecommendedPublications,
			updateFeedType,
			deletePublication,
			likePublication,
			voteForPoll,
			getEditedPost,
			downloadFile,
			savePostStartRequestType,
			getPostStartRequestType,
			getAnnouncements,
            getOfflineState,
            updateVotedOptions,
            addNewPollOption,
			scheduler
		)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Must run before initRVOnViewCreated, which attaches the adapter built here; both need
		// requireView, so neither can move to onCreate.
		initRVOnCreate()
		requireView().findViewById<SwipeRefreshLayout>(R.id.srlPublications)
			.setColorSchemeResources(ThemeManager.accentColor)
		initCrossFadeAnimator()
		addLoadAndErrorViews(activity!!)

		initRVOnViewCreated()
		// The first load starts only when the list is empty: the loading state is shown, then
		// presenter.start fetches the start data that arrives in onStartDataLoaded.
		if (adapter.isEmpty()) {
			switchToLoad(true)
			presenter.start()
		}
		setListeners()
	}

	/**
	 * Image prefetching uses the RecyclerView's context, so it needs the view to exist.
	 */
	override fun prefetch(urls: List<String?>) {
		with(requireView().findViewById<RecyclerView>(R.id.rvPublications).context) {
			ImageLoader.prefetch(this, urls)
		}
	}

	private fun initRVOnCreate() {
		adapter = DelegationAdapter()
		val context = activity!!
		val rvPublications = requireView().findViewById<RecyclerView>(R.id.rvPublications)
		publicationsDelegate = PublicationDelegate(
			context,
			this,
			this,
			recyclerView = rvPublications
		)
		// One delegate is registered for each kind of item placed in the list: the stories item,
		// posts, the feed type header (with callbacks for the type picker and for writing a new
		// post) and the load-more row.
		adapter
			.delegatesManager
			.addDelegate(StoriesDelegate(context, this))
			.addDelegate(publicationsDelegate)
			.addDelegate(PublicationsTypeDelegate(context, { onFeedTypeClick(it) }, { openNewPost() }))
			.addDelegate(LoadMoreDelegate())
	}

	/**
	 * Rebuilds the post with new poll data; voting is blocked and the revote button shown as soon
	 * as any option is voted, e.g. options voted [false, true, false] gives true for both flags,
	 * and all false gives false.
	 */
	override fun changePoll(adapterPosition: Int, pollData: Post.PollData, isRepost: Boolean) {
		val post = adapter.items[adapterPosition] as Post
		val newPost =
			if (!isRepost) {
				post.copy(
					pollData = pollData,
					isVotingBlocked = pollData.options.map { it.votes.isVoted }.contains(true),
					isShowingRevoteButton = pollData.options.map { it.votes.isVoted }.contains(true)
				)
			} else {
				// A repost's poll lives in its first shared message, so only that copy is updated
				// and the shared list is rebuilt with it as the single entry.
				val newRepost = post.sharedMessages.data[0].copy(pollData = pollData)
				post.copy(
					sharedMessages = post.sharedMessages.copy(data = listOf(newRepost)),
					isVotingBlocked = pollData.options.map { it.votes.isVoted }.contains(true),
					isShowingRevoteButton = pollData.options.map { it.votes.isVoted }.contains(true)
				)
			}
		// The row is redrawn explicitly after the item at the same position is swapped.
		adapter.replace(newPost, adapterPosition)
		adapter.notifyItemChanged(adapterPosition)
	}

	/**
	 * Flattens the stories item into pages: each source contributes its whole announcement list,
	 * then each standalone story becomes a one-element list; e.g. two sources with 3 and 1
	 * announcements plus two stories give [[a,b,c],[d],[s1],[s2]].
	 */
	private fun getListOfAllAnnouncements(): List<List<Announcement>> {
		// The cast requires index 0 to hold the stories item; otherwise a ClassCastException is
		// thrown.
		val storiesDelegateItem = adapter.getItem(0) as StoriesDelegate.Item
		return (storiesDelegateItem.sources?.map { it.announcements } ?: emptyList()) +
			(storiesDelegateItem.announcements?.map { listOf(it) } ?: emptyList())
	}

	/**
	 * The clicked position is handed on together with the flattened pages; the result comes back
	 * under REQUEST_VIEW_ANNOUNCEMENT, where viewed flags are updated.
	 */
	override fun onAnnouncementSourceClick(announcementSource: AnnouncementSource, position: Int) {
		Amplitude.getInstance().logEvent("MainPublicationsList: clicked on source")
		startActivityForResult(
			AnnouncementViewActivity.toAnnouncementsList(
				getListOfAllAnnouncements(),
				position,
				context!!
			),
			REQUEST_VIEW_ANNOUNCEMENT
		)
	}

	/**
	 * Opens the same viewer as a source click, with the same flattened pages and the clicked
	 * position.
	 */
	override fun onAnnouncementClick(announcement: Announcement, position: Int) {
		Amplitude.getInstance()
			.logEvent("MainPublicationsList: clicked on announcement")
		startActivityForResult(
			AnnouncementViewActivity.toAnnouncementsList(
				getListOfAllAnnouncements(),
				position,
				context!!
			),
			REQUEST_VIEW_ANNOUNCEMENT
		)
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.menu_publications, menu)
		super.onCreateOptionsMenu(menu, inflater)
	}

	/**
	 * Only the search action is handled here; other items go to the superclass.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean =
		when (item.itemId) {
			R.id.action_search -> {
				openSearch()
				true
			}
			else -> super.onOptionsItemSelected(item)
		}

	private fun openSearch() {
		startActivity(SearchActivity.createIntent(activity!!))
	}

	private fun initRVOnViewCreated() {
		val rvPublications = requireView().findViewById<RecyclerView>(R.id.rvPublications)
		// Change animations are turned off on the next line, so notifyItemChanged after a like or
		// vote redraws the row without a cross-fade.
		rvPublications.layoutManager = LinearLayoutManager(activity)
		(rvPublications.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
		rvPublications.adapter = adapter
		paginationListener = InfiniteScrollListener(
			rvPublications,
			adapter
		) {
			// Paging is requested only once the list holds at least one Post, so a list with only
			// the header items never calls loadPublications.
			if (adapter.items.lastOrNull { it is Post } != null) {
				paginationListener.showProgressIndicator()
				presenter.loadPublications()
			}
		}
		// Dividers use the gray divider color with sizes in dp.
		rvPublications.addItemDecoration(createItemDivider())
		rvPublications.addOnScrollListener(paginationListener)
	}

	private fun setListeners() {
		requireView().findViewById<SwipeRefreshLayout>(R.id.srlPublications)
			.setOnRefreshListener {
				// Pull-to-refresh reloads the start data; onStartDataLoaded then turns the refresh
				// indicator off.
				presenter.reloadStartData()
			}
	}

    /**
     * Opened for a result so REQUEST_NEW_POST can reload the feed when the editor returns
     * RESULT_OK.
     */
    fun openNewPost() {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on FAB")
        startActivityForResult(EditPostActivity.createPost(context!!), REQUEST_NEW_POST)
    }

	/**
	 * Poll details open only for posts whose own pollData is set.
	 */
	override fun onDetailsClick(position: Int) {
		Amplitude.getInstance().logEvent("MainPublicationsList: clicked on poll details")
		val post = adapter.items[position] as Post
		post.pollData?.let {
			startActivity(PollDetailsActivity.createIntent(context!!, it, post.id))
		}
	}

	override fun onPostClick(position: Int) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on post")
		startPostActivity(adapter.items[position] as Post)
	}

	override fun onRepostClick(position: Int) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on repost")
		// A repost click opens the first shared message rather than the wrapping post.
		startPostActivity((adapter.items[position] as Post).sharedMessages.data[0])
	}

	private fun startPostActivity(post: Post) {
		Timber.i("Post: $post")
		// Opened for a result so onActivityResult can drop or refresh this post when the screen
		// closes.
		startActivityForResult(
			PublicationActivity.createIntent(activity!!, post.id),
			REQUEST_PUBLICATION
		)
	}

	/**
	 * Opens the group of the first shared message; nothing happens when it has no group or group
	 * id.
	 */
	override fun onRepostGroupClick(position: Int) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on repost group")
		(adapter.items[position] as Post).sharedMessages.data[0].group?.id?.let(::startGroupActivity)
	}

	override fun onGroupClick(position: Int) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on group")
		(adapter.items[position] as Post).group?.id?.let(::startGroupActivity)
	}

	private fun startGroupActivity(groupId: Long) {
		startActivity(
			GroupActivity.createIntent(activity!!, groupId)
		)
	}

	/**
	 * The layout manager is set in initRVOnViewCreated, so the non-null assertion holds once the
	 * view exists.
	 */
	override fun scrollToPos(position: Int) {
		with(requireView().findViewById<RecyclerView>(R.id.rvPublications)) {
			layoutManager!!.scrollToPosition(position)
		}
	}

	override fun onWikiClick(wikiShort: AttachedWikiesShort) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on wiki")
		startActivity(WikiActivity.createIntent(activity!!, wikiShort.id, wikiShort.name))
	}

	/**
	 * The post and its position go to the presenter, which decides how to submit the vote.
	 */
	override fun onVoteButtonClick(position: Int) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on voting button")
		val post = adapter.items[position] as Post
		presenter.onVoteButtonClick(post, position)
	}

	override fun onAddNewVariant(text: String, adapterPosition: Int) {
        Amplitude.getInstance().logEvent("MainPublicationsList: adding poll option")
		// The presenter adds the option to the shared message when the post is a repost.
		val post = adapter.items[adapterPosition] as Post
		presenter.addNewPollOption(post, text, adapterPosition)
	}

	override fun onPollOptionClick(
		clickedItem: Any,
		options: List<Int>,
		optionIndex: Int,
		adapterPosition: Int,
		pollOptionsManager: PollOptionsManager,
		isRepost: Boolean
    ) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on poll option")
        val post = adapter.items[adapterPosition] as Post
        // Clicks on a poll that is already locked are ignored.
        if (post.isVotingBlocked)
            return
        // For a repost the poll and its id come from the first shared message, but flags below are
        // set on the outer post shown in the row.
        val postToVote = if (isRepost) post.sharedMessages.data[0] else post
		val pollData = postToVote.pollData!!
		presenter.changeVoteState(
			post = postToVote,
			options = options,
			clickedItem = clickedItem,
			optionIndex = optionIndex,
			adapterPosition = adapterPosition,
			pollOptionsManager = pollOptionsManager,
			isRepost = isRepost,
			isMultipleChoice = pollData.isMultipleChoice
		)
		// A single-choice poll is locked right after one pick and the revote button appears; the
		// post is changed in place, so the row must be notified to redraw. Multiple-choice polls
		// stay open for further clicks.
		if (!postToVote.pollData!!.isMultipleChoice) {
			post.isShowingRevoteButton = true
			post.isVotingBlocked = true
			adapter.notifyItemChanged(adapterPosition)
		}
	}

	override fun onAddEventToCalendarClick(position: Int) {
		val post = adapter.items[position] as Post
		post.eventData?.let {
			startActivity(EventToCalendarIntentCreator.createIntent(it))
		}
	}

	/**
	 * Each menu entry reloads the feed with its type; reloadPublications ignores the type already
	 * shown.
	 */
	private fun onFeedTypeClick(view: View) {
		val popupMenu = PopupMenu(activity!!, view, Gravity.LEFT)
		val popup = popupMenu.menu

		popup.add(PublicationsType.RECOMMENDED.toString())
			.setOnMenuItemClickListener {
				reloadPublications(PublicationsType.RECOMMENDED)
				true
			}

		popup.add(PublicationsType.MY.toString())
			.setOnMenuItemClickListener {
				reloadPublications(PublicationsType.MY)
				true
			}

		popup.add(PublicationsType.ALL.toString())
			.setOnMenuItemClickListener {
				reloadPublications(PublicationsType.ALL)
				true
			}

		popup.add(PublicationsType.FOLLOWING.toString())
			.setOnMenuItemClickListener {
				reloadPublications(PublicationsType.FOLLOWING)
				true
			}
		popupMenu.show()
	}

	/**
	 * Swaps the stories item at index 0 for one built from the new sources and stories.
	 */
	override fun loadSourcesAndStories(
		sources: List<AnnouncementSource>?,
		stories: List<Announcement>?
	) {
		adapter.replace(getStoriesDelegateItem(sources, stories), 0)
	}

	private fun getStoriesDelegateItem(
		sources: List<AnnouncementSource>?,
		stories: List<Announcement>?
	) =
		StoriesDelegate.Item(stories, sources)

	override fun onUserClick(position: Int) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on user")
		startUserProfileActivity((adapter.items[position] as Post).author.id)
	}

	override fun onUserClick(user: Post.UserShortInfo) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on user")
		startUserProfileActivity(user.id)
	}

	private fun startUserProfileActivity(userId: Long) {
		startActivity(UserProfileActivity.createIntent(activity!!, userId))
	}

	override fun onRepostUserClick(position: Int) {
		val repost =
			(adapter.items[position] as Post)
				.sharedMessages
				.data[0]
		startActivity(UserProfileActivity.createIntent(activity!!, repost.author.id))
	}

	/**
	 * Choosing the current type does nothing; otherwise every item after index 0 is removed,
	 * keeping the stories item, and the presenter loads the new type.
	 */
	private fun reloadPublications(publicationsType: PublicationsType) {
		if (publicationsType == presenter.publicationsType) {
			return
		}
		switchToLoad()
		resetAdapter(false)
		presenter.handlePublicationsTypeUpdate(publicationsType)
	}

	private fun createItemDivider() =
		ItemDividerDecorator(
            ContextCompat.getColor(context!!, R.color.gray_divider),
            DimensionUtils.getDp(10f),
            Rect(0, DimensionUtils.getDp(5f), 0, DimensionUtils.getDp(5f))
        )


	/**
	 * Rebuilds the whole list from the start data: clears it, records the user id the publication
	 * delegate uses, adds the headers when online, then appends the posts.
	 */
	override fun onStartDataLoaded(
		user: User,
		publications: List<Post>,
		publicationsType: PublicationsType,
		sources: List<AnnouncementSource>?,
		stories: List<Announcement>?,
		isOffline: Boolean
	) {
		try {
			// Safe calls because the view may be gone by the time the data arrives.
			view
				?.findViewById<SwipeRefreshLayout>(R.id.srlPublications)
				?.isRefreshing = false
			resetAdapter(true)
			publicationsDelegate.myUserId = user.id
            // Offline the stories and feed type headers are not added, so the list holds only
            // posts and nothing sits at indices 0 and 1.
            if (!isOffline) {
				clearPreviouslyAdded()
				// Stories go in at 0 and the type at 1 before the posts are appended, keeping the
				// fixed index layout.
				adapter.add(getStoriesDelegateItem(sources, stories), 0)
				adapter.add(publicationsType, 1)
				Timber.i("Setting stories and type")
			}
			showMorePublications(publications)
		} catch (e: Exception) {
			Timber.i("Some error happened")
			Timber.e(e)
			Toast.makeText(context, e.localizedMessage, Toast.LENGTH_SHORT).show()
		}
	}

	/**
	 * showContent and showLoading run the cross-fade with the argument true, unlike the plain
	 * calls used elsewhere.
	 */
	override fun showContent() {
		switchToMain(true)
	}

	override fun showLoading() {
		switchToLoad(true)
	}

	/**
	 * Removes both header items: the first remove drops the stories item, and the second drops the
	 * feed type, which has shifted to index 0.
	 */
	private fun clearPreviouslyAdded() {
		if (adapter.items.size > 0 &&
			adapter.items[0] is StoriesDelegate.Item) {
			adapter.remove(0)
			adapter.remove(0)
		}
	}

	/**
	 * Replaces the feed type at index 1 when one is there; otherwise inserts it at 1, shifting
	 * later items down.
	 */
	override fun updatePublicationsType(publicationsType: PublicationsType) {
		if (adapter.items.size > 1 && adapter.items[1] is PublicationsType) {
			adapter.remove(1)
		}
		adapter.add(publicationsType, 1)
	}

	/**
	 * The link points at the post's details page on baseUrl; with no apiUrl it goes to the
	 * external messenger app's share screen, otherwise to the in-app ShareActivity.
	 */
	fun share(post: Post) {
		val url = "${settings.baseUrl}/UserItems/Details/${post.id}"
		val shareIntent =
			if (settings.apiUrl == null) {
				getSharingChatIntent(context!!, url)
			}
			else {
				ShareActivity.createTextIntent(context!!, url)
			}
		startActivity(shareIntent)
	}

	/**
	 * Offers three ways to share: repost into a group (opened for a result so the feed reloads),
	 * send to chat, or any app through the system chooser.
	 */
	override fun onItemShareClick(view: View, position: Int) {
		val popupMenu = PopupMenu(activity!!, view, Gravity.RIGHT)
		val post = (adapter.items[position] as Post)

		popupMenu
			.menu
			.add(getString(R.string.publication_share))
			.setOnMenuItemClickListener {
				startActivityForResult(
					GroupsListActivity.forRepostInGroup(activity!!, post.id),
					REQUEST_SHARE_POST
				)
				true
			}

		popupMenu
			.menu
			.add(getString(R.string.publication_share_to_chat))
			.setOnMenuItemClickListener {
				share(post)
				true
			}

		popupMenu
			.menu
			.add(getString(R.string.publication_share_somewhere_else))
			.setOnMenuItemClickListener {
				// Builds the same details link as share and hands it to whatever app accepts plain
				// text.
				val url = "${settings.baseUrl}/UserItems/Details/${post.id }"
				val sendIntent: Intent = Intent().apply {
					action = Intent.ACTION_SEND
					putExtra(Intent.EXTRA_TEXT, url)
					type = "text/plain"
				}

				startActivity(Intent.createChooser(sendIntent, null))
				true
			}

		popupMenu.show()
	}

	/**
	 * Unlocks the poll and hides the revote button first so the row redraws at once, then sends an
	 * empty option list to the presenter.
	 */
	private fun revote(post: Post, position: Int) {
		post.isVotingBlocked = false
		post.isShowingRevoteButton = false
		adapter.notifyItemChanged(position)
		// The empty option list sends the cleared vote. The last flag is true when the poll
		// belongs to the shared message, which has no pollData on the outer post; the vote then
		// goes to the shared message's id.
		val isRepost = post.pollData == null
		val pollPostId = if (isRepost) post.sharedMessages.data[0].id else post.id
		presenter.votePost(pollPostId, emptyList(), isRepost, position)
	}

	/**
	 * The menu is built from the post's flags: edit and delete need isShowingMenu plus their own
	 * flag, revote follows isShowingRevoteButton, and complaint appears only for posts the user
	 * did not write.
	 */
	override fun onItemMenuClick(view: View, position: Int) {
		val post = adapter.items[position] as Post
		val menu = PopupMenu(activity!!, view, Gravity.RIGHT)
		if (post.isShowingMenu) {
			if (post.isEditable) {
				menu.menu
					.add(getString(R.string.publication_edit))
					.setOnMenuItemClickListener {
						startActivityForResult(
							EditPostActivity.editPost(context!!, post.id),
							REQUEST_EDIT_POST
						)
						true
					}
			}
			if (post.canDeletePost) {
				menu.menu
					.add(getString(R.string.publication_delete))
					.setOnMenuItemClickListener {
						// Deletion asks for confirmation; only OK sends the post id and its
						// current position to the presenter.
						AlertDialog
							.Builder(activity!!)
							.setMessage(R.string.publication_delete_question)
							.setNegativeButton(android.R.string.cancel, null)
							.setPositiveButton(android.R.string.ok) { _, _ ->
								presenter.deletePublication(post.id, position)
							}
							.show()
						true
					}
			}
		}
		if (post.isShowingRevoteButton) {
			menu.menu
				.add(getString(R.string.publication_revote))
				.setOnMenuItemClickListener {
					revote(post, position)
					true
				}
		}

		if (!presenter.isAuthorMyUser(post)) {
			menu.menu
				.add(getString(R.string.publication_complain))
				.setOnMenuItemClickListener {
					// Complaints open a separate screen keyed by the post id.
					startActivity(ComplaintActivity.openPostComplaint(context!!, post.id))
					true
				}
		}
		menu.show()
	}

	/**
	 * Focus is requested at once, but the keyboard is shown 200 ms later through postDelayed on
	 * the same view.
	 */
	override fun focusedCallback(view: View?) {
		Timber.i("Called focusedCallback")
		view?.let {
			view.requestFocus()
			view.postDelayed({
				val keyboard =
					activity!!.getSystemService(
						Context.INPUT_METHOD_SERVICE
					) as InputMethodManager
				keyboard.showSoftInput(view, 0)
			}, 200)
		}
	}

	override fun onLikeClick(position: Int) {
		val post = adapter.items[position] as Post
		presenter.changeLikeState(post, position)
	}

	/**
	 * Positions outside 0 until itemCount are ignored, so a stale or -1 position changes nothing;
	 * the item is replaced without a notify call here.
	 */
	override fun changePost(adapterPos: Int, post: Post) {
		if (adapterPos < adapter.itemCount && adapterPos > -1)
			adapter.replace(post, adapterPos)
	}

	/**
	 * Removes the row the presenter reports as deleted, by position.
	 */
	override fun deletePublication(adapterPos: Int) {
		adapter.remove(adapterPos)
	}

	override fun onFileAttachmentClick(attachment: Attachment) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on fileAttachment")
		attachmentRouter.process(context!!, attachment)
	}

	/**
	 * Reached through the generated wrapper only after the permission check; attachments without a
	 * url are skipped, otherwise a toast confirms the queued download.
	 */
	@NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	fun downloadFile(attachment: Attachment) {
        Amplitude.getInstance().logEvent("MainPublicationsList: download file")
		attachment.url?.let {
			activity!!.toast(getString(R.string.file_download_added_queue, attachment.name))
			presenter.downloadFile(it, attachment.name)
		}
	}

	/**
	 * A denied request only shows an explanation toast.
	 */
	@OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	fun onDeniedForAttachFile() {
		activity!!.toast(R.string.publications_alert_permission_explanation_storage)
	}

	/**
	 * When the system will no longer ask, a dialog offers to open the app settings so the
	 * permission can be granted there.
	 */
	@OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	fun onNeverForFileRead() {
		AlertDialog.Builder(activity!!)
			.setMessage(getString(R.string.publications_alert_permission_explanation_storage))
			.setPositiveButton(getString(R.string.permissions_alert_open_settings)) { _, _ ->
				ContextUtils.openAppSettings(context!!)
			}
			.setCancelable(true)
			.show()
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<String>,
		grantResults: IntArray
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// Passes the result to the generated PermissionsDispatcher handler, which calls
		// downloadFile or one of the two methods above.
		onRequestPermissionsResult(requestCode, grantResults)
	}

	/**
	 * Attachments without image data are skipped, and pos is passed unchanged as the starting
	 * index into the collected list.
	 */
	override fun onImageAttachmentClick(images: List<Attachment>, pos: Int) {
		val imagesUrls = ArrayList<FullscreenData>()
		for (image in images) {
			// Отсекает вложения, которые не являются картинками
			val imageData = image.image ?: continue
			// A large image url is required for every image attachment; a null one throws.
			imagesUrls.add(FullscreenData(imageData.urlLarge!!, imageData.urlSmall))
		}
		startActivity(FullScreenActivity.createIntent(context!!, imagesUrls, pos))
	}

	/**
	 * Banner posts open their target link; other announcement posts open their image full screen.
	 */
	override fun onAnnouncementImageClick(position: Int) {
		val post = adapter.items[position] as Post
		if (post.targetBanner != null) {
            Amplitude.getInstance().logEvent("MainPublicationsList: clicked on banner")
			val link = post.targetBanner!!.url
			Timber.i("Url in banner: $link")
			val baseUrl = Injection.provideNetworkSettings(context!!).baseUrl
			val url = baseUrl ?: "@#\$23412"
			val parsedLink = Uri.parse(link)
			// Links containing the base URL are routed into the app's deeplink screen; any other
			// link is opened with ACTION_VIEW.
			val intent = if (link.contains(url))
				DeeplinksActivity.createIntent(context!!, parsedLink)
			else
				Intent(Intent.ACTION_VIEW, parsedLink)
			// Starting the activity can fail, for example when no app handles the link, so the
			// error is logged instead of crashing.
			try {
				startActivity(intent)
			} catch (e: Exception) {
				Timber.e(e)
			}
		}
		else {
            Amplitude.getInstance().logEvent("MainPublicationsList: clicked on announcement image")
			// Only the one announcement image is shown, at index 0; a null large image url throws.
			post.announcementImages?.let {
				startActivity(
					FullScreenActivity.createIntent(
						context!!,
						arrayListOf(
							FullscreenData(
								it.largeImage!!,
								it.smallImage
							)
						),
						0
					)
				)
			}
		}
	}

	/**
	 * Shows the announcement image of the first shared message full screen, if it has one.
	 */
	override fun onRepostAnnouncementImageClick(position: Int) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on repost announcement")
		val post = adapter.items[position] as Post
		post.sharedMessages.data[0].announcementImages?.let {
			startActivity(
				FullScreenActivity.createIntent(
					context!!,
					arrayListOf(FullscreenData(it.largeImage!!, it.smallImage)),
					0
				)
			)
		}
	}

    /**
     * Used both for paging results and by onStartDataLoaded: hides the paging spinner, appends the
     * posts, redraws the whole list and shows the content state.
     */
    override fun showMorePublications(publications: List<Post>) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on show more")
        paginationListener.hideProgressIndicator()
        adapter.addAll(publications)
        adapter.notifyDataSetChanged()
        switchToMain()
    }

	/**
	 * Announcements are reloaded after the viewer closes whatever the result code; every other
	 * branch below runs only on RESULT_OK.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == REQUEST_VIEW_ANNOUNCEMENT) {
			presenter.loadAnnouncements()
		}
		if (resultCode != Activity.RESULT_OK)
			return
		when (requestCode) {
			// Sharing, a group list result and a new post all reload the whole feed from the
			// start.
			REQUEST_SHARE_POST, REQUEST_GROUP_LIST, REQUEST_NEW_POST -> reloadAction()
			REQUEST_VIEW_ANNOUNCEMENT -> {
				try {
					// Marks announcements whose ids are among the viewed ids, both standalone
					// stories and those inside sources; a missing array or a non-stories item at 0
					// throws, and the error is only logged.
					val viewedStories = data?.getLongArrayExtra("EXTRA_STORIES_VIEWED")
					val storiesDelegateItem = adapter.getItem(0) as StoriesDelegate.Item
					Timber.i("Viewed stories: $viewedStories")
					storiesDelegateItem.announcements?.forEach {
						if (it.id in viewedStories!!) {
							it.isViewed = true
						}
					}
					storiesDelegateItem.sources?.forEach { source ->
						source.announcements.forEach {
							if (it.id in viewedStories!!) {
								it.isViewed = true
							}
						}
					}
				} catch (e: Exception) {
					Timber.e(e)
				}
			}
			REQUEST_PUBLICATION -> {
				// A missing deleted flag counts as not deleted.
				val isDeleted: Boolean =
					PublicationActivity.unpackIsPostDeleted(data) ?: false
				val postId =
					PublicationActivity.unpackPostId(data)
				val post =
					adapter.items.firstOrNull { it is Post && it.id == postId }
				// When no post matches, indexOf is given null and returns -1 as long as the list
				// holds no null.
				val position = adapter.items.indexOf(post)
				if (isDeleted) {
					// Deleted posts are removed only when still found in the list, then processing
					// stops.
					if (position >= 0) adapter.remove(position)
					return
				}
				// A missing post id is sent as -1; the presenter gets the position as found, which
				// may be -1.
				presenter.changeClosedPublication(postId ?: -1, position)
			}
			REQUEST_EDIT_POST -> {
				val postId =
					EditPostActivity.unpackPostId(data)
				val post =
					adapter.items.firstOrNull { it is Post && it.id == postId }
				val position = adapter.items.indexOf(post)
				// After editing, the presenter is asked to refresh that post at its current
				// position, with -1 for a missing id.
				presenter.changeClosedPublication(postId ?: -1, position)
			}
		}
	}

	override fun onDestroy() {
		// The presenter is stopped before the fragment is destroyed.
		presenter.stop()
		super.onDestroy()
	}

	/**
	 * true empties the list completely; false keeps only the stories item at index 0. Both reset
	 * the paging listener's state.
	 */
	private fun resetAdapter(isStartDataReloaded: Boolean) {
		paginationListener.resetState()
		if (isStartDataReloaded) {
			adapter.clear()
		}
		else {
			// Removes from the end downward so earlier indices do not shift; with 5 items it
			// removes 4, 3, 2, 1 and keeps index 0.
			for (pos in adapter.itemCount - 1 downTo 1) {
				adapter.remove(pos)
			}
		}
	}

	/**
	 * Shows loading, clears everything and asks the presenter for fresh start data.
	 */
	override fun reloadAction() {
		switchToLoad()
		resetAdapter(true)
		presenter.reloadStartData()
	}

	override fun showError(message: String?) {
		tvErrorMessage.text = message
		switchToError()
	}

	/**
	 * Reuses the error text view for the fixed empty-result message.
	 */
	override fun showEmpty() {
		tvErrorMessage.text = "Ничего не найдено"
		switchToEmpty()
	}

	override fun onFabClick(fabView: View, group: Group?) {
        // Like openNewPost, REQUEST_NEW_POST reloads the whole feed, so the new post shows.
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on FAB")
		// Same as openNewPost: REQUEST_NEW_POST reloads the whole feed, so the new post shows.
		startActivityForResult(EditPostActivity.createPost(context!!), REQUEST_NEW_POST)
	}

	/**
	 * The badge comes from the first shared message for reposts; a missing badge throws.
	 */
	override fun onBadgeClick(position: Int, isRepost: Boolean) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on badge")
		val post = adapter.items[position] as Post
		val badgeId = if (isRepost) post.sharedMessages.data[0].attachedBadge!!.id
						else post.attachedBadge!!.id
		startActivity(RewardInfoActivity.createIntent(activity!!, badgeId))
	}

	override fun onLinkClick(position: Int, isRepost: Boolean) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on link")
		// Picks the first shared message for reposts and the post itself otherwise; nothing opens
		// when it has no link url.
		val item =  (adapter.getItem(position) as Post).run {
			if (isRepost)
				sharedMessages.data[0]
			else
				this
		}
		item.attachedLink?.url?.let {
			ContextUtils.showBrowserLink(context!!, it)
		}
	}

	/**
	 * Delegates to the publication delegate, which holds those states.
	 */
	override fun clearReadMoreStates() {
		publicationsDelegate.clearViewMoreStates()
	}

	/**
	 * Registered here and unregistered in onStop, so the receiver is active only while the
	 * fragment is started.
	 */
	override fun onStart() {
		setBroadcastReceiver()
		super.onStart()
	}

	override fun onStop() {
		context!!.unregisterReceiver(downloadCompleteReceiver)
		super.onStop()
	}

	private fun setBroadcastReceiver() {
		val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
		context!!.registerReceiver(downloadCompleteReceiver, filter)
	}

	/**
	 * One receiver instance is created with the fragment, so the register and unregister calls
	 * always use the same object.
	 */
	private val downloadCompleteReceiver = DownloadCompleteReceiver()

	companion object {

		// Builds an explicit intent for the ShareActivity inside the messenger package chosen from
		// the network settings, with the text as EXTRA_TEXT.
		fun getSharingChatIntent(context: Context, text: String) =
			Intent().apply {
				val settings = Injection.provideNetworkSettings(context)
				val messengerPackage = MessengerRepository.getMessengerPackage(context, settings)
				setComponent(ComponentName(messengerPackage, "$messengerPackage.share.ShareActivity"))
				putExtra(Intent.EXTRA_TEXT, text)
			}


		fun newInstance() = MainPublicationsListFragment()

		// Each request code is distinct so onActivityResult can tell which screen returned.
		private const val REQUEST_VIEW_ANNOUNCEMENT = 100

		private const val REQUEST_GROUP_LIST = 200
		private const val REQUEST_EDIT_POST = 300
		private const val REQUEST_SHARE_POST = 400
		private const val REQUEST_NEW_POST = 500

		private const val REQUEST_PUBLICATION = 99
	}
}
