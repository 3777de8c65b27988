/*
 * Shows a group's or folder's documents (folders, files and wikis) in a paged, pull-to-refresh
 * list, or acts as a plain result list inside search. The factory methods record the mode in the
 * arguments: a group id with a hide flag, a folder id, or a search kind. onCreate builds the
 * retained adapter. onViewCreated wires the views and, on first start only, creates
 * GroupDocsPresenter and starts loading. The presenter reports back through the overridden View
 * methods. Downloads pass through AttachmentRouter and a storage-permission check before reaching
 * the presenter, and paging done in the fullscreen viewer is merged back in onActivityResult.
 */
package ru.brivavia.group.docs

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.amplitude.api.Amplitude

import java.io.File

import kotlinx.android.synthetic.main.fragment_group_docs.*

import org.jetbrains.anko.toast

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

import ru.brivavia.base.BaseFragment
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.pagination.InfiniteScrollListener
import ru.brivavia.base.pagination.LoadMoreDelegate
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.base.utils.SharingUtils
import ru.brivavia.files.Doc
import ru.brivavia.files.DocumentType
import ru.brivavia.fullscreenimage.FullscreenData
import ru.brivavia.fullscreenimage.docs.FullscreenDocsActivity
import ru.brivavia.group.docs.delegates.GroupFileDelegate
import ru.brivavia.group.docs.delegates.GroupFolderDelegate
import ru.brivavia.group.docs.delegates.GroupWikiDelegate
import ru.brivavia.group.docs.wiki.WikiActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.search.SearchActivity
import ru.brivavia.publications.AttachedWikiesShort
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.AttachmentRouter
import ru.brivavia.utils.ThemeManager

import ru.kingdom.R

/**
 * PermissionsDispatcher generates needsDownloadFileWithPermissionCheck and the two-argument
 * onRequestPermissionsResult used below from the annotated methods.
 */
@RuntimePermissions
class GroupDocsFragment : BaseFragment(), LoadState, GroupDocsPresenter.View {

    companion object {
        private const val EXTRA_GROUP_ID = "ru.kingdom.extra.EXTRA_GROUP_ID"

        private const val EXTRA_FOLDER_ID = "ru.kingdom.extra.EXTRA_FOLDER_ID"

        private const val EXTRA_NEED_HIDE = "ru.kingdom.extra.EXTRA_NEED_HIDE"

        /**
         * Stores no folder id, so the presenter is built with folderId null.
         */
        fun ofGroup(groupId: Long, hideFragment: Boolean): GroupDocsFragment {
            val fragment = GroupDocsFragment()
            val bundle = Bundle()
            bundle.putLong(EXTRA_GROUP_ID, groupId)
            bundle.putBoolean(EXTRA_NEED_HIDE, hideFragment)
            fragment.arguments = bundle

            return fragment
        }

        /**
         * Stores no group id and no hide flag, so groupId is null and needHide falls back to
         * false.
         */
        fun ofFolder(folderId: Long): GroupDocsFragment {
            val fragment = GroupDocsFragment()
            val bundle = Bundle()
            bundle.putLong(EXTRA_FOLDER_ID, folderId)
            fragment.arguments = bundle

            return fragment
        }

        private const val REQUEST_OPEN_FULLSCREEN = 99

        private const val VIEW_STATE_IS_PRIVATE_GROUP = "state_is_private_group"

        /**
         * Public search-kind values; onViewCreated compares the stored value with WIKIES to pick
         * the empty-state text.
         */
        const val WIKIES = "WIKIES"

        const val FILES = "FILES"

        private const val EXTRA_FOR_SEARCH = "EXTRA_FOR_SEARCH"

        /**
         * Search mode stores neither a group nor a folder id, so the presenter is built with both
         * null and is never started here.
         */
        fun ofWikies(): GroupDocsFragment {
            val fragment = GroupDocsFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_FOR_SEARCH, WIKIES)
            fragment.arguments = bundle
            return fragment
        }

