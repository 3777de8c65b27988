/*
 * Shows a scrolling list of publications in a mode chosen from the arguments bundle: a user's
 * posts with an optional profile header, a group's posts, posts under a topic label, news, or
 * search results refreshed through the host SearchActivity. onViewCreated reads the mode, builds
 * the adapter and RecyclerView, then creates a PublicationsListPresenter with injected use cases
 * and starts it unless the group is private without access. The presenter calls back through the
 * View methods to fill, page, replace or remove rows in the shared DelegationAdapter. Taps
 * reported by the item delegates either open other screens or go to the presenter with the adapter
 * position. Screens started for a result report edits, deletions and new posts back through
 * onActivityResult, which patches the matching row or reloads, and file downloads pass a
 * PermissionsDispatcher storage check before reaching the presenter.
 */
package ru.brivavia.publications.group_and_user

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.amplitude.api.Amplitude
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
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
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.deeplinks.DeeplinksActivity
import ru.brivavia.fullscreenimage.FullScreenActivity
import ru.brivavia.fullscreenimage.FullscreenData
import ru.brivavia.group.Group
import ru.brivavia.group.GroupActivity
import ru.brivavia.group.docs.wiki.WikiActivity
import ru.brivavia.group.list.GroupsListActivity
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.search.SearchActivity
import ru.brivavia.publications.AttachedWikiesShort
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.AttachmentRouter
import ru.brivavia.publications.MainPublicationsListFragment
import ru.brivavia.publications.PollOptionsManager
import ru.brivavia.publications.Post
import ru.brivavia.publications.delegates.PublicationDelegate
import ru.brivavia.publications.poll.details.PollDetailsActivity
import ru.brivavia.publications.post.EditPostActivity
import ru.brivavia.publications.publication.EventToCalendarIntentCreator
import ru.brivavia.publications.publication.PublicationActivity
import ru.brivavia.user.list.UserListActivity
import ru.brivavia.user.profile.UserProfileActivity
import ru.brivavia.user.profile.delegates.UserInfo
import ru.brivavia.user.profile.delegates.UserInfoDelegate
import ru.brivavia.user.profile.delegates.toUserInfo
import ru.brivavia.user.reward.RewardInfoActivity
import ru.brivavia.users.User
import ru.brivavia.utils.ThemeManager
import ru.brivavia.utils.helpers.ItemDividerDecorator
import ru.kingdom.R
import timber.log.Timber

/**
 * Shows publications of user/group or official publications
 */
