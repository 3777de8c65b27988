/*
 * Shows one chat and lets the user read, send, reply to, edit, delete and forward its messages.
 * The activity is the View of SingleChatPresenter: it hands user actions to the presenter, and the
 * presenter calls back methods such as showMessages, onNewMessage and onMessagesDeleted, which
 * change adapter.items directly. Several screen parts share state: selectedMessages, actionMode,
 * quotedMessage and editedMessage link the action bar, the selection bar, the reply panel and the
 * send button. Forwarding finishes this screen and starts a new instance for the chosen chat,
 * whose onCreate sends the forwarded messages or shared content after asking to load the chat.
 */
package ru.brivavia.chat.chats

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amplitude.api.Amplitude
import com.google.gson.Gson
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_single_chat.*
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.pagination.chat.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.utils.UriUtils
import ru.brivavia.chat.chats.files.AttachedFilesAdapter
import ru.brivavia.chat.chats.single.delegates.MessageBindHelper
import ru.brivavia.chat.chats.single.delegates.MessageDelegate
import ru.brivavia.chat.chats.single.delegates.NewMessagesBarDelegate
import ru.brivavia.chat.chats.single.delegates.SystemMessageDelegate
import ru.brivavia.chat.chats.single.future.FutureMessagesService
import ru.brivavia.chat.chats.single.selection.ChatSelectionActivity
import ru.brivavia.chat.chats.single.settings.ChatSettingsActivity
import ru.brivavia.device.CompressVideosFromSharing
import ru.brivavia.device.HandlePhotosFromSharing
import ru.brivavia.device.PickFileFromGallery
import ru.brivavia.device.PickPhotosFromGallery
import ru.brivavia.device.PickVideosFromGallery
import ru.brivavia.internal.di.Injection
import ru.brivavia.messenger.ChatModel
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.publications.Attachment
import ru.brivavia.users.User
import ru.kingdom.R
import timber.log.Timber
import java.io.File

/**
 * A conversation. Reached by chat id (list, push, deep link), by user (contacts, profile) or from
 * sharing and forwarding with the chats to send into. A long tap selects messages for reply, edit,
 * delete or forwarding.
 */
