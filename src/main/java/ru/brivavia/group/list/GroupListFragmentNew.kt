/*
 * Shows a paginated list of groups and sends a tap on a group to one of four actions fixed when
 * the fragment is built: opening the group, returning it as a publish target, reposting a post
 * into it, or sharing passed-in content into it. The companion factories write flags and payloads
 * into the arguments bundle, and onCreate reads them to build the presenter from injected use
 * cases and to hand any shared payload to it. The presenter answers through the View callbacks
 * such as onLoadGroupsSuccess, showError and onJoinedGroup, while the RecyclerView,
 * pull-to-refresh and the host activity's MaterialSearchView pass user input back to it. When
 * EXTRA_DISPLAY_SEARCH is set, the fragment skips the search view, pagination and the first load,
 * and leaves refresh and back handling to its host. Results of launched activities come back
 * through onActivityResult, matched by the request codes in the companion.
 */
package ru.brivavia.group.list

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.speech.RecognizerIntent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude
import com.search.material.library.MaterialSearchView

import kotlinx.android.synthetic.main.fragment_groups_new.*

import ru.brivavia.base.BaseFragment
import ru.brivavia.base.BaseSearchListener
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.OnBackPressedListener
import ru.brivavia.base.pagination.InfiniteScrollListener
import ru.brivavia.base.pagination.LoadMoreDelegate
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.group.GroupActivity
import ru.brivavia.group.modify.ModifyGroupActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.search.SearchActivity
import ru.brivavia.publications.post.EditPostActivity
import ru.brivavia.utils.ThemeManager
import ru.kingdom.R

import timber.log.Timber

/**
 * Overrides mainView, tvErrorMessage and viewCrossFadeAnimator to meet LoadState, and implements
 * the presenter's View, the delegate click callbacks, search events and back handling in one
 * class.
 */