@RuntimePermissions
class PublicationsListFragment : BaseFragment(), LoadState,
        PublicationsListPresenter.View,
        PublicationDelegate.Callback,
        PublicationDelegate.ListCallback,
        FabClickListener,
        UserInfoDelegate.Callback {

    /**
     * Assigned in onViewCreated by initCrossFadeAnimator(); it switches the visible state among
     * the main, load, error and empty views and the private-group view registered below.
     */
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    /**
     * showError writes the presenter's message here before switching to the error state.
     */
    override lateinit var tvErrorMessage: TextView

    /**
     * Looked up on every access rather than cached, so it is only usable while the fragment's view
     * exists.
     */
    override val mainView: View
        get() = requireView().findViewById(R.id.vgRoot)

    /**
     * Holds mixed items: in user mode an optional UserInfo header comes first, then Post objects.
     * Positions passed to the click callbacks index into its items and are cast to Post, so they
     * must never point at the header.
     */
    private lateinit var adapter: DelegationAdapter

    /**
     * Created in onViewCreated only when the adapter holds no items, and stopped in onDestroyView.
     */
    private lateinit var presenter: PublicationsListPresenter

    /**
     * Renders Post rows; it receives the current user's id in onStartDataLoaded and has its
     * view-more states cleared in clearReadMoreStates.
     */
    private lateinit var publicationsDelegate: PublicationDelegate
    /**
     * These mode values are filled from the arguments in onViewCreated, where the first matching
     * key among user id, group id, label and news wins, and the group case also reads a label. All
     * four go to the presenter unchanged.
     */
    private var userId: Long? = null
    private var groupId: Long? = null
    private var label: String? = null
    private var isNews = false
    /**
     * Non-null only between showLoadingDialog and dismissLoadingDialog.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Parsed from a string argument in user mode; when present it is added as the first adapter
     * item on each initial load.
     */
    private var userInfo: UserInfo? = null

    /**
     * Initialised in initRVOnViewCreated only when isNotForSearch is true.
     */
    private lateinit var paginationListener: InfiniteScrollListener

    /**
     * Built in onCreate; file attachments it passes back go to the permission-checked download
     * path.
     */
    private lateinit var attachmentRouter: AttachmentRouter

    /**
     * Assigned in onViewCreated. Share URLs are built from its baseUrl, and whether apiUrl is null
     * decides which share intent share() uses.
     */
    lateinit var settings: NetworkSettings

    /**
     * Marks are necessary to distinguish who called this fragment: search or normal apper
     */
    var isNotForSearch = true

    /**
     * Only inflates; all wiring happens in onViewCreated, which needs the inflated view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_publications_list, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so fields such as the mode values and
        // attachmentRouter survive while the view is rebuilt.
        retainInstance = true

        // downloadFileWithPermissionCheck is generated by PermissionsDispatcher for the
        // @NeedsPermission method downloadFile; it requests storage permission first and calls
        // downloadFile only once it is granted.
        attachmentRouter = AttachmentRouter { _, attachment ->
            downloadFileWithPermissionCheck(attachment)
        }
    }

    /**
     * Order matters here: the cross-fade animator and load/error views must exist before the
     * private-group state is added, the mode fields must be read before the adapter and delegate
     * are built, and the adapter must exist before it is bound to the list and checked for items.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<SwipeRefreshLayout>(R.id.srlPublications)
        .setColorSchemeResources(ThemeManager.getAccentColor())
        initCrossFadeAnimator()
        addLoadAndErrorViews(requireActivity(), R.string.screen_not_found_publications)
        // Registers the private-group placeholder as an extra named state, so
        // switchTo(VIEW_STATE_IS_PRIVATE_GROUP) can show it in place of the list.
        viewCrossFadeAnimator.addState(VIEW_STATE_IS_PRIVATE_GROUP, requireView().findViewById(R.id.vgPrivateState))
        // Search mode is marked only by the presence of EXTRA_FOR_SEARCH; its value is ignored.
        // With no arguments bundle the check gives null != true, so isNotForSearch stays true.
        isNotForSearch = arguments?.containsKey(EXTRA_FOR_SEARCH) != true

        // Only the group branch can set this; it decides below whether loading starts at all.
        var isPrivateGroupWithoutAccess = false

        arguments?.let {
            // when takes just the first matching key, so a bundle with both a user id and a group
            // id is treated as a user list. getLong is used only after containsKey, so a stored id
            // is never confused with the 0 default.
            when {
                it.containsKey(EXTRA_USER_ID) -> {
                    userId = it.getLong(EXTRA_USER_ID)
                    // toUserInfo parses the string written by UserInfo.toString() in ofUser; a
                    // missing string leaves userInfo null and no header row is added.
                    userInfo = it.getString(EXTRA_USER_INFO)?.toUserInfo()
                }
                it.containsKey(EXTRA_GROUP_ID) -> {
                    groupId = it.getLong(EXTRA_GROUP_ID)
                    label = it.getString(EXTRA_LABEL)
                    isPrivateGroupWithoutAccess = it.getBoolean(EXTRA_NEED_HIDE)
                }
                // A label alone, as written by ofLabel, selects the topic-label list.
                it.containsKey(EXTRA_LABEL) -> label = it.getString(EXTRA_LABEL)
                // Only the key's presence is checked, not its boolean value.
                it.containsKey(EXTRA_IS_NEWS) -> isNews = true
            }
        }

        // initRVOnCreate needs groupId, read just above, for the delegate's isInGroup flag;
        // initRVOnViewCreated then binds the new adapter to the RecyclerView.
        initRVOnCreate()
        initRVOnViewCreated(isNotForSearch)
        requireView().findViewById<SwipeRefreshLayout>(R.id.srlPublications)
        .setOnRefreshListener {
            // In search mode the pull-to-refresh is handed to the host, which must then be a
            // SearchActivity or the cast throws; otherwise the presenter reloads.
            if (isNotForSearch) {
                presenter.reloadPublications()
            } else {
                (requireActivity() as SearchActivity).refresh()
            }
        }

        Timber.i("Is not for search: $isNotForSearch")
        Amplitude.getInstance().logEvent("Opened PublicationsList")
        // Must be set before share() or the share popup can run.
        settings = Injection.provideNetworkSettings(requireContext())

        // The presenter and all its use cases are built, and the first load is started, only when
        // the adapter has no items.
        if (adapter.isEmpty) {
            val getMyOfflineUser = Injection.provideGetMyOfflineUser(requireActivity())
            val getUserPublications = Injection.provideGetUserPublications()
            val getGroupPublications = Injection.provideGetGroupPublications()
            val getPublicationsByTopicLabel = Injection.provideGetPublicationsByTopicLabel()
            val loadNews = Injection.provideLoadNews()
            val deletePublication = Injection.provideDeletePublication()
            val postLikeChange = Injection.providePostLikeChange()
            val changePollVote = Injection.provideChangePollVote()
            val getEditedPost = Injection.provideGetEditedPost(requireActivity())
            val downloadFile = Injection.provideDownloadFile(requireActivity())
            val updateVotedOptions = Injection.provideUpdateVotedOptions()
            val addOption = Injection.provideAddOption()
            val uiScheduler = Injection.uiScheduler

            // The presenter receives all four mode values; which loader it uses for them is
            // decided inside the presenter.
            presenter = PublicationsListPresenter(
                    this,
                    getMyOfflineUser,
                    getUserPublications,
                    getGroupPublications,
                    getPublicationsByTopicLabel,
                    loadNews,
                    deletePublication,
                    postLikeChange,
                    changePollVote,
                    getEditedPost,
                    downloadFile,
                    updateVotedOptions,
                    addOption,
                    uiScheduler,
                    userId,
                    groupId,
                    label,
                    isNews)

            // Set after construction, so it has to happen before start() below.
            presenter.isNotForSearch = isNotForSearch

            // For a private group without access the placeholder is shown and start() is never
            // called, so no publications are requested.
            if (isPrivateGroupWithoutAccess) {
                switchTo(VIEW_STATE_IS_PRIVATE_GROUP)
            } else {
                switchToLoad(true)
                presenter.start()
            }
        }

        // Search mode ends in the search state rather than the load or main state.
        if (!isNotForSearch) {
            showSearch()
        }

    }

    /**
     * Focuses the given view, then posts a keyboard request to the view's queue 200 ms later
     * instead of issuing it at once. A null view does nothing.
     */
    override fun focusedCallback(view: View?) {
        Timber.i("Called focusedCallback")
        view?.run {
            requestFocus()
            val delayMill: Long = 200
            postDelayed({
                val keyboard =
                        requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                keyboard.showSoftInput(view, 0)
            }, delayMill)
        }

    }

    /**
     * Opens the poll details screen for the post at the position; a post without poll data returns
     * without doing anything. The position must point at a Post, since the cast throws on any
     * other item.
     */
    override fun onDetailsClick(position: Int) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on poll details")
        val post = adapter.items[position] as Post
        val pollData = post.pollData ?: return
        startActivity(
                PollDetailsActivity
                    .createIntent(
                            context = requireContext(),
                            poll = pollData,
                            postId = post.id)
        )
    }

    private fun showSearch() {
        switchToSearch()
    }

    /**
     * Builds a fresh adapter with the post delegate and the user header delegate. The load-more
     * delegate is added only outside search, matching the pagination listener that
     * initRVOnViewCreated attaches only in that case. Needs the view to exist, since the delegate
     * receives the RecyclerView.
     */
    private fun initRVOnCreate() {
        adapter = DelegationAdapter()

        publicationsDelegate = PublicationDelegate(
                requireActivity(),
                callback = this,
                listCallback = this,
                isInGroup = groupId != null,
                recyclerView = requireView().findViewById<RecyclerView>(R.id.rvPublications))
        // The unchecked casts let delegates typed for their own item kinds be registered on a
        // manager that works on List<Any>.
        adapter.delegatesManager
                .addDelegate(publicationsDelegate as AdapterDelegate<List<Any>>)
                .addDelegate(UserInfoDelegate(requireActivity(), callback = this) as AdapterDelegate<List<Any>>)

        if (isNotForSearch) {
            adapter.delegatesManager.addDelegate(LoadMoreDelegate() as AdapterDelegate<List<Any>> )
        }

    }

    /**
     * Userinfo click listeners
     */
    override fun infoClickListener() {
       (requireActivity() as UserProfileActivity).onMoreClick()
    }

    /**
     * Relies on userId, which is set only in user mode, the same mode in which the header item can
     * be added.
     */
    override fun subscribersClickListener() {
        startActivity(UserListActivity.openForFollowers(requireContext(), userId!!))
    }

    override fun userClickListener(user: UserViewModel) {
        startActivity(UserProfileActivity.createIntent(requireContext(), user.id))
    }

    /**
     * Dividers use the gray divider color, with 10 dp below each item and 5 dp top and bottom
     * popup offsets; sizes are given in dp and converted through DimensionUtils.getDp.
     */
    private fun createItemDivider(): ItemDividerDecorator {
        val color = ContextCompat.getColor(requireContext(), R.color.gray_divider)
        val popupOffsets = Rect(
                0,
                DimensionUtils.getDp(5f),
                0,
                DimensionUtils.getDp(5f))

        return ItemDividerDecorator(
                color,
                itemBottomOffsets = DimensionUtils.getDp(10f),
                popupOffsets = popupOffsets)
    }

    /**
     * Binds the layout manager, divider and adapter to the list; pagination is attached only when
     * the list is not for search.
     */
    private fun initRVOnViewCreated(isNotForSearch: Boolean) {
        requireView().findViewById<RecyclerView>(R.id.rvPublications).layoutManager = LinearLayoutManager(activity)
        (requireView().findViewById<RecyclerView>(R.id.rvPublications).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        requireView().findViewById<RecyclerView>(R.id.rvPublications).addItemDecoration(createItemDivider())
        requireView().findViewById<RecyclerView>(R.id.rvPublications).adapter = adapter

        if (isNotForSearch) {
            // The load-more callback acts only if some Post is already in the list, so a list
            // holding just the header or nothing never asks for a next page. It shows the footer
            // indicator before calling the presenter, and showMorePublications hides it again.
            paginationListener = InfiniteScrollListener(requireView().findViewById(R.id.rvPublications), adapter) {
                if (adapter.items.lastOrNull { it is Post } is Post) {
                    paginationListener.showProgressIndicator()
                    presenter.loadMorePublications()
                }

            }
            requireView().findViewById<RecyclerView>(R.id.rvPublications).addOnScrollListener(paginationListener)
        }
    }

    override fun onVoteButtonClick(position: Int) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on voting button")
        val post = adapter.items[position] as Post
        presenter.onVoteButtonClick(post, position)
    }

    /**
     * Banner posts do not open the publication screen.
     */
    override fun onPostClick(position: Int) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on post")
        val post = adapter.items[position] as Post
        if (post.messageType != Post.MessageType.BANNER) {
            startPostActivity(post)
        }
    }

    /**
     * Opens the first shared message rather than the wrapping post, so sharedMessages.data must
     * not be empty.
     */
    override fun onRepostClick(position: Int) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on repost")
        val post = adapter.items[position] as Post
        startPostActivity(post.sharedMessages.data[0])
    }

    /**
     * Started for a result so onActivityResult, under REQUEST_PUBLICATION, can remove a deleted
     * post or refresh the changed one.
     */
    private fun startPostActivity(post: Post) {
        Timber.i("Post: $post")
        startActivityForResult(
                PublicationActivity.createIntent(requireActivity(), post.id),
                REQUEST_PUBLICATION)
    }

    override fun scrollToPos(position: Int) {
        requireView().findViewById<RecyclerView>(R.id.rvPublications).layoutManager!!.scrollToPosition(position)
    }

    /**
     * Builds the post's public URL as baseUrl followed by /UserItems/Details/ and the id, e.g. id
     * 42 gives <baseUrl>/UserItems/Details/42.
     */
    fun share(post: Post) {
        val shareUrl = StringBuilder()
                .append(settings.baseUrl)
                .append("/UserItems/Details/")
                .append(post.id)
                .toString()
        // With no apiUrl the sharing-chat intent from MainPublicationsListFragment is used;
        // otherwise ShareActivity gets the URL as text.
        val intent = if (settings.apiUrl == null) {
            MainPublicationsListFragment.getSharingChatIntent(requireContext(), shareUrl)
        } else {
            ShareActivity.createTextIntent(requireContext(), shareUrl)
        }
        startActivity(intent)
    }

    override fun prefetch(urls: List<String?>) {
        ImageLoader.prefetch(requireView().findViewById<RecyclerView>(R.id.rvPublications).context, urls)
    }

    /**
     * Logs the action, then passes the typed text and the row position on to the presenter.
     */
    override fun onAddNewVariant(text: String, adapterPosition: Int) {
        Amplitude.getInstance().logEvent("PublicationsList: adding poll option")
        // The presenter adds the option to whichever post carries the poll: the item itself, or
        // else its first shared message.
        val post = adapter.items[adapterPosition] as Post
        presenter.addNewPollOption(post, text, adapterPosition)
    }

    /**
     * Offers three share targets in a popup anchored at the tapped view: repost into a group,
     * share to a chat through share(), or the system chooser with the same URL as plain text.
     */
    override fun onItemShareClick(view: View, position: Int) {
        val popup = PopupMenu(requireActivity(),  view, Gravity.RIGHT)
        val post = adapter.items[position] as Post

        popup.apply {
            menu.add(getString(R.string.publication_share)).setOnMenuItemClickListener {

                // A successful result comes back under REQUEST_SHARE_POST, for which
                // onActivityResult reloads the whole list.
                startActivityForResult(GroupsListActivity.forRepostInGroup(requireActivity(), post.id),
                        REQUEST_SHARE_POST)
                true
            }

            menu.add(getString(R.string.publication_share_to_chat))
                    .setOnMenuItemClickListener {
                        share(post)
                        true
                    }

            menu.add(getString(R.string.publication_share_somewhere_else)).setOnMenuItemClickListener {
                // Same URL as in share(), sent with ACTION_SEND as text/plain; createChooser with
                // a null title shows the system picker with no heading.
                val shareUrl = StringBuilder()
                        .append(settings.baseUrl)
                        .append("/UserItems/Details/")
                        .append(post.id)
                        .toString()

                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, shareUrl)
                    type = "text/plain"
                }
                startActivity(Intent.createChooser(sendIntent, null))

                true
            }
        }.show()
    }

    /**
     * Builds the post's overflow menu from its flags: edit and delete only when isShowingMenu is
     * set and the matching permission flag is true, revote when the post shows the revote button,
     * and complain for any post whose author is not the current user. The popup is shown even when
     * no entry was added.
     */
    override fun onItemMenuClick(view: View, position: Int) {

        val post = adapter.items[position] as Post

        val popup = PopupMenu(requireActivity(), view, Gravity.RIGHT)

        if (post.isShowingMenu) {

            with(popup.menu) {
                if (post.isEditable) {
                    add(getString(R.string.publications_popup_edit)).setOnMenuItemClickListener {
                        // Edit results come back under REQUEST_EDIT_POST and are applied to the
                        // matching row in onActivityResult.
                        startActivityForResult(EditPostActivity.editPost(requireContext(), post.id), REQUEST_EDIT_POST)
                        true
                    }
                }

                Timber.i("Post: $post")
                if (post.canDeletePost){
                    add(getString(R.string.publications_popup_delete)).setOnMenuItemClickListener {
                        // Deletion asks for confirmation first. On OK the presenter gets the id
                        // and the position captured when the menu opened, so the row must still be
                        // at that position.
                        AlertDialog.Builder(requireActivity())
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
        }

        if (post.isShowingRevoteButton) {
            popup.menu.add(getString(R.string.publication_revote)).setOnMenuItemClickListener {
                revote(post, position)
                true
            }
        }



        // Complaints are offered only for posts whose author is not the current user.
        if (!presenter.isAuthorMyUser(post)) {
            with(popup.menu) {
                add(getString(R.string.publication_complain)).setOnMenuItemClickListener {
                    startActivity(ComplaintActivity.openPostComplaint(
                            requireContext(),
                            post.id
                    ))
                    true
                }
            }
        }

        popup.show()
    }

    /**
     * Unblocks voting and hides the revote entry on the item in place, then sends an empty option
     * list as the new vote. A post without its own poll data is treated as a repost, and the vote
     * then goes to the first shared message's id.
     */
    private fun revote(post: Post, position: Int) {
        post.isVotingBlocked = false
        post.isShowingRevoteButton = false
        val isRepost = post.pollData == null
        val pollPostId = if (isRepost) post.sharedMessages.data[0].id else post.id
        presenter.votePost(pollPostId, listOf(), isRepost, position)
    }

    override fun onLikeClick(position: Int) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on like")
        val post = adapter.items[position] as Post
        presenter.changeLikeState(post, position)
    }

    /**
     * Opens the group of the first shared message; nothing happens if that message has no group or
     * the group has no id.
     */
    override fun onRepostGroupClick(position: Int) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on repost group")
        val group = (adapter.items[position] as Post).sharedMessages.data[0].group

        group?.id?.let { startGroupActivity(it) }
    }

    override fun onGroupClick(position: Int) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on group")
        // This local groupId shadows the field: it is the tapped post's group, not the group this
        // list belongs to.
        val groupId = (adapter.items[position] as Post).group?.id

        groupId?.let { startGroupActivity(it) }
    }

    private fun startGroupActivity(groupId: Long) {
        startActivity(GroupActivity.createIntent(requireActivity(), groupId))
    }

    /**
     * Presenter callback with an updated post; the row at adapterPos is replaced without reloading
     * the list.
     */
    override fun changePost(adapterPos: Int, post: Post) {
        adapter.replace(post, adapterPos)
    }

    /**
     * Removes the row at the position the delete was started with.
     */
    override fun onPublicationDeleted(adapterPos: Int) {
        adapter.remove(adapterPos)
    }

    /**
     * The router decides how to handle the attachment; file downloads come back through the lambda
     * set in onCreate.
     */
    override fun onFileAttachmentClick(attachment: Attachment) {
        attachmentRouter.process(requireContext(), attachment)
    }

    /**
     * Runs only after storage permission is granted, through downloadFileWithPermissionCheck. An
     * attachment without a url is ignored, and the name is passed on as it is.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun downloadFile(attachment: Attachment) {

        Amplitude.getInstance().logEvent("PublicationsList: clicked on file")

        val url = attachment.url
        val name = attachment.name
        url?.let { presenter.downloadFile( it, name) }
    }
    /**
     * Called when the user denies the permission this time; a later tap goes through the
     * permission check again.
     */
    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onDeniedForDownloadFile() {
        requireActivity().toast(R.string.publications_alert_permission_explanation_storage)
    }

    /**
     * Once the system no longer shows the permission prompt, the app settings screen is the only
     * place to grant it, and the positive button opens it.
     */
    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onNeverForFileRead() {
        AlertDialog.Builder(requireActivity())
                .setMessage(getString(R.string.publications_alert_permission_explanation_storage))
                .setPositiveButton(getString(R.string.permissions_alert_open_settings)) { _, _ ->
                    ContextUtils.openAppSettings(requireContext())
                }
                .setCancelable(true)
                .show()
    }

    /**
     * Hands the result to the handler that PermissionsDispatcher generates, so the pending
     * download or the denial callbacks run; without it downloadFile would never be called after
     * the prompt.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Turns attachments with image data into fullscreen items, the large url as the image and the
     * small one as thumbnail; attachments without image data are dropped, and urlLarge must be
     * non-null.
     */
    override fun onImageAttachmentClick(images: List<Attachment>, pos: Int) {
        startActivity(
                FullScreenActivity.createIntent(
                        requireContext(),
                        images.mapNotNull { attachment ->
                            attachment.image?.run {
                                FullscreenData(
                                        imageUri = urlLarge!!,
                                        thumbnail = urlSmall
                                )
                            }
                        },
                        pos
                )
        )
    }

    /**
     * A post with a target banner opens its link: links containing the app's base URL go to
     * DeeplinksActivity to be handled in the app, and any other link opens with ACTION_VIEW. A
     * post without a banner shows its announcement image full screen instead, if it has one.
     */
    override fun onAnnouncementImageClick(position: Int) {
        val post = adapter.items[position] as Post

        post.targetBanner?.run {
            Amplitude.getInstance().logEvent("MainPublicationsList: clicked on banner")
            val url = post.targetBanner!!.url
            Timber.i("Url in banner: $url")
            val baseUrl = Injection.provideNetworkSettings(requireContext()).baseUrl ?: "@#\$23412"
            val uri = Uri.parse(url)
            val intent = if (url.contains(baseUrl)) {
                DeeplinksActivity.createIntent(requireContext(), uri)
            } else {
                Intent(Intent.ACTION_VIEW, uri)
            }
            // startActivity throws when no app can handle the uri; the error is only logged and
            // the tap does nothing.
            try {
                startActivity(intent)
            } catch (e: Exception) {
                Timber.e(e)
            }
        } ?: run {

            Amplitude.getInstance().logEvent("MainPublicationsList: clicked on announcement image")
            post.announcementImages?.run {
                val announcementList = listOf(FullscreenData(largeImage!!, smallImage))
                val intent = FullScreenActivity.createIntent(requireContext(), ArrayList(announcementList), 0)
                startActivity(intent)
            }
        }

    }

    /**
     * Same as the announcement-image path above, but for the first shared message of a repost;
     * banners are not handled here.
     */
    override fun onRepostAnnouncementImageClick(position: Int) {
        val post = (adapter.items[position] as Post)
                .sharedMessages.data[0]

        post.announcementImages?.run {
            val announcementList = listOf(FullscreenData(largeImage!!, smallImage))
            val intent = FullScreenActivity.createIntent(requireContext(), ArrayList(announcementList), 0)
            startActivity(intent)
        }
    }

    override fun onWikiClick(wikiShort: AttachedWikiesShort) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on wiki")
        startActivity(WikiActivity.createIntent(requireActivity(), wikiShort.id, wikiShort.name))
    }

    override fun onUserClick(position: Int) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on user")
        startUserProfileActivity((adapter.items[position] as Post).author.id)
    }

    override fun onUserClick(user: Post.UserShortInfo) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on user")
        startUserProfileActivity(user.id)
    }

    /**
     * Opens the author of the first shared message, not the reposting user.
     */
    override fun onRepostUserClick(position: Int) {
        startUserProfileActivity(
                (adapter.items[position] as Post).sharedMessages.data[0].author.id
        )
    }

    private fun startUserProfileActivity(id: Long) {
        startActivity(UserProfileActivity.createIntent(requireActivity(), id))
    }

    /**
     * Ignored while the item's voting is blocked, which changePoll sets once any option is voted
     * and revote clears. For reposts the shared message carries the poll, so that is the post
     * passed on, and its pollData must be non-null for isMultipleChoice.
     */
    override fun onPollOptionClick(clickedItem: Any, options: List<Int>, optionIndex: Int, adapterPosition: Int, pollOptionsManager: PollOptionsManager, isRepost: Boolean) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on poll option")
        val item = adapter.items[adapterPosition] as Post

        if (item.isVotingBlocked) return

        val post = item.let {
            if (isRepost) it.sharedMessages.data[0] else it
        }

        presenter.changeVoteState(
                post,
                options,
                clickedItem,
                optionIndex,
                adapterPosition,
                pollOptionsManager,
        isRepost,
                post.pollData!!.isMultipleChoice
        )
    }

    /**
     * Rebuilds the row from data-class copies instead of mutating it. Voting is blocked and the
     * revote entry shown whenever any option reports isVoted, e.g. options with isVoted false,
     * true, false give true for both flags. For a repost the poll goes into the first shared
     * message, and the shared list becomes that single message.
     */
    override fun changePoll(adapterPosition: Int, pollData: Post.PollData, isRepost: Boolean) {
        val post = adapter.items[adapterPosition] as Post
        val isVoted = pollData.options.map { it.votes.isVoted }.contains(true)
        val newPost = with(post) {
            when (isRepost) {
                false -> copy(pollData = pollData, isVotingBlocked = isVoted, isShowingRevoteButton = isVoted)
                true -> {
                    val newSubPost = sharedMessages.data[0].copy(pollData = pollData)
                    val newSharedPost = sharedMessages.copy(data = listOf(newSubPost))
                    copy(sharedMessages = newSharedPost, isVotingBlocked = isVoted, isShowingRevoteButton = isVoted)
                }
            }
        }

        adapter.replace(newPost, adapterPosition)
        // The row is rebound explicitly after the replace so the new poll state is drawn.
        adapter.notifyItemChanged(adapterPosition)
    }

    /**
     * A post without event data does nothing.
     */
    override fun onAddEventToCalendarClick(position: Int) {
        Amplitude.getInstance().logEvent("PublicationsList: added event to calendar")
        val post = adapter.items[position] as Post
        post.eventData?.run {
            startActivity(EventToCalendarIntentCreator.createIntent(this))
        }
    }

    /**
     * Initial-load callback: stops the refresh spinner, clears the list and gives the post
     * delegate the current user's id. It then puts the user header first when there is one and
     * appends the posts through showMorePublications, which also hides the pagination indicator.
     */
    override fun onStartDataLoaded(user: User, publications: List<Post>) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.srlPublications).isRefreshing = false
        adapter.clear()
        publicationsDelegate.myUserId = user.id

        userInfo?.let {
            adapter.add(it)
            Timber.i("jj")
        }
        showMorePublications(publications)
        switchToMain()
    }

    /**
     * Replaces the whole list with the given posts and no header; an empty result shows the empty
     * state, otherwise the main one.
     */
    fun onAddPosts(publications: List<Post>) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.srlPublications).isRefreshing = false
        adapter.clear()
        adapter.addAll(publications)

        if (adapter.items.isEmpty()) {
            switchToEmpty(true)
        } else {
            switchToMain(true)
        }
    }

    /**
     * Appends a page to the end of the list. The analytics event is logged on every call,
     * including the first page from onStartDataLoaded.
     */
    override fun showMorePublications(publications: List<Post>) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on show more publications")
        paginationListener.hideProgressIndicator()
        adapter.addAll(publications)
    }

    /**
     * Only successful results are handled. New posts and reposts reload the list, while edits and
     * returns from the publication screen find the row by post id.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            REQUEST_NEW_POST, REQUEST_SHARE_POST  -> reloadAction()
            REQUEST_EDIT_POST -> {
                val row = EditPostActivity.unpackPostId(data)
                // find returns null when no Post has that id, so indexOf gives -1; a missing id
                // also becomes -1, and both reach the presenter unchanged.
                val position =
                        adapter.items.indexOf(adapter.items.find { it is Post && it.id == row })
                presenter.changeClosedPublication(row ?: -1, position)
            }

            REQUEST_PUBLICATION -> {
                // A missing deleted flag counts as not deleted, and a deleted post is removed only
                // if its row is still in the list.
                val isDeleted = PublicationActivity.unpackIsPostDeleted(data) ?: false
                val postId = PublicationActivity.unpackPostId(data)
                val position =
                        adapter.items.indexOf(adapter.items.find { it is Post && it.id == postId })

                if (isDeleted) {
                    if (position >= 0) adapter.remove(position)
                } else {
                    presenter.changeClosedPublication(postId = postId ?: -1, adapterPos = position)
                }
            }
        }
    }

    override fun onDestroyView() {
        // The presenter is stopped together with the view, before the superclass tears it down.
        presenter.stop()
        super.onDestroyView()
    }

    /**
     * Does nothing in search mode. Otherwise empties the list, resets the scroll listener's paging
     * state so paging can start over, shows the loading view and asks the presenter to reload.
     */
    override fun reloadAction() {
        if (!isNotForSearch) return
        adapter.clear()
        paginationListener.resetState()
        switchToLoad()
        presenter.reloadPublications()
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun showEmpty() {
        switchToEmpty()
    }

    /**
     * The dialog is indeterminate and not cancelable (the last two arguments), so it stays until
     * dismissLoadingDialog.
     */
    override fun showLoadingDialog() {
        progressDialog = ProgressDialog.show(
                activity,
                null,
                getString(R.string.data_loading_message),
                true,
                false)
    }

    override fun dismissLoadingDialog() {
        progressDialog?.run {
            dismiss()
        }
        progressDialog = null
    }

    /**
     * group must be non-null. A post can be created when any member may post, or when only admins
     * may and the user can publish announcements; e.g. onlyGroupAdminCanCreatePosts true with
     * currentUserCanPublishAnnouncements false does nothing. The same permission sets the
     * announcement flag, and the result returns under REQUEST_NEW_POST.
     */
    override fun onFabClick(fabView: View, group: Group?) {
        if (group!!.currentUserCanPublishAnnouncements && group.onlyGroupAdminCanCreatePosts
                || !group.onlyGroupAdminCanCreatePosts) {
            Amplitude.getInstance().logEvent("PublicationsList: clicked on FAB")
            startActivityForResult(
                    EditPostActivity
                    .createPost(
                                    activityContext = requireContext(),
                                    groupId = groupId,
                                    groupLabel = label,
                                    isAnnouncement = group.currentUserCanPublishAnnouncements
                            ),
                    REQUEST_NEW_POST)
        }
    }

    /**
     * Reads the badge from the first shared message for a repost and from the post itself
     * otherwise; whichever is chosen must have an attached badge.
     */
    override fun onBadgeClick(position: Int, isRepost: Boolean) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on badge")
        val post = adapter.items[position] as Post
        val rewardId =
                if (isRepost) {
                    val sharedPost = post.sharedMessages.data[0]
                    sharedPost.attachedBadge!!.id
                } else {
                    post.attachedBadge!!.id
                }

        startActivity(RewardInfoActivity.createIntent(requireActivity(), rewardId))
    }

    /**
     * Picks the repost's or the post's own attached link; nothing opens if the link or its url is
     * null.
     */
    override fun onLinkClick(position: Int, isRepost: Boolean) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on link")
        val post = adapter.getItem(position) as Post

        val link =
                if (isRepost) post.sharedMessages.data[0].attachedLink
                else post.attachedLink
        Timber.i("Link: $link")
        link?.url?.let { ContextUtils.showBrowserLink(requireContext(), it) }

    }

    /**
     * Clears the view-more states held by the post delegate.
     */
    override fun clearReadMoreStates() {
        publicationsDelegate.clearViewMoreStates()
    }


    /**
     * Each factory puts one mode's keys into the arguments bundle; onViewCreated reads them back
     * in the order user, group, label, news, with EXTRA_FOR_SEARCH checked separately.
     */
    companion object {

        /**
         * Distinct request codes let onActivityResult tell which started screen returned.
         */
        private const val REQUEST_NEW_POST = 100
        private const val REQUEST_EDIT_POST = 200
        private const val REQUEST_SHARE_POST = 300
        private const val REQUEST_PUBLICATION = 99

        /**
         * Name under which the private-group view is registered with the cross-fade animator.
         */
        private const val VIEW_STATE_IS_PRIVATE_GROUP = "state_is_private_group"

        private const val EXTRA_USER_ID = "ru.kingdom.extra.USER_ID"
        private const val EXTRA_USER_INFO = "extra.USER_INFO"
        private const val EXTRA_FOR_SEARCH = "EXTRA_FOR_SEARCH"
        private const val EXTRA_GROUP_ID = "ru.kingdom.extra.GROUP_ID"
        private const val EXTRA_LABEL = "ru.kingdom.extra.LABEL"
        private const val EXTRA_NEED_HIDE = "ru.kingdom.extra.NEED_HIDE"
        private const val EXTRA_IS_NEWS = "ru.kingdom.extra.IS_NEWS"

        /**
         * userInfo is stored as its toString() form, which onViewCreated turns back with
         * toUserInfo, so the two must stay in step.
         */
        fun ofUser(userId: Long, userInfo: UserInfo): PublicationsListFragment {
            val fragment = PublicationsListFragment()
            val bundle = Bundle()
            bundle.putLong(EXTRA_USER_ID, userId)
            bundle.putString(EXTRA_USER_INFO, userInfo.toString())
            fragment.arguments = bundle
            return fragment
        }

        /**
         * The stored value is irrelevant; only the key's presence switches the fragment to search
         * mode.
         */
        fun ofSearch(): PublicationsListFragment {
            val fragment = PublicationsListFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_FOR_SEARCH, EXTRA_FOR_SEARCH)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * hideFragment becomes EXTRA_NEED_HIDE: when true the private-group placeholder is shown
         * and nothing is loaded.
         */
        fun ofGroup(groupId: Long, label: String?, hideFragment: Boolean): PublicationsListFragment {
            val fragment = PublicationsListFragment()
            val bundle = Bundle()
            bundle.putLong(EXTRA_GROUP_ID, groupId)
            bundle.putString(EXTRA_LABEL, label)
            bundle.putBoolean(EXTRA_NEED_HIDE, hideFragment)
            fragment.arguments = bundle
            return fragment
        }

        fun ofLabel(label: String): PublicationsListFragment {
            val fragment = PublicationsListFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_LABEL, label)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Only the key matters, so even a false value would select news mode, provided no user,
         * group or label key is present.
         */
        fun ofNews(): PublicationsListFragment {
            val fragment = PublicationsListFragment()
            val bundle = Bundle()
            bundle.putBoolean(EXTRA_IS_NEWS, true)
            fragment.arguments = bundle
            return fragment
        }
    }
}