class SingleChatActivity : BaseActivity(), SingleChatPresenter.View, MessageDelegate.Callback,
        MessageBindHelper.Callback, AttachedFilesAdapter.Callback, LoadState {

    /**
     * Keys of the launch intent. The forwarding keys are set in onActivityResult and read back in
     * onCreate. The sharing keys are only read, in loadSharedContent.
     */
    companion object {
        private const val EXTRA_CHAT_ID = "extra.CHAT_ID"
        private const val EXTRA_USER = "extra.USER"
        private const val EXTRA_SHARING_STRING = "extra.SHARING_STRING"
        private const val EXTRA_SHARING_VIDEO = "extra.SHARING_VIDEO"
        private const val EXTRA_SHARING_IMAGE = "extra.SHARING_IMAGE"
        private const val EXTRA_SHARING_MULTIPLE_IMAGES = "extra.SHARING_MULTIPLE_IMAGES"
        private const val EXTRA_SHARING_MULTIPLE_VIDEOS = "extra.SHARING_MULTIPLE_VIDEOS"
        private const val EXTRA_FORWARD_CHAT_FOR_OPEN = "extra.FORWARD_CHAT_FOR_OPEN"
        private const val EXTRA_FORWARD_CHATS = "extra.FORWARD_CHATS"
        private const val EXTRA_IS_FORWARDING_MESSAGE = "extra.IS_FORWARDING_MESSAGE"
        private const val EXTRA_FORWARD_MESSAGE_IDS = "extra.FORWARD_MESSAGE_IDS"

        /**
         * Request codes that onActivityResult uses to tell the chat picker's result from the
         * settings screen's result.
         */
        private const val REQUEST_SELECT_CHATS = 400
        private const val REQUEST_SETTINGS = 401

        /**
         * The user is stored as the string user.toString() gives, and onCreate reads it back with
         * User.fromJson.
         */
        fun openSingleChat(context: Context, user: User): Intent =
                Intent(context, SingleChatActivity::class.java).putExtra(EXTRA_USER, user.toString())

        /**
         * From outside an activity (a push) the chat starts a task of its own.
         */
        fun openChatWithId(context: Context, chainId: Long, isNewTask: Boolean): Intent =
                Intent(context, SingleChatActivity::class.java)
                        .putExtra(EXTRA_CHAT_ID, chainId)
                        .apply { if (isNewTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    }

    /**
     * The LoadState members. mainView returns rvMessages, so the message list is the view that the
     * load and error views are switched against.
     */
    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override val mainView: View
        get() = rvMessages

    private lateinit var presenter: SingleChatPresenter
    /**
     * Items are typed Any because the list holds MessageModel entries and also the NEW_MESSAGES
     * marker, so every lookup by id checks for MessageModel first.
     */
    private val adapter = DelegationAdapter<Any>()
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var attachedFilesAdapter: AttachedFilesAdapter
    /**
     * Kept alongside attachedFilesAdapter: pickFiles adds to both and onMessageQueued clears both.
     * Only the paths are sent.
     */
    private val attachedPaths = ArrayList<String>()
    /**
     * Holds the picker and shared-content subscriptions. onDestroy clears it so their results stop
     * reaching the views.
     */
    private val disposables = CompositeDisposable()

    /**
     * A non-empty list means selection mode. In that mode a plain tap toggles a message, and
     * backToOrdinaryMode is the place that empties the list.
     */
    private val selectedMessages = ArrayList<MessageModel>()
    private var actionMode: ActionMode? = null
    /**
     * A set quotedMessage is sent as the reply target with the next message. A set editedMessage
     * makes the send button edit that message instead. showReplyContent(null) clears both.
     */
    private var quotedMessage: MessageModel? = null
    private var editedMessage: MessageModel? = null

    /** Chats and content handed over by sharing or forwarding, sent once the chat is shown. */
    private var forwardChats: List<ChatModel> = emptyList()

    private val actionCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_single_chat_actions, menu)
            return true
        }

        // Reruns on every invalidate() from toggleSelection. Example: two of your own messages
        // selected shows delete and hides reply and edit. The forward item is left as the menu
        // resource defines it.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            val single = selectedMessages.size == 1
            val own = selectedMessages.all { it.authorId == presenter.selfUserId }
            menu.findItem(R.id.action_reply).isVisible = single
            menu.findItem(R.id.action_edit).isVisible = single && own && presenter.isMessagesEditable()
            menu.findItem(R.id.action_delete).isVisible = own
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_reply -> {
                    // Reads the message before backToOrdinaryMode, because that call empties
                    // selectedMessages.
                    replyTo(selectedMessages.first())
                    backToOrdinaryMode()
                }
                // The selection is kept, because onActivityResult reads the ids of the chosen
                // messages from it.
                R.id.action_forward -> startChatSelectionActivity(sendAttachment = true)
                R.id.action_edit -> {
                    // Takes the message before backToOrdinaryMode clears the selection.
                    val message = selectedMessages.first()
                    backToOrdinaryMode()
                    editedMessage = message
                    etMessage.setText(message.text)
                    // Places the cursor at the end of the text being edited.
                    etMessage.setSelection(etMessage.text.length)
                }
                R.id.action_delete -> {
                    // Passes a copy, because backToOrdinaryMode clears selectedMessages right
                    // after this call.
                    presenter.deleteMessages(ArrayList(selectedMessages))
                    backToOrdinaryMode()
                }
                else -> return false
            }
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // actionMode is set to null first. Then the disableActionMode call inside
            // backToOrdinaryMode finds nothing to finish, and the mode does not finish itself
            // again.
            actionMode = null
            if (selectedMessages.isNotEmpty()) backToOrdinaryMode()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content and load views come first, because the presenter's callbacks touch these views.
        // The presenter is built before setupMessages, which reads presenter.selfUserId.
        setContentView(R.layout.activity_single_chat)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)

        presenter = SingleChatPresenter(
                this,
                Injection.provideAuthDataSource(this),
                Injection.provideMessageDataSource(),
                Injection.provideUploadFiles(this),
                Injection.provideDownloadFile(this),
                Injection.provideGlobalBus(),
                Injection.provideConnectionService(this),
                Injection.uiScheduler,
                { FutureMessagesService.send(this, it) })

        setupMessages()
        setupInput()
        presenter.start()

        // Forward targets are parsed with Gson, which reads back the string that chats.toString()
        // wrote in onActivityResult.
        val forwardChatsJson = intent.getStringExtra(EXTRA_FORWARD_CHATS)
        if (forwardChatsJson != null) {
            forwardChats = Gson().fromJson<ArrayList<ChatModel>>(forwardChatsJson, ChatModelListTypeToken().type)
        }
        val chatForOpen = intent.getStringExtra(EXTRA_FORWARD_CHAT_FOR_OPEN)?.let { ChatModel.fromString(it) }
        val userJson = intent.getStringExtra(EXTRA_USER)
        // The chat to load is picked in this order: the forwarding target first, then a user, then
        // a chat id. A missing id falls back to 0.
        when {
            chatForOpen != null -> presenter.loadChatById(chatForOpen.id)
            userJson != null -> presenter.loadChatByUser(User.fromJson(userJson))
            else -> presenter.loadChatById(intent.getLongExtra(EXTRA_CHAT_ID, 0L))
        }

        // With forward targets present, the extras choose between forwarding messages by id and
        // sending content shared from another app.
        if (forwardChats.isNotEmpty()) {
            if (intent.getBooleanExtra(EXTRA_IS_FORWARDING_MESSAGE, false)) {
                // A missing id array forwards an empty list.
                val ids = intent.getLongArrayExtra(EXTRA_FORWARD_MESSAGE_IDS)?.toList() ?: emptyList()
                presenter.forwardMessages(ids, forwardChats)
            } else {
                loadSharedContentWithPermissionCheck()
            }
        }
        Amplitude.getInstance().logEvent("Opened SingleChat")
    }

    private fun setupMessages() {
        val bindHelper = MessageBindHelper(this, presenter.selfUserId, this)
        adapter.manager.addDelegate(MessageDelegate(this, bindHelper, this))
        adapter.manager.addDelegate(SystemMessageDelegate(this))
        adapter.manager.addDelegate(NewMessagesBarDelegate(this))
        // stackFromEnd keeps a short conversation at the bottom of the screen, as chats usually
        // are.
        layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        rvMessages.layoutManager = layoutManager
        rvMessages.adapter = adapter
        rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Scrolling up with one of the first three positions visible asks for older
                // messages. This runs on every such scroll event, so the presenter can get
                // repeated calls.
                if (layoutManager.findFirstVisibleItemPosition() <= 2 && dy < 0) presenter.loadOlderMessages()
                // Reaching the bottom hides the jump-to-last-message button.
                if (isAtBottom()) tvToLastMessage.visibility = View.GONE
            }
        })
        tvToLastMessage.setOnClickListener(LastMessageClickListener(DEFAULT_DELAY_MS, this))
    }

    private fun setupInput() {
        attachedFilesAdapter = AttachedFilesAdapter(this, this)
        rvAttachedFiles.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvAttachedFiles.adapter = attachedFilesAdapter

        tvSend.setOnClickListener(SendMessageClickListener(DEFAULT_DELAY_MS, this))
        tvAttach.setOnClickListener(AttachmentClickListener(DEFAULT_DELAY_MS, this))
        tvAttachFile.setOnClickListener(AttachFileClickListener(DEFAULT_DELAY_MS, this))
        tvAttachImage.setOnClickListener(AttachImageClickListener(DEFAULT_DELAY_MS, this))
        tvAttachVideo.setOnClickListener(AttachVideoClickListener(DEFAULT_DELAY_MS, this))
        ivReplyClear.setOnClickListener(ReplyClearClickListener(DEFAULT_DELAY_MS, this))
        tvSelectionCancel.setOnClickListener(OrdinaryModeClickListener(DEFAULT_DELAY_MS, this))
        tvForward.setOnClickListener(ChatSelectionClickListener(DEFAULT_DELAY_MS, this))
        etMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Empty text is not reported as typing, so clearing the field after a send sends
                // no typing signal.
                if (!s.isNullOrEmpty()) presenter.onTyping()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The settings menu appears only after a chat has loaded. onChatUpdated calls
        // invalidateOptionsMenu so the menu is built again.
        if (presenter.chat != null) menuInflater.inflate(R.menu.menu_single_chat, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            presenter.chat?.let { startActivityForResult(ChatSettingsActivity.getIntent(this, it), REQUEST_SETTINGS) }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onDestroy() {
        // Subscriptions are disposed before the presenter stops, so pending picker or sharing
        // results cannot reach the screen.
        disposables.clear()
        presenter.stop()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes only the request code and grant results on to the two-argument overload, which
        // handles permission results.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result, or one without data, leaves the screen as it is.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            REQUEST_SELECT_CHATS -> {
                // If either the chosen chats or the chat to open is missing, nothing is done and
                // the selection stays.
                val chats = ChatSelectionActivity.unpackSelectedChats(data) ?: return
                val chatForOpen = ChatSelectionActivity.unpackChatForOpen(data) ?: return
                // The ids are read before backToOrdinaryMode empties the selection.
                val ids = selectedMessages.map { it.id }.toLongArray()
                backToOrdinaryMode()
                // Opens the target chat as a new instance of this screen carrying the forwarding
                // extras, then closes this one.
                startActivity(Intent(this, SingleChatActivity::class.java)
                        .putExtra(EXTRA_FORWARD_CHAT_FOR_OPEN, chatForOpen.toString())
                        .putExtra(EXTRA_FORWARD_CHATS, chats.toString())
                        .putExtra(EXTRA_IS_FORWARDING_MESSAGE, true)
                        .putExtra(EXTRA_FORWARD_MESSAGE_IDS, ids))
                finish()
            }
            REQUEST_SETTINGS -> {
                val updated = ChatSettingsActivity.unpackUpdatedChat(data) ?: return
                // A chat the user is no longer in (isInChain is false) closes the screen.
                // Otherwise the updated chat is loaded again.
                if (!updated.isInChain) finish() else presenter.onChatLoaded(updated)
            }
        }
    }

    // Click targets

    fun onSendMessageClick(v: View) {
        // Input made only of spaces trims to empty, so it counts as no text.
        val text = etMessage.text.toString().trim()
        val edited = editedMessage
        // In edit mode, empty text is ignored and edit mode stays on.
        if (edited != null) {
            if (text.isNotEmpty()) presenter.editMessage(edited, text)
            return
        }
        // Nothing is sent without text or an attachment.
        if (text.isEmpty() && attachedPaths.isEmpty()) return
        // A copy of the paths is sent, because onMessageQueued clears attachedPaths.
        presenter.sendMessage(text, ArrayList(attachedPaths), quotedMessage)
    }

    fun onAttachmentClick(v: View) {
        llAttachPanel.visibility = if (llAttachPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    fun onAttachFileClick() {
        llAttachPanel.visibility = View.GONE
        openFileChooserWithPermissionCheck()
    }

    fun onAttachImageClick() {
        llAttachPanel.visibility = View.GONE
        openAttachPhotoWithPermissionCheck()
    }

    fun onAttachVideoClick() {
        llAttachPanel.visibility = View.GONE
        openAttachVideoWithPermissionCheck()
    }

    fun startChatSelectionActivity(sendAttachment: Boolean) {
        // Does nothing when no messages are selected.
        if (selectedMessages.isEmpty()) return
        startActivityForResult(ChatSelectionActivity.getIntent(this, sendAttachment), REQUEST_SELECT_CHATS)
    }

    fun goToLastMessage(v: View) {
        // Removes the new-messages bar before scrolling, so the last item is the newest message.
        removeNewMessagesBar()
        if (adapter.itemCount > 0) rvMessages.scrollToPosition(adapter.itemCount - 1)
        v.visibility = View.GONE
    }

    fun backToOrdinaryMode() {
        // Clears the selection, hides the selection bar, redraws every item so the highlights go
        // away, and closes the action mode.
        selectedMessages.clear()
        llSelectionBar.visibility = View.GONE
        adapter.notifyDataSetChanged()
        disableActionMode()
    }

    /**
     * The reply panel with the attachment's name; null clears the reply.
     */
    fun showReplyContent(attachment: Attachment?) {
        // Null clears both the reply and the edit state, as well as the panel.
        if (attachment == null) {
            quotedMessage = null
            editedMessage = null
            llReply.visibility = View.GONE
        } else {
            // A non-null attachment only fills the panel. Callers such as replyTo set
            // quotedMessage themselves.
            tvReplyText.text = attachment.name
            llReply.visibility = View.VISIBLE
        }
    }

    fun disableActionMode() {
        actionMode?.finish()
        actionMode = null
    }

    private fun replyTo(message: MessageModel) {
        quotedMessage = message
        // A reply to a message that has a file but blank text shows the file's name. Any other
        // message shows its text, which may be empty.
        val attachment = message.files?.firstOrNull()
        if (message.text.isNullOrBlank() && attachment != null) {
            showReplyContent(attachment)
        } else {
            tvReplyText.text = message.text
            llReply.visibility = View.VISIBLE
        }
    }

    // Permission targets

    fun loadSharedContent() {
        // Captures the forward targets before the background work starts. Each shared Parcelable
        // is turned into a string and then parsed as a Uri.
        val chats = forwardChats
        val text = intent.getStringExtra(EXTRA_SHARING_STRING)
        val images = ArrayList<String>()
        intent.getParcelableExtra<Parcelable>(EXTRA_SHARING_IMAGE)?.let { images.add(it.toString()) }
        intent.getParcelableArrayListExtra<Parcelable>(EXTRA_SHARING_MULTIPLE_IMAGES)?.forEach { images.add(it.toString()) }
        val videos = ArrayList<String>()
        intent.getParcelableExtra<Parcelable>(EXTRA_SHARING_VIDEO)?.let { videos.add(it.toString()) }
        intent.getParcelableArrayListExtra<Parcelable>(EXTRA_SHARING_MULTIPLE_VIDEOS)?.forEach { videos.add(it.toString()) }

        // Shared Uris are no paths: each becomes a readable file (a copy in the cache), off the main thread
        val imageFiles = if (images.isEmpty()) Single.just(emptyList<File>())
        else Single.fromCallable { images.mapNotNull { UriUtils.getPath(this, Uri.parse(it)) } }
                .flatMap { Injection.provideHandlePhotosFromSharing(this).execute(HandlePhotosFromSharing.Params(it)) }
        // Compression runs inside the callable, so it happens on the io thread together with the
        // image step.
        val compress = Injection.provideCompressVideosFromSharing(this)
        val videoFiles = if (videos.isEmpty()) Single.just(emptyList<File>())
        else Single.fromCallable { compress.execute(CompressVideosFromSharing.Params(videos.mapNotNull { UriUtils.getPath(this, Uri.parse(it)) })) }

        // Waits for both lists and sends images first, then videos. URIs that give no path are
        // dropped without notice. An error in either list shows its message, or the default
        // not-sent text when the message is null.
        disposables.add(imageFiles.zipWith(videoFiles, { a: List<File>, b: List<File> -> a + b })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ files -> presenter.sendShared(text, files.map { it.absolutePath }, chats) },
                        { showSendError(it.message) }))
    }

    fun downloadFile(attachment: Attachment) {
        presenter.downloadFile(attachment)
    }

    fun openFileChooser() {
        pickFiles(Injection.providePickFileFromSystem(this).execute(PickFileFromGallery.Params(true)))
    }

    fun openAttachPhoto() {
        pickFiles(Injection.providePickPhotosFromGallery(this).execute(PickPhotosFromGallery.Params(true)))
    }

    fun openAttachVideo() {
        pickFiles(Injection.providePickVideosFromGallery(this).execute(PickVideosFromGallery.Params(true)))
    }

    fun onDeniedForFileRead() {
        Toast.makeText(this, R.string.chat_permission_read_denied, Toast.LENGTH_SHORT).show()
    }

    fun onNeverForFileRead() {
        Toast.makeText(this, R.string.chat_permission_read_never, Toast.LENGTH_LONG).show()
    }

    private fun pickFiles(files: Single<List<File>>) {
        // The pick work is subscribed on the main thread, and its results also arrive there.
        disposables.add(files
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ picked ->
                    picked.forEach {
                        // Each picked file goes to the sent paths and, as a file Uri, to the
                        // preview list.
                        attachedPaths.add(it.absolutePath)
                        attachedFilesAdapter.add(Uri.fromFile(it))
                    }
                    rvAttachedFiles.visibility = if (attachedPaths.isEmpty()) View.GONE else View.VISIBLE
                }, { Timber.e(it) }))
    }

    override fun onFileRemoved(path: String) {
        // Removes only the path, and hides the preview row once no attachments are left.
        attachedPaths.remove(path)
        if (attachedPaths.isEmpty()) rvAttachedFiles.visibility = View.GONE
    }

    // Message callbacks

    override fun onMessageClick(message: MessageModel) {
        // A plain tap selects only in selection mode. Outside it, a long tap is what starts a
        // selection.
        if (selectedMessages.isNotEmpty()) toggleSelection(message)
    }

    override fun onMessageLongClick(message: MessageModel) {
        toggleSelection(message)
    }

    private fun toggleSelection(message: MessageModel) {
        // remove returns false for an unselected message, so the call adds it. A second toggle
        // removes it again.
        if (!selectedMessages.remove(message)) selectedMessages.add(message)
        adapter.notifyItemChanged(adapter.items.indexOf(message))
        // Deselecting the last message leaves selection mode.
        if (selectedMessages.isEmpty()) {
            backToOrdinaryMode()
            return
        }
        llSelectionBar.visibility = View.VISIBLE
        // The action mode starts once. Later toggles only update the title to the count and rerun
        // onPrepareActionMode.
        if (actionMode == null) actionMode = startSupportActionMode(actionCallback)
        actionMode?.title = selectedMessages.size.toString()
        actionMode?.invalidate()
    }

    override fun isMessageSelected(message: MessageModel): Boolean = selectedMessages.contains(message)

    override fun getAuthorName(authorId: Long): String? = presenter.getAuthorName(authorId)

    override fun onAttachedFileClick(attachment: Attachment) {
        downloadFileWithPermissionCheck(attachment)
    }

    // View of the presenter

    override fun showLoad() {
        // Loading is shown without animation. Errors and content fade in.
        switchToLoad(false)
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError(true)
    }

    override fun showTitle(title: String?) {
        supportActionBar?.title = title
    }

    override fun onChatUpdated(chat: ChatModel) {
        invalidateOptionsMenu()
        // The input row is hidden while the user is not in the chat.
        llInput.visibility = if (chat.isInChain) View.VISIBLE else View.GONE
    }

    override fun showMessages(messages: List<MessageModel>) {
        // Replaces all items, then scrolls to the newest message once the list is not empty.
        adapter.items.clear()
        adapter.addAll(messages)
        adapter.notifyDataSetChanged()
        switchToMain(true)
        if (adapter.itemCount > 0) rvMessages.scrollToPosition(adapter.itemCount - 1)
    }

    override fun addOlderMessages(messages: List<MessageModel>) {
        // Older messages are put in front. The range-insert notice keeps the rows already shown:
        // after 20 older messages arrive, the former first item sits at position 20.
        adapter.items.addAll(0, messages)
        adapter.notifyItemRangeInserted(0, messages.size)
    }

    /**
     * An echo of a message already shown (same id) is ignored. While the user reads older messages
     * a new one from others gets the new-messages bar before it.
     */
    override fun onNewMessage(message: MessageModel) {
        // Example: the user has scrolled up and a message from someone else arrives. The bar is
        // added once, then the message, and the jump button shows. Own messages, or any message
        // while at the bottom, scroll to the end instead.
        if (adapter.items.any { it is MessageModel && it.id == message.id }) return
        val atBottom = isAtBottom()
        if (!atBottom && message.authorId != presenter.selfUserId && !adapter.items.contains(NewMessagesBarDelegate.NEW_MESSAGES)) {
            adapter.add(NewMessagesBarDelegate.NEW_MESSAGES)
        }
        adapter.add(message)
        if (atBottom || message.authorId == presenter.selfUserId) {
            rvMessages.scrollToPosition(adapter.itemCount - 1)
        } else {
            tvToLastMessage.visibility = View.VISIBLE
        }
    }

    override fun onMessageEdited(message: MessageModel) {
        // Edits are matched by id. A message that is not in the list is ignored.
        val position = adapter.items.indexOfFirst { it is MessageModel && it.id == message.id }
        if (position >= 0) {
            adapter.items[position] = message
            adapter.notifyItemChanged(position)
        }
    }

    override fun onMessagesDeleted(ids: List<Long>) {
        // Walks backward so each removal shifts only the indexes already checked. Example:
        // removing position 5 leaves positions 0 to 4 unchanged for the next steps.
        for (i in adapter.itemCount - 1 downTo 0) {
            val item = adapter.getItem(i)
            if (item is MessageModel && ids.contains(item.id)) adapter.remove(i)
        }
    }

    override fun showTyping(isTyping: Boolean) {
        tvTyping.visibility = if (isTyping) View.VISIBLE else View.GONE
    }

    override fun showSending(isSending: Boolean) {
        // The send button stays disabled while a send is in progress.
        tvSend.isEnabled = !isSending
    }

    override fun onMessageQueued() {
        // Resets the input after a queued send: clears the text, both attachment lists, the
        // preview row, and the reply or edit state.
        etMessage.setText("")
        attachedPaths.clear()
        attachedFilesAdapter.items.clear()
        attachedFilesAdapter.notifyDataSetChanged()
        rvAttachedFiles.visibility = View.GONE
        showReplyContent(attachment = null)
    }

    override fun showSendError(message: String?) {
        Toast.makeText(this, message ?: getString(R.string.chat_message_not_sent), Toast.LENGTH_SHORT).show()
    }

    override fun showDownloadStarted() {
        Toast.makeText(this, R.string.chat_file_downloading, Toast.LENGTH_SHORT).show()
    }

    override fun reloadAction() {
        recreate()
    }

    /**
     * Counts as at the bottom when the last or second-to-last item is visible. Example: with 50
     * items, last visible position 48 passes. An empty list gives -1 >= -2, which is true.
     */
    private fun isAtBottom(): Boolean = layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 2

    private fun removeNewMessagesBar() {
        val position = adapter.items.indexOf(NewMessagesBarDelegate.NEW_MESSAGES)
        // The bar is removed only when it is present.
        if (position >= 0) adapter.remove(position)
    }
}