        fun ofFiles(): GroupDocsFragment {
            val fragment = GroupDocsFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_FOR_SEARCH, FILES)
            fragment.arguments = bundle
            return fragment
        }

    }

    /**
     * Built once in onCreate and kept across view recreation by retainInstance; whether it is
     * empty decides if the presenter is created.
     */
    private lateinit var adapter: DelegationAdapter

    private lateinit var attachmentRouter: AttachmentRouter

    /**
     * Assigned only in initRVOnViewCreated, and only when not in search mode.
     */
    private lateinit var paginationListener: InfiniteScrollListener

    private lateinit var presenter: GroupDocsPresenter

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    override lateinit var tvErrorMessage: TextView

    /**
     * Kept so dismissLoadingDialog can close the dialog that showLoadingDialog opened.
     */
    private var progressDialog: ProgressDialog? = null

    var isNotForSearch: Boolean = true

    override val mainView: View
        get() = vgRoot

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_group_docs, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the adapter and presenter across configuration changes; only the views are
        // rebuilt.
        retainInstance = true
        initRVOnCreate()
        Amplitude.getInstance().logEvent("Opened GroupDocs")

        // Every attachment the router hands back goes through the generated permission wrapper, so
        // needsDownloadFile runs only once storage access is granted.
        attachmentRouter = AttachmentRouter { _, file ->
            needsDownloadFileWithPermissionCheck(file)
        }
    }

    @Suppress("IMPLICIT_CAST_TO_ANY")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        srlDocs.setColorSchemeResources(ThemeManager.accentColor)

        // With null arguments containsKey yields null, and `!= true` then counts the screen as not
        // for search.
        isNotForSearch = arguments?.containsKey(EXTRA_FOR_SEARCH) != true
        // Any value other than WIKIES, including no search kind at all, uses the files text.
        val screenNotFound = if (arguments?.get(EXTRA_FOR_SEARCH) == WIKIES) {
            R.string.screen_not_found_notes
        } else {
            R.string.screen_not_found_files
        }

        initCrossFadeAnimator()
        addLoadAndErrorViews(requireActivity(), screenNotFound)
        // Registers an extra cross-fade state so switchTo can show vgPrivateState.
        viewCrossFadeAnimator.addState(VIEW_STATE_IS_PRIVATE_GROUP, vgPrivateState)

        initRVOnViewCreated()

        val needHide: Boolean = if (requireArguments().containsKey(EXTRA_NEED_HIDE)) {
            requireArguments().getBoolean(EXTRA_NEED_HIDE)
        } else {
            false
        }

        // A Bundle cannot hold a null Long, so containsKey is used to turn an absent id into null.
        val groupId = if (requireArguments().containsKey(EXTRA_GROUP_ID)) {
            requireArguments().getLong(EXTRA_GROUP_ID)
        } else {
            null
        }

        val folderId = if (requireArguments().containsKey(EXTRA_FOLDER_ID)) {
            requireArguments().getLong(EXTRA_FOLDER_ID)
        } else {
            null
        }

        // The adapter survives recreation (retained instance), so the presenter is only built on first start
        if (adapter.isEmpty()) {
            presenter = GroupDocsPresenter(view = this,
                    getLoadedDocsInFullscreen = Injection.provideGetLoadedDocsInFullscreen(requireActivity()),
                    getGroupDocs = Injection.provideGetDocs(requireActivity()),
                    uiScheduler = Injection.uiScheduler,
                    downloadFile = Injection.provideDownloadFile(requireActivity()),
                    groupId = groupId,
                    folderId = folderId)

            // A hidden (private) group shows only the private state, and the presenter is never
            // started.
            if (needHide) {
                switchTo(VIEW_STATE_IS_PRIVATE_GROUP)
            } else {
                switchToLoad(true)
                // In search mode the presenter exists but loads nothing itself; refreshing is
                // routed to SearchActivity instead.
                if (isNotForSearch) {
                    presenter.start()
                }
            }
        }

        // Runs on every view creation, because each recreation brings a new SwipeRefreshLayout.
        setListeners()
        if (!isNotForSearch) {
            switchToSearch(true)
        }

    }

    fun showSearch() {
        switchToSearch()
    }

    /**
     * Each delegate maps the clicked position back to adapter.items and casts it to Doc; presenter
     * is read when the click happens, so it must exist by then.
     */
    private fun initRVOnCreate() {
        adapter = DelegationAdapter().apply {
            delegatesManager
                    .addDelegate(GroupFolderDelegate(requireActivity()) { i -> presenter.onDocClick(adapter.items[i] as Doc) })
                    .addDelegate(GroupFileDelegate(requireActivity()) { i -> presenter.onDocClick(adapter.items[i] as Doc) })
                    .addDelegate(GroupWikiDelegate(requireActivity()) { i -> presenter.onDocClick(adapter.items[i] as Doc) })
        }
        if (isNotForSearch) {
            adapter.delegatesManager.addDelegate(LoadMoreDelegate())
        }

    }

    private fun initRVOnViewCreated() {
        rvDocs.layoutManager = LinearLayoutManager(requireActivity())
        (rvDocs.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        rvDocs.adapter = adapter
        if (isNotForSearch) {
            paginationListener = InfiniteScrollListener(
                    rvDocs,
                    adapter,
                    onLoadMore = { _ ->
                        // Only page further once at least one document is shown
                        if (adapter.items.lastOrNull { it is Doc } is Doc) {
                            paginationListener.hideProgressIndicator()
                            paginationListener.showProgressIndicator()
                            presenter.loadDocs()
                        }
                    }
            )
            rvDocs.addOnScrollListener(paginationListener)
        }

    }

    private fun setListeners() {

        // Outside search the presenter reloads from the start. In search the host is cast to
        // SearchActivity, which throws if this fragment sits in another activity.
        srlDocs.setOnRefreshListener {
            if (isNotForSearch) {
                presenter.reloadDocs()
            } else {
                (requireActivity() as SearchActivity).refresh()
            }
        }
    }

    override fun openFolder(folderId: Long, title: String) {
        startActivity(GroupFolderActivity.createIntent(requireActivity(), folderId, title))
    }

    override fun downloadFile(file: Attachment) {
        Amplitude.getInstance().logEvent("GroupDocs: clicked on download")
        attachmentRouter.process(context = requireContext(), attachment = file)
    }

    /**
     * Attachments with a null url are dropped without any message; otherwise a toast reports
     * queueing and the presenter performs the download.
     */
    @NeedsPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun needsDownloadFile(file: Attachment) {
        val url = file.url
        if (url != null) {
            requireActivity().toast(getString(R.string.file_download_added_queue, file.name))
            presenter.downloadFile(url, file.name)
        }
    }

    @OnPermissionDenied(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onDeniedForFileRead() {
        requireActivity().toast(R.string.group_docs_alert_permission_explanation_storage)
    }

    /**
     * Once the system stops asking, the only way left is the app settings screen, which the
     * dialog's positive button opens.
     */
    @OnNeverAskAgain(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onNeverForFileRead() {
        AlertDialog
                .Builder(requireActivity())
                .setMessage(getString(R.string.group_docs_alert_permission_explanation_storage))
                .setPositiveButton(getString(R.string.permissions_alert_open_settings)) { _, _ ->
                    ContextUtils.openAppSettings(requireContext())
                }
                .setCancelable(true)
                .show()
    }

    /**
     * Passing results to the generated helper is what triggers needsDownloadFile,
     * onDeniedForFileRead or onNeverForFileRead.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun openWiki(wiki: AttachedWikiesShort) {
        Amplitude.getInstance().logEvent("GroupDocs: clicked on wiki")
        startActivity(WikiActivity.createIntent(requireActivity(), wiki.id, wiki.name))
    }

    /**
     * Only FILE docs with an image are shown. file!! and urlLarge!! require every FILE doc to
     * carry a file and every image a large url.
     */
    override fun openDocsFullscreen(openedImage: Attachment) {
        val fullscreenList = adapter.items
                .asSequence()
                .mapNotNull { it as? Doc }
                .filter { it.documentType == DocumentType.FILE }
                .map { it.file!! }
                .mapNotNull { file -> file.image?.let { FullscreenData(it.urlLarge!!, it.urlSmall, file.id, file.name) } }
                .toList()

        // find gives null when the opened attachment is not in the list, and indexOf(null) then
        // gives -1. With three images where the second matches openedImage.id, the result is 1.
        val selectedPosition = fullscreenList.indexOf(fullscreenList.find { it.fileId == openedImage.id })
        // loadMoreUrl is passed so the viewer can keep paging past what the list holds.
        val intent = FullscreenDocsActivity.createIntent(
                requireContext(), fullscreenList, selectedPosition, presenter.loadMoreUrl)

        startActivityForResult(intent, REQUEST_OPEN_FULLSCREEN)
    }

    override fun onFileFromBitmapCreated(file: File) {
        // The authority is packageName plus ".provider" and must match the FileProvider declared
        // for the app.
        val photoURI = FileProvider.getUriForFile(
                requireActivity(),
                "${requireActivity().packageName}.provider",
                file)
        SharingUtils.sharingTextAndImage(requireActivity(),
                "",
                photoURI)

    }

    /**
     * A page arriving during pull-to-refresh replaces the list and resets pagination; otherwise it
     * is appended to the existing items.
     */
    override fun showMoreDocs(docs: List<Doc>) {
        Amplitude.getInstance().logEvent("GroupDocs: more docs")
        paginationListener.hideProgressIndicator()
        if (srlDocs.isRefreshing) {
            srlDocs.isRefreshing = false
            paginationListener.resetState()
            adapter.clear()
        }
        adapter.addAll(docs)

        switchToMain()
    }

    /**
     * Always replaces the whole list and picks the empty or main state from the result.
     */
    fun showDocs(docs: List<Doc>) {
        srlDocs.isRefreshing = false
        adapter.clear()
        adapter.addAll(docs)
        if (adapter.items.isEmpty()) {
            switchToEmpty(true)
        } else {
            switchToMain(true)
        }
    }

    override fun onDestroyView() {
        // Stops the presenter before the views it updates are torn down.
        presenter.stop()
        super.onDestroyView()
    }

    /**
     * Clears pagination state and the items first, so that no stale pages stay in front of the
     * reloaded first page.
     */
    override fun reloadAction() {
        switchToLoad()
        paginationListener.resetState()
        adapter.clear()
        presenter.reloadDocs()
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun showLoadingDialog() {
        // The dialog is indeterminate and not cancelable; it closes only through
        // dismissLoadingDialog.
        progressDialog = ProgressDialog.show(activity, null, getString(ru.brivavia.R.string.data_loading_message), true, false)
    }

    override fun dismissLoadingDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, such as a cancelled viewer, is ignored.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_OPEN_FULLSCREEN -> {
                if (adapter.items.isNotEmpty()) {
                    // When the viewer loaded extra pages itself, its no-more-data flag (false if
                    // absent) and next url replace the presenter's. Pagination is reset, and the
                    // docs currently listed go to getLoadedDocsInFullscreen.
                    if (FullscreenDocsActivity.unpackNewDocsLoaded(data) == true) {
                        presenter.isNoMoreData = FullscreenDocsActivity.unpackIsNoMoreData(data) ?: false
                        presenter.loadMoreUrl = FullscreenDocsActivity.unpackLoadMoreUrl(data)
                        paginationListener.resetState()
                        presenter.getLoadedDocsInFullscreen(getDocsFromAdapter())
                    }
                }
            }
        }
    }

    /**
     * Drops non-Doc rows such as the load-more item, keeping only documents in their list order.
     */
    private fun getDocsFromAdapter(): List<Doc> {
        val newDocsList: MutableList<Doc> = mutableListOf()
        adapter.items.forEach {
            when (it) {
                is Doc -> newDocsList.add(it)
            }
        }

        return newDocsList
    }

}