class GroupListFragmentNew : BaseFragment(), GroupListPresenterNew.View, GroupDelegate.Callback,
        BaseSearchListener.SearchEventListener, OnBackPressedListener, LoadState {

    companion object {

        /**
         * prepareGroupClickType tests only whether a mode key is present, never its value, and
         * each factory below sets exactly one of the four IS_FOR keys.
         */
        private const val EXTRA_IS_FOR_OPEN_GROUP = "ru.kingdom.extra.IS_FOR_OPEN_GROUP"

        private const val EXTRA_POST_ID = "ru.kingdom.extra.POST_ID"

        /**
         * This key is read with getBoolean, so a missing key counts as false:
         * forOpenGroupForSearch and forOpenGroupOfUser never set it, so the presenter gets
         * displayMyGroups = false for them.
         */
        private const val EXTRA_DISPLAY_MY_GROUPS = "EXTRA_MY_GROUPS"

        private const val EXTRA_IS_FOR_PUBLISH_IN_GROUP = "ru.kingdom.extra.IS_FOR_PUBLISH_IN_GROUP"

        private const val EXTRA_IS_FOR_REPOST_IN_GROUP = "ru.kingdom.extra.IS_FOR_REPOST_IN_GROUP"

        private const val EXTRA_IS_FOR_SHARE_IN_GROUP = "EXTRA_IS_FOR_SHARE_IN_GROUP"

        /**
         * The seven EXTRA_PUBLISH_* keys carry the shared payload; checkForSharing reads all of
         * them, and any key a factory did not set comes back as null.
         */
        const val EXTRA_PUBLISH_TEXT = "EXTRA_PUBLISH_TEXT"

        const val EXTRA_PUBLISH_IMAGE = "EXTRA_PUBLISH_IMAGE"

        const val EXTRA_PUBLISH_VIDEO = "EXTRA_PUBLISH_VIDEO"

        const val EXTRA_PUBLISH_DOCUMENT = "EXTRA_PUBLISH_DOCUMENT"

        const val EXTRA_PUBLISH_IMAGES = "EXTRA_PUBLISH_IMAGES"

        const val EXTRA_PUBLISH_VIDEOS = "EXTRA_PUBLISH_VIDEOS"

        const val EXTRA_PUBLISH_DOCUMENTS = "EXTRA_PUBLISH_DOCUMENTS"

        /**
         * This key is tested by presence in onCreate, where it becomes a GroupDelegate flag, and
         * in onViewCreated, where it clears isNotForSearch.
         */
        const val EXTRA_DISPLAY_SEARCH = "EXTRA_DISPLAY_SEARCH"

        /**
         * When present, onCreate reads EXTRA_USER_ID as the userId passed to the presenter;
         * otherwise userId is 0.
         */
        const val EXTRA_DISPLAY_OTHER_DUDE_GROUPS = "EXTRA_DISPLAY_OTHER_DUDE_GROUPS"

        const val EXTRA_USER_ID = "EXTRA_USER_ID"

        /**
         * These codes tell launched activities apart in onActivityResult.
         */
        const val REQUEST_OPEN_GROUP = 300
        private const val REQUEST_EDIT_GROUP = 1
        private const val REQUEST_NEW_POST = 100
        private const val REQUEST_ADD_GROUP = 200
        private const val REQUEST_REPOST = 400

        /**
         * Open-group mode for the current user's groups. Each factory creates the fragment, logs
         * an analytics event and writes its flags. The factories differ only in those flags, the
         * payload and the event name.
         */
        fun forOpenGroupFromMy(): GroupListFragmentNew {
            val fragment = GroupListFragmentNew()
            Amplitude.getInstance().logEvent("Opened GroupList")
            val arguments = Bundle()
            arguments.putBoolean(EXTRA_IS_FOR_OPEN_GROUP, true)
            arguments.putBoolean(EXTRA_DISPLAY_MY_GROUPS, true)
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Search mode: EXTRA_DISPLAY_SEARCH makes onViewCreated skip the search view setup and
         * presenter.start, and shows the search state instead.
         */
        fun forOpenGroupForSearch(): GroupListFragmentNew {
            val fragment = GroupListFragmentNew()
            Amplitude.getInstance().logEvent("Opened GroupList")
            val arguments = Bundle()
            arguments.putBoolean(EXTRA_IS_FOR_OPEN_GROUP, true)
            arguments.putBoolean(EXTRA_DISPLAY_SEARCH, true)
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Putting false here gives the same result under getBoolean as leaving the key out, so the
         * presenter gets displayMyGroups = false.
         */
        fun forOpenGroupFromAll(): GroupListFragmentNew {
            val fragment = GroupListFragmentNew()
            Amplitude.getInstance().logEvent("Opened GroupList")
            val arguments = Bundle()
            arguments.putBoolean(EXTRA_IS_FOR_OPEN_GROUP, true)
            arguments.putBoolean(EXTRA_DISPLAY_MY_GROUPS, false)
            fragment.arguments = arguments
            return fragment
        }

        /**
         * onCreate reads the stored userId only because EXTRA_DISPLAY_OTHER_DUDE_GROUPS is also
         * set here.
         */
        fun forOpenGroupOfUser(userId: Long): GroupListFragmentNew {
            val fragment = GroupListFragmentNew()
            Amplitude.getInstance().logEvent("Opened GroupList")
            val arguments = Bundle()
            arguments.putBoolean(EXTRA_IS_FOR_OPEN_GROUP, true)
            arguments.putBoolean(EXTRA_DISPLAY_OTHER_DUDE_GROUPS, true)
            arguments.putLong(EXTRA_USER_ID, userId)
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Publish mode: the click type becomes NEED_PUBLISH_IN_GROUP. Here publishInGroup returns
         * the chosen group to the host activity and finishes it.
         */
        fun forPublishInGroup(): GroupListFragmentNew {
            val fragment = GroupListFragmentNew()
            Amplitude.getInstance().logEvent("Opened GroupList for publishing")
            val arguments = Bundle()
            arguments.putBoolean(EXTRA_IS_FOR_PUBLISH_IN_GROUP, true)
            arguments.putBoolean(EXTRA_DISPLAY_MY_GROUPS, true)
            fragment.arguments = arguments
            return fragment
        }

        /**
         * The post id stays in the arguments. onCreate copies it into the postId field, which
         * repostInGroup uses.
         */
        fun forRepostInGroup(postId: Long): GroupListFragmentNew {
            val fragment = GroupListFragmentNew()
            Amplitude.getInstance().logEvent("Opened GroupList for repost")
            val arguments = Bundle()
            arguments.putBoolean(EXTRA_IS_FOR_REPOST_IN_GROUP, true)
            arguments.putLong(EXTRA_POST_ID, postId)
            arguments.putBoolean(EXTRA_DISPLAY_MY_GROUPS, true)
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Share mode with one image: checkForSharing hands the image to the presenter, and
         * shareInGroup later builds the share intent from it.
         */
        fun forPublishInGroupImage(parcelable: Parcelable): GroupListFragmentNew {
            val fragment = GroupListFragmentNew()
            Amplitude.getInstance().logEvent("Opened GroupList for publishing image")
            val arguments = Bundle()
            arguments.putBoolean(EXTRA_IS_FOR_SHARE_IN_GROUP, true)
            arguments.putBoolean(EXTRA_DISPLAY_MY_GROUPS, true)
            arguments.putParcelable(EXTRA_PUBLISH_IMAGE, parcelable)
            fragment.arguments = arguments
            return fragment
        }

        fun forPublishInGroupVideo(parcelable: Parcelable): GroupListFragmentNew {
            val fragment = GroupListFragmentNew()
            Amplitude.getInstance().logEvent("Opened GroupList for publishing video")
            val arguments = Bundle()
            arguments.putBoolean(EXTRA_IS_FOR_SHARE_IN_GROUP, true)
            arguments.putParcelable(EXTRA_PUBLISH_VIDEO, parcelable)
            arguments.putBoolean(EXTRA_DISPLAY_MY_GROUPS, true)
            fragment.arguments = arguments
            return fragment
        }

        fun forPublishInGroupDocument(parcelable: Parcelable): GroupListFragmentNew {
            val fragment = GroupListFragmentNew()
            Amplitude.getInstance().logEvent("Opened GroupList for publishing document")
            val arguments = Bundle()
            arguments.putBoolean(EXTRA_IS_FOR_SHARE_IN_GROUP, true)
            arguments.putParcelable(EXTRA_PUBLISH_DOCUMENT, parcelable)
            arguments.putBoolean(EXTRA_DISPLAY_MY_GROUPS, true)
            fragment.arguments = arguments
            return fragment
        }

        /**
         * The list versions use putParcelableArrayList, which matches the getParcelableArrayList
         * reads in checkForSharing.
         */
        fun forPublishInGroupImages(parcelable: ArrayList<Parcelable>): GroupListFragmentNew {
            val fragment = GroupListFragmentNew()
            Amplitude.getInstance().logEvent("Opened GroupList for publishing images")
            val arguments = Bundle()
            arguments.putBoolean(EXTRA_IS_FOR_SHARE_IN_GROUP, true)
            arguments.putParcelableArrayList(EXTRA_PUBLISH_IMAGES, parcelable)
            arguments.putBoolean(EXTRA_DISPLAY_MY_GROUPS, true)
            fragment.arguments = arguments
            return fragment
        }
        fun forPublishInGroupVideos(parcelable: ArrayList<Parcelable>): GroupListFragmentNew {
            val fragment = GroupListFragmentNew()
            Amplitude.getInstance().logEvent("Opened GroupList for publishing videos")
            val arguments = Bundle()
            arguments.putBoolean(EXTRA_IS_FOR_SHARE_IN_GROUP, true)
            arguments.putParcelableArrayList(EXTRA_PUBLISH_VIDEOS, parcelable)
            arguments.putBoolean(EXTRA_DISPLAY_MY_GROUPS, true)
            fragment.arguments = arguments
            return fragment
        }

        fun forPublishInGroupDocuments(parcelable: ArrayList<Parcelable>): GroupListFragmentNew {
            val fragment = GroupListFragmentNew()
            Amplitude.getInstance().logEvent("Opened GroupList for publishing documents")
            val arguments = Bundle()
            arguments.putBoolean(EXTRA_IS_FOR_SHARE_IN_GROUP, true)
            arguments.putParcelableArrayList(EXTRA_PUBLISH_DOCUMENTS, parcelable)
            arguments.putBoolean(EXTRA_DISPLAY_MY_GROUPS, true)
            fragment.arguments = arguments
            return fragment
        }


        /**
         * shareInGroup checks text first, so a text payload wins over any media payload given
         * alongside it.
         */
        fun forPublishInGroupText(text: String): GroupListFragmentNew {
            val fragment = GroupListFragmentNew()
            Amplitude.getInstance().logEvent("Opened GroupList for publishing text")
            val arguments = Bundle()
            arguments.putBoolean(EXTRA_IS_FOR_SHARE_IN_GROUP, true)
            arguments.putString(EXTRA_PUBLISH_TEXT, text)
            arguments.putBoolean(EXTRA_DISPLAY_MY_GROUPS, true)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Assigned only in onCreate. Every later callback depends on onCreate having run first.
     */
    private lateinit var presenter: GroupListPresenterNew
    /**
     * The getter reads the synthetic srlPublications each time, so it is valid only while the view
     * exists.
     */
    override val mainView: View get() = srlPublications

    /**
     * Branches are tried in order and the first key found wins. With none present it throws
     * IllegalArgumentException, so a fragment not made by a factory fails in onCreate. arguments!!
     * also throws if there are no arguments.
     */
    private fun prepareGroupClickType(): GroupListPresenterNew.GroupClickType =
            when {
                arguments!!.containsKey(EXTRA_IS_FOR_OPEN_GROUP) ->
                    GroupListPresenterNew.GroupClickType.NEED_OPEN_GROUP
                arguments!!.containsKey(EXTRA_IS_FOR_PUBLISH_IN_GROUP) ->
                    GroupListPresenterNew.GroupClickType.NEED_PUBLISH_IN_GROUP
                arguments!!.containsKey(EXTRA_IS_FOR_REPOST_IN_GROUP) ->
                    GroupListPresenterNew.GroupClickType.NEED_REPOST_IN_GROUP
                arguments!!.containsKey(EXTRA_IS_FOR_SHARE_IN_GROUP) ->
                    GroupListPresenterNew.GroupClickType.NEED_SHARE_IN_GROUP
                else -> throw IllegalArgumentException("wrong GroupClickType")
            }

    /**
     * Stays -1 unless the arguments carry EXTRA_POST_ID, which only forRepostInGroup sets.
     */
    private var postId: Long = -1
    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    private lateinit var paginationListener: InfiniteScrollListener
    private lateinit var searchViewAdapter: SearchViewAdapter
    private lateinit var searchView: MaterialSearchView

    /**
     * Non-null only between showProgress and hideProgress.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Created with the instance. Because retainInstance keeps the instance, the same adapter and
     * its items survive a recreated view.
     */
    private val adapter = DelegationAdapter()
    /**
     * True unless the arguments hold EXTRA_DISPLAY_SEARCH. onViewCreated recomputes it before
     * anything reads it.
     */
    var isNotForSearch = true
    /**
     * Holds the last trimmed query sent, so doSearch can skip repeating it.
     */
    private var lastSearchQuery = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps the presenter and adapter across configuration changes.
        // onCreate then runs only once, so the delegates below are not added twice.
        retainInstance = true
        setHasOptionsMenu(true)

        // Third flag: true for every mode except open-group. Fourth flag: true only in search
        // mode.
        adapter.delegatesManager
                .addDelegate(GroupDelegate(requireContext(), this,
                        !arguments!!.containsKey(EXTRA_IS_FOR_OPEN_GROUP),
                        arguments!!.containsKey(EXTRA_DISPLAY_SEARCH)))
                .addDelegate(LoadMoreDelegate())

        if (arguments!!.containsKey(EXTRA_POST_ID))
            postId = arguments!!.getLong(EXTRA_POST_ID)

        // 0 when the list is not for another user's groups.
        val userId: Long =
                if (arguments!!.containsKey(EXTRA_DISPLAY_OTHER_DUDE_GROUPS))
                    arguments!!.getLong(EXTRA_USER_ID)
                else 0


        // Set again in onViewCreated, because a retained instance can get a new view and host
        // without onCreate running again.
        act.onBackPressedListener = this

        // The click type is resolved before any use case is created, so a bad bundle throws first.
        val groupClickType = prepareGroupClickType()
        val loadAllUseCase = Injection.provideLoadAllGroups(requireActivity())
        val loadMyUseCase = Injection.provideLoadMyGroups(requireContext())
        val getGroupsUseCase = Injection.provideGetGroups(requireContext())
        val changeJoinUseCase = Injection.provideChangeJoinGroup(requireActivity())
        val groupAutoCompleteUseCase = Injection.provideGroupAutoComplete(requireActivity())
        val displayMyGroups = arguments!!.getBoolean(EXTRA_DISPLAY_MY_GROUPS)
        presenter = GroupListPresenterNew(this, groupClickType, loadAllUseCase,
                loadMyUseCase, getGroupsUseCase, changeJoinUseCase,
                groupAutoCompleteUseCase, displayMyGroups, userId, Injection.uiScheduler)
        // Must follow the presenter assignment, because every setter in checkForSharing calls the
        // presenter.
        checkForSharing()
    }

    /**
     * Public entry point for the host, which uses the same search switch onViewCreated uses in
     * search mode.
     */
    fun showSearch() {
        switchToSearch()
    }

    /**
     * Uses rvGroups' context, so it only works while the view is attached.
     */
    override fun prefetch(urls: List<String>) {
        ImageLoader.prefetch(rvGroups.context, urls)
    }

    /**
     * Every payload key is read each time. In non-share modes all seven setters get null.
     */
    private fun checkForSharing() {
        presenter.setDocumentContent(arguments!!.getParcelable(EXTRA_PUBLISH_DOCUMENT))
        presenter.setMultipleDocumentContent(arguments!!.getParcelableArrayList(EXTRA_PUBLISH_DOCUMENTS))
        presenter.setImageContent(arguments!!.getParcelable(EXTRA_PUBLISH_IMAGE))
        presenter.setMultipleImageContent(arguments!!.getParcelableArrayList(EXTRA_PUBLISH_IMAGES))
        presenter.setTextPlainContent(arguments!!.getString(EXTRA_PUBLISH_TEXT))
        presenter.setVideoContent(arguments!!.getParcelable(EXTRA_PUBLISH_VIDEO))
        presenter.setMultipleVideoContent(arguments!!.getParcelableArrayList(EXTRA_PUBLISH_VIDEOS))
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_groups_new, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        act.onBackPressedListener = this
        isNotForSearch = !(arguments != null && arguments!!.containsKey(EXTRA_DISPLAY_SEARCH))
        // The search view belongs to the host activity. The cast throws ClassCastException if the
        // host does not implement MaterialSearchViewProviderNew.
        if (isNotForSearch) {
            val materialSearchVL = activity as MaterialSearchViewProviderNew
            searchView = materialSearchVL.materialSearchView
            setupSearchView()
            // Runs before presenter.start below, and again on each recreated view.
            presenter.setGroupState()
        }
        initCrossFadeAnimator()
        addLoadAndErrorViews(requireContext(), R.string.screen_not_found_groups)
        initRecyclerView()
        // The adapter is empty only on first creation or after a clear. A retained instance with
        // items keeps showing them without loading again.
        if (adapter.isEmpty()) {
            switchToLoad(true)
            if (isNotForSearch) {
                presenter.start()
            } else switchToSearch(true)
        }
    }

    /**
     * action_create starts group creation. An OK result under REQUEST_ADD_GROUP reloads the list.
     * onCreateOptionsMenu hides this item outside open-group mode.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_create -> {
            Amplitude.getInstance().logEvent("GroupList: clicked on FAB")
            val intent = ModifyGroupActivity.create(requireContext())
            startActivityForResult(intent, REQUEST_ADD_GROUP)
            true
        }
        else -> false
    }

    /**
     * In search mode back goes straight to the host. Otherwise the first back closes an open
     * search and the next one reaches the host.
     */
    override fun onBackPressed() {
        if (!isNotForSearch) {
            act.makeBackPressed()
        } else {
            val isOpen = searchView.isSearchOpen
            if (isOpen) {
                searchView.closeSearch()
            } else if (!isOpen) {
                act.makeBackPressed()
            }
        }
    }

    private fun setupSearchView() {
        searchView.visibility = View.VISIBLE
        // A tapped suggestion is resolved by position to a GroupViewModel and takes the same
        // onGroupClick path as a list item.
        searchViewAdapter = SearchViewAdapter(requireContext()) { onGroupClick(searchViewAdapter.getItem(it) as GroupViewModel) }
        searchView.setAdapter(searchViewAdapter)
        searchView.setOnQueryTextListener(BaseSearchListener(this))
        searchView.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {}

            override fun onSearchViewClosed() {}

            // Launches speech recognition under request code 9999. onActivityResult matches that
            // code and puts the first result into the query.
            override fun onVoiceClicked() {
                Amplitude.getInstance().logEvent("GroupList: searching with voice")
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.hint_prompt))
                intent.putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                startActivityForResult(intent, 9999)
            }
        })
    }

    private fun onGroupClick(group: GroupViewModel) {
        Amplitude.getInstance().logEvent("GroupList: clicked on group")
        presenter.onGroupClick(group)
    }

    /**
     * The result comes back under REQUEST_OPEN_GROUP, where a removed group causes a reload.
     */
    override fun goToGroup(groupId: Long) {
        val intent = GroupActivity.createIntent(requireActivity(), groupId)
        startActivityForResult(intent, REQUEST_OPEN_GROUP)
    }

    /**
     * Returns the group's id and title to the host under "extra.GROUP_ID" and "extra.GROUP_NAME",
     * then finishes it. With no host attached, the activity?. calls do nothing.
     */
    override fun publishInGroup(group: GroupViewModel) {
        Amplitude.getInstance().logEvent("GroupList: clicked on publish")
        activity?.setResult(Activity.RESULT_OK, Intent().apply {
            putExtra("extra.GROUP_ID", group.id)
            putExtra("extra.GROUP_NAME", group.title)
        })
        activity?.finish()
    }

    /**
     * postId comes from the arguments and is -1 if none was given. An OK result under
     * REQUEST_REPOST finishes the host.
     */
    override fun repostInGroup(group: GroupViewModel) {
        Amplitude.getInstance().logEvent("GroupList: clicked on repost")
        val intent = EditPostActivity.sharePost(requireContext(), postId, group.id, group.title)
        startActivityForResult(intent, REQUEST_REPOST)
    }

    override fun shareInGroup(group: GroupViewModel) {
        Amplitude.getInstance().logEvent("GroupList: clicked on share")
        // Checked in order: text, image, images, video, videos, document, documents. The first
        // non-null payload picks the intent; with none, a plain post editor opens with null
        // content.
        val intent: Intent = when {
            presenter.getTextPlainContent() != null -> EditPostActivity.shareText(requireContext(), group.id, group.title, presenter.getTextPlainContent()!!)
            presenter.getImageContent() != null -> EditPostActivity.shareImage(requireContext(), group.id, group.title, presenter.getImageContent()!!)
            presenter.getMultipleImageContent() != null -> EditPostActivity.shareImages(requireContext(), group.id, group.title, presenter.getMultipleImageContent()!!)
            presenter.getVideoContent() != null -> EditPostActivity.shareVideo(requireContext(), group.id, group.title, presenter.getVideoContent()!!)
            presenter.getMultipleVideoContent() != null -> EditPostActivity.shareVideos(requireContext(), group.id, group.title, presenter.getMultipleVideoContent()!!)
            presenter.getDocumentContent() != null -> EditPostActivity.shareDocument(requireContext(), group.id, group.title, presenter.getDocumentContent()!!)
            presenter.getMultipleDocumentContent() != null -> EditPostActivity.shareDocuments(requireContext(), group.id, group.title, presenter.getMultipleDocumentContent()!!)
            else -> EditPostActivity.createPost(requireContext(), group.id, group.title, null)
        }
        startActivityForResult(intent, REQUEST_NEW_POST)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any non-OK result is dropped for every request code, including a cancelled voice search.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_OPEN_GROUP -> {
                if (isNotForSearch) {
                    // Reloads only when GroupActivity reports the group was removed; a null unpack
                    // returns early. Search mode never reloads here.
                    GroupActivity.unpackGroupRemoved(data) ?: return
                    reloadData()
                }
            }
            // A new post marks the host's result OK but keeps the list open. A repost below also
            // finishes the host.
            REQUEST_NEW_POST -> {
                requireActivity().setResult(Activity.RESULT_OK)
            }
            REQUEST_REPOST -> {
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }
            REQUEST_ADD_GROUP, REQUEST_EDIT_GROUP -> reloadData()
            // Only the first and non-empty recognition result is used. setQuery is called with
            // false as its second argument.
            9999 -> {
                val textMatchList = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                if (textMatchList != null && textMatchList.size > 0) {
                    val query = textMatchList[0]
                    if (!TextUtils.isEmpty(query)) {
                        searchView.setQuery(query, false)
                    }
                }
            }
        }
    }


    /**
     * A request goes out only when the trimmed query differs from the last one or on submit. For
     * example, "cats" then "cats " sends one request, but submitting "cats " sends another. The
     * untrimmed query goes to the presenter, and its callback hides the spinner.
     */
    override fun doSearch(query: String, isSubmit: Boolean) {
        Amplitude.getInstance().logEvent("GroupList: searching")
        if (isSubmit) {
            searchView.clearFocus()
        }
        if (query.trim() != lastSearchQuery || isSubmit) {
            lastSearchQuery = query.trim()
            searchView.showProgress()
            presenter.groupAutoComplete(query) { searchView.hideProgress() }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // searchView is only assigned when isNotForSearch is true, so returning here keeps
        // setMenuItem off the uninitialised field.
        if (!isNotForSearch) {
            return
        }
        inflater.inflate(R.menu.group_list_menu, menu)
        val item = menu.findItem(R.id.action_search)
        searchView.setMenuItem(item)
        if (!arguments!!.containsKey(EXTRA_IS_FOR_OPEN_GROUP)) {
            menu.findItem(R.id.action_create).isVisible = false
        }

    }

    private fun initRecyclerView() {
        rvGroups.layoutManager = LinearLayoutManager(context)
        rvGroups.adapter = adapter
        Timber.i("Haha hello everyone")
        // The listener is always created, so reloadData can reset it in any mode, but it is
        // attached only outside search mode. onLoadMore shows the footer and asks the presenter
        // for the page it is given.
        paginationListener = InfiniteScrollListener(
                rvGroups,
                adapter,
                onLoadMore = {
                    paginationListener.showProgressIndicator()
                    presenter.loadGroups(it, false)
                }
        )
        if (isNotForSearch)
            rvGroups.addOnScrollListener(paginationListener)
        srlPublications.setColorSchemeResources(ThemeManager.getAccentColor())
        // Outside search mode refresh reloads through the presenter. In search mode the host must
        // be a SearchActivity, which is told to refresh.
        srlPublications.setOnRefreshListener {
            if (isNotForSearch) {
                switchToLoad(true)
                presenter.reloadGroups(false)
            } else if (!isNotForSearch) {
                (activity!! as SearchActivity).refresh()
            }
        }
    }

    /**
     * Clears the items and the pagination state before reloading, so paging starts over and the
     * merge in onLoadGroupsSuccess finds no stale ids.
     */
    private fun reloadData() {
        Timber.i("Reloading data")
        adapter.clear()
        paginationListener.resetState()
        switchToLoad(false)
        presenter.reloadGroups(true)
    }

    override fun showProgress() {
        // Indeterminate and not cancelable, so the user can't dismiss it; only hideProgress closes
        // it.
        progressDialog = ProgressDialog.show(context, null, getString(ru.brivavia.R.string.data_loading_message), true, false)
    }

    override fun hideProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Replaces all items, then shows the empty state for an empty list and the main list
     * otherwise.
     */
    fun onGroupsAdd(groups: List<GroupViewModel>) {
        srlPublications.isRefreshing = false
        adapter.clear()
        adapter.addAll(groups)
        Timber.i("Groups size: ${adapter.items.size}")
        val isEmpty = adapter.items.isEmpty()
        when {
            isEmpty -> switchToEmpty(true).also { Timber.i("Switched to empty") }
            !isEmpty -> switchToMain(true)
        }
    }

    override fun onLoadGroupsSuccess(groups: List<GroupViewModel>, isErase: Boolean) {
        Timber.i("Groups: $groups")
        Timber.i("Setting groups")
        Timber.i("Is erasing: $isErase")
        paginationListener.hideProgressIndicator()
        // Incremental load: a group whose id is already listed is replaced in place, and a new
        // group is appended. For example, a list [1, 2] and incoming [2, 3] gives [1, 2 updated,
        // 3].
        if (!isErase) {
            val groupsToUpdate = adapter.items.map { (it as GroupViewModel).id }
            val groupsToAdd = groups.filter { !groupsToUpdate.contains(it.id) }
            val groupsToReplace = groups.filter { groupsToUpdate.contains(it.id) }
            for (group in groupsToReplace)
                adapter.replace(group, groupsToUpdate.indexOf(group.id))
            Timber.i("Adding groups count: ${groupsToAdd.size}")
            adapter.addAll(groupsToAdd)
        } else {
            adapter.clear()
            adapter.addAll(groups)
            Timber.i("Erasing groups: $groups")
        }
        // One full refresh covers both the replacements and the appended items.
        adapter.notifyDataSetChanged()
        srlPublications.isRefreshing = false
        switchToMain()
    }

    override fun showError(message: String?) {
        tvErrorMessage.setText(message)
        switchToError()
    }

    override fun reloadAction() {
        reloadData()
    }

    override fun onItemClick(adapterPosition: Int) {
        Amplitude.getInstance().logEvent("GroupList: clicked on item")
        onGroupClick(adapter.getItem(adapterPosition) as GroupViewModel)
    }

    override fun onMenuClick(adapterPosition: Int) {
        val group = adapter.getItem(adapterPosition) as GroupViewModel
        val groupId = group.id
        // Joined without post rights: open the group. Not joined: join it. Joined with post
        // rights: nothing happens.
        if (group.isJoinedByCurrentUser and !group.ableToCreatePost) {
            goToGroup(groupId)
        } else if (!group.isJoinedByCurrentUser) {
            joinGroup(groupId, group.alias)
        }

    }

    /**
     * Linear scan returning -1 when absent. Items that are not GroupViewModel still move the
     * index, so it matches the adapter position.
     */
    private fun findGroupIndex(groupId: Long): Int {
        var index = 0
        for (item in adapter.items) {
            if (item is GroupViewModel && item.id == groupId) {
                return index
            }
            index++
        }
        return -1
    }

    /**
     * Flips only the join flag on a copy at the same position. Does nothing if the group is no
     * longer listed.
     */
    override fun onLeavedGroup(groupId: Long) {
        val index = findGroupIndex(groupId)
        if (index >= 0) {
            val clubViewModel = adapter.getItem(index) as GroupViewModel
            adapter.replace(clubViewModel.copy(isJoinedByCurrentUser = false), index)
        }
    }

    override fun onJoinedGroup(groupId: Long) {
        val index = findGroupIndex(groupId)
        if (index >= 0) {
            val clubViewModel = adapter.getItem(index) as GroupViewModel
            adapter.replace(clubViewModel.copy(isJoinedByCurrentUser = true), index)
        }
    }

    /**
     * Asks the presenter to join only when the group is in the current list. onJoinedGroup then
     * updates its row.
     */
    private fun joinGroup(id: Long, alias: String) {
        Amplitude.getInstance().logEvent("GroupList: joined group")
        val index = findGroupIndex(id)
        if (index >= 0) {
            presenter.joinGroup(id, alias)
        }
    }

    /**
     * Replaces every suggestion with the new results for searchText, then hides the spinner
     * started in doSearch.
     */
    override fun onAutoCompleteGroupLoaded(searchText: String, groups: List<GroupViewModel>) {
        searchViewAdapter.replaceAll(searchText, groups.toMutableList())
        searchView.hideProgress()
        searchView.update()
    }

    override fun showGroupNotFound(message: String?) {
        // A null message shows no dialog.
        if (message != null) {
            runAction {
                AlertDialog.Builder(context)
                        .setMessage(message)
                        .show()
            }
        }
    }

}
