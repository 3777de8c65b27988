/*
 * Runs the form for creating, editing or reposting a publication and passes each user action to a
 * presenter chosen from the launch intent. onCreate builds that presenter, copies the intent's
 * extras into it, sets up the top menu, the attachment list and the click listeners, and then
 * starts it. The presenter answers through the View overrides: it switches the visible form parts,
 * fills in loaded data, reports picked media and dates, and ends the screen through onPosted.
 * Picker screens report back through onActivityResult by request code, and the companion builds
 * every launch intent and reads back the result id.
 */
package ru.brivavia.publications.post

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_edit_post.*

import java.io.File
import java.util.Calendar

import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.group.list.GroupsListActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.Post
import ru.brivavia.publications.delegates.PostTitleBindHelper
import ru.brivavia.publications.images.ImageBinder
import ru.brivavia.publications.images.UriImageUriExtractor
import ru.brivavia.publications.post.choose_badge.ChooseBadgeActivity
import ru.brivavia.publications.post.delegates.TopMenuDelegate
import ru.brivavia.publications.post.delegates.TopMenuEnum
import ru.brivavia.publications.post.delegates.TopMenuItem
import ru.brivavia.publications.post.delegates.TopMenuItems
import ru.brivavia.publications.publication.delegates.AttachedFilesDelegate
import ru.brivavia.publications.publication.delegates.AttachedMediaDelegate
import ru.brivavia.publications.publication.tag.PickTopicActivity
import ru.brivavia.publications.publication.user.PickUserActivity
import ru.kingdom.R

/**
 * The editor of posts, announcements, awards, events, polls and ideas. A new publication gets
 * CreatePostPresenter, an edit EditPostPresenter and a repost SharePostPresenter; the last two
 * keep to the plain post form.
 */
class EditPostActivity : BaseActivity(), AbsEditPostPresenter.View, LoadState {

    /**
     * Assigned in onCreate before initLists and setListeners, so isCreating, the click lambdas and
     * the View callbacks can all read it.
     */
    private lateinit var presenter: AbsEditPostPresenter
    /**
     * Holds the top menu's TopMenuItem rows. Its click lambda looks the row up by position at
     * click time.
     */
    private lateinit var topMenuAdapter: DelegationAdapter
    /**
     * Picked media (Uri) and files (Attachment), sent together as the post's files.
     */
    private lateinit var attachmentsAdapter: DelegationAdapter
    /**
     * Builds the spanned titles returned by getIntoGroupTitle and getBadgeTitle.
     */
    private val titleBindHelper = PostTitleBindHelper()
    /**
     * Stays true until displayGroupsSelection supplies the presenter's value. When it is false,
     * publish refuses an announcement that has no group.
     */
    private var canPublishToNetwork = true

    /**
     * LoadState members. showError writes tvErrorMessage and the switchTo* calls use the animator,
     * so both must be set before the presenter reports any state.
     */
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView
    /**
     * The content view that LoadState swaps with its loading and error views.
     */
    override val mainView: View
        get() = svContent

    /**
     * True only for a new publication. Edit and share presenters make it false, which hides the
     * attach buttons and the video button.
     */
    private val isCreating get() = presenter is CreatePostPresenter

    /**
     * The order is needed: the presenter must exist before the title, the lists and the listeners
     * read it, and it gets start() only after the views are wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_post)

        // Runs before addLoadAndErrorViews and before switchToMain(false), which rely on the
        // cross-fade setup.
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        Amplitude.getInstance().logEvent("Opened EditPost")

        // The presenter type picks the title: EditPostPresenter gives the edit title,
        // SharePostPresenter the share title, and any other the new-post title.
        presenter = createPresenter()
        supportActionBar?.setTitle(when (presenter) {
            is EditPostPresenter -> R.string.edit_post_title_edit
            is SharePostPresenter -> R.string.edit_post_title_share
            else -> R.string.edit_post_title_new
        })
        initLists()
        setListeners()

        // Shows the main content before the presenter begins its own loading.
        switchToMain(false)
        // Runs before start(). Its answer arrives through showVideoButton.
        presenter.checkIfVideoAvailable()
        presenter.start()
        // Shared content is handled only after start(), and only when at least one shared extra
        // came in the intent.
        if (hasSharedContent()) setupSharingWithPermissionCheck()
    }

    /**
     * The intent's extras go into the presenter before start(), which reads them.
     */
    private fun createPresenter(): AbsEditPostPresenter {
        // A missing extra reads as NO_ID (-1). If both ids are present, the edit id wins, because
        // the when tests it first.
        val editPostId = intent.getLongExtra(EXTRA_EDIT_POST_ID, NO_ID)
        val sharedId = intent.getLongExtra(EXTRA_SHARED_POST_ID, NO_ID)
        // The same scheduler goes to every presenter type.
        val scheduler = Injection.uiScheduler
        val presenter = when {
            // Edit mode. The post id is set right away so that start() can load that post.
            editPostId != NO_ID -> EditPostPresenter(this, scheduler,
                    Injection.provideMakePhotoByCamera(this), Injection.providePickPhotosFromGallery(this),
                    Injection.provideMakeVideoByCamera(this), Injection.providePickVideosFromGallery(this),
                    Injection.providePickFileFromSystem(this), Injection.provideHandleFileFromSharing(this),
                    Injection.provideHandlePhotosFromSharing(this), Injection.provideCompressVideosFromSharing(this),
                    Injection.provideGetPostWithPlainText(), Injection.provideEditPublication(),
                    Injection.provideEditAnnouncement(), Injection.provideSaveEditedPost(this),
                    Injection.provideAuthDataSource(this)
            ).apply { setPostId(editPostId) }
            // Repost mode. The id of the post being shared goes in before start().
            sharedId != NO_ID -> SharePostPresenter(this, scheduler,
                    Injection.provideMakePhotoByCamera(this), Injection.providePickPhotosFromGallery(this),
                    Injection.provideMakeVideoByCamera(this), Injection.providePickVideosFromGallery(this),
                    Injection.providePickFileFromSystem(this), Injection.provideHandleFileFromSharing(this),
                    Injection.provideHandlePhotosFromSharing(this), Injection.provideCompressVideosFromSharing(this),
                    Injection.provideCreateRepostPublication(), Injection.provideGetPostWithPlainText(),
                    Injection.provideAuthDataSource(this)
            ).apply { sharedPostId = sharedId }
            else -> CreatePostPresenter(this, scheduler,
                    Injection.provideMakePhotoByCamera(this), Injection.providePickPhotosFromGallery(this),
                    Injection.provideMakeVideoByCamera(this), Injection.providePickVideosFromGallery(this),
                    Injection.providePickFileFromSystem(this), Injection.provideHandleFileFromSharing(this),
                    Injection.provideHandlePhotosFromSharing(this), Injection.provideCompressVideosFromSharing(this),
                    Injection.provideGetOfflineState(this), Injection.provideCreateAnnouncementUseCase(),
                    Injection.provideCreateBadgePublicationUseCase(), Injection.provideCreatePublicationUseCase(),
                    Injection.provideCreateIdeaUseCase(), Injection.provideCreateEventUseCase(),
                    Injection.provideCreatePollUseCase(), Injection.provideUploadFiles(this),
                    Injection.provideAuthDataSource(this))
        }
        // These settings apply to every presenter type. The group id is set only when its extra
        // exists, so otherwise the presenter keeps its own default.
        return presenter.apply {
            if (intent.hasExtra(EXTRA_GROUP_ID)) groupId = intent.getLongExtra(EXTRA_GROUP_ID, NO_ID)
            if (intent.hasExtra(EXTRA_IS_ANNOUNCEMENT)) {
                // Set only when the launch intent carried the flag. createPost leaves it out when
                // isAnnouncement is null.
                isAnnouncementCreatingAllowedInGroup = intent.getBooleanExtra(EXTRA_IS_ANNOUNCEMENT, false)
            }
            (intent.getSerializableExtra(EXTRA_SCREEN_TYPE) as? TopMenuEnum)?.let { currentScreenType = it }
            // Each shared-content field becomes null when its extra is absent. hasSharedContent
            // checks exactly these seven fields.
            textPlainContent = intent.getStringExtra(EXTRA_TEXT)
            imageContent = intent.getParcelableExtra(EXTRA_IMAGE)
            multipleImageContent = intent.getParcelableArrayListExtra(EXTRA_IMAGES)
            videoContent = intent.getParcelableExtra(EXTRA_VIDEO)
            multipleVideoContent = intent.getParcelableArrayListExtra(EXTRA_VIDEOS)
            documentContent = intent.getParcelableExtra(EXTRA_DOCUMENT)
            multipleDocumentContent = intent.getParcelableArrayListExtra(EXTRA_DOCUMENTS)
        }
    }

    /**
     * True if any of the seven shared fields is non-null. For example, an intent from shareText
     * sets only textPlainContent, which is enough to start sharing setup.
     */
    private fun hasSharedContent() = with(presenter) {
        listOf(textPlainContent, imageContent, multipleImageContent, videoContent, multipleVideoContent,
                documentContent, multipleDocumentContent).any { it != null }
    }

    /**
     * Builds the horizontal top menu and the horizontal attachment strip, each with its own
     * DelegationAdapter.
     */
    private fun initLists() {
        topMenuAdapter = DelegationAdapter()
        // getOrNull and the safe cast drop a click whose position no longer maps to a TopMenuItem.
        // Otherwise the presenter switches the screen mode.
        topMenuAdapter.delegatesManager.addDelegate(TopMenuDelegate(this) { position ->
            (topMenuAdapter.items.getOrNull(position) as? TopMenuItem)?.let { presenter.changeScreenMode(it) }
        })
        // Items run horizontally, so the menu scrolls sideways.
        rvTopMenu.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvTopMenu.adapter = topMenuAdapter

        // Picked files are local, so they are loaded by path, without the server's token.
        val localImageBinder = object : ImageBinder {
            // Only the uri is loaded, and the thumbnail argument is ignored.
            override fun bind(imageView: ImageView, uri: String?, thumbnail: String?) = ImageLoader.load(imageView, uri)
        }
        attachmentsAdapter = DelegationAdapter()
        // The first lambda removes the tapped item from the strip. The second is empty, so any
        // other action from this delegate does nothing here.
        attachmentsAdapter.delegatesManager.addDelegate(AttachedMediaDelegate(this, localImageBinder, UriImageUriExtractor(),
                { attachmentsAdapter.remove(it) }, {}))
        // Attachments shown as files can also be removed from the strip.
        attachmentsAdapter.delegatesManager.addDelegate(AttachedFilesDelegate(this) { attachmentsAdapter.remove(it) })
        rvAttachments.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvAttachments.adapter = attachmentsAdapter
    }

    /**
     * Each picker screen is started under its own request code, and onActivityResult routes the
     * result by that code.
     */
    private fun setListeners() {
        // false means the picked photo goes into the attachment strip. The cover button below
        // passes true.
        tvAttachPhoto.onClick { showPickerPhotoDialogWithPermissionCheck(false) }
        tvAttachVideo.onClick { showPickerVideoDialogWithPermissionCheck() }
        tvAttachFile.onClick { pickFileWithPermissionCheck() }
        // The topic picker's label is added to the text as a hashtag.
        tvAddTopic.onClick { startActivityForResult(PickTopicActivity.navigate(this), REQUEST_TOPIC) }
        // The same user picker serves both mentions and awards. Only the request code tells the
        // two results apart.
        tvMentionUser.onClick { startActivityForResult(PickUserActivity.navigate(this), REQUEST_MENTION) }
        tvGroup.onClick { startActivityForResult(GroupsListActivity.forPublishInGroup(this), REQUEST_GROUP) }
        ivAnnouncementImage.onClick { showPickerPhotoDialogWithPermissionCheck(true) }
        tvBadge.onClick { startActivityForResult(ChooseBadgeActivity.createIntent(this), REQUEST_BADGE) }
        tvAwardUser.onClick { startActivityForResult(PickUserActivity.navigate(this), REQUEST_AWARD_USER) }
        // true picks the start date or time, and false picks the finish.
        tvStartDate.onClick { pickDate(true) }
        tvStartTime.onClick { pickTime(true) }
        tvFinishDate.onClick { pickDate(false) }
        tvFinishTime.onClick { pickTime(false) }
        tvAddOption.onClick { addPollOption() }
        // The poll starts with two empty option fields, the minimum that publish accepts.
        repeat(2) { addPollOption() }
        // Edits and reposts send text only.
        if (!isCreating) listOf(tvAttachPhoto, tvAttachVideo, tvAttachFile).forEach { it.visibility = View.GONE }
    }

    /**
     * Every child of llOptions must be an EditText, because publish casts each child to EditText.
     */
    private fun addPollOption() {
        val option = EditText(this)
        option.setHint(R.string.edit_post_hint_option)
        llOptions.addView(option)
    }

    /**
     * Does nothing unless the presenter is creating. The dialog opens on the stored start or
     * finish date, and the month stays zero-based, as Calendar and DatePickerDialog both use it.
     */
    private fun pickDate(isStart: Boolean) {
        val presenter = presenter as? CreatePostPresenter ?: return
        val calendar = if (isStart) presenter.calendarStart else presenter.calendarFinish
        DatePickerDialog(this, { _, year, month, day -> presenter.setDate(year, month, day, isStart) },
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * Opens in 24-hour mode on the stored hour and minute of the chosen calendar.
     */
    private fun pickTime(isStart: Boolean) {
        val presenter = presenter as? CreatePostPresenter ?: return
        val calendar = if (isStart) presenter.calendarStart else presenter.calendarFinish
        TimePickerDialog(this, { _, hour, minute -> presenter.setTime(hour, minute, isStart) },
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show()
    }

    /**
     * Inflates the publish action.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_post, menu)
        return true
    }

    /**
     * Only the publish item is handled here. Every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_publish) {
            publish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Checks the form of the current type and hands it to the presenter; a missing part is told
     * by a message and nothing is sent.
     */
    private fun publish() {
        // Logged before any checks, so a publish rejected by a message still gets counted.
        Amplitude.getInstance().logEvent("EditPost: clicked on publish")
        val text = etText.text.toString().trim()
        val title = etTitle.text.toString().trim()
        // Uri items pass through unchanged. An Attachment counts only when chosenFile is a File,
        // which becomes a file Uri. Any other item is dropped.
        val files = attachmentsAdapter.items.mapNotNull {
            when (it) {
                is Uri -> it
                is Attachment -> (it.chosenFile as? File)?.let { file -> Uri.fromFile(file) }
                else -> null
            }
        }
        // Null for edit and repost presenters.
        val creator = presenter as? CreatePostPresenter
        when {
            // Edit and repost always take this branch because creator is null. In every later
            // branch creator is therefore non-null, so it can be called without a check.
            creator == null || presenter.currentScreenType == TopMenuEnum.POST -> when {
                // A repost may go without a comment of its own.
                text.isEmpty() && files.isEmpty() && presenter !is SharePostPresenter -> showMessage(R.string.edit_post_empty)
                // A title is required only while etTitle is visible, as set by fillPostData or by
                // one of the changeScreenTo methods.
                etTitle.visibility == View.VISIBLE && title.isEmpty() -> showMessage(R.string.edit_post_fill_title)
                else -> presenter.processPostAction(text, title, files)
            }
            // An announcement needs a title, text and a cover. It also needs a group when
            // publishing to the network is not allowed.
            presenter.currentScreenType == TopMenuEnum.ANNOUNCEMENT -> when {
                title.isEmpty() || text.isEmpty() -> showMessage(R.string.edit_post_fill_title)
                presenter.announcementImage == null -> showMessage(R.string.edit_post_no_cover)
                presenter.groupId == null && !canPublishToNetwork -> showMessage(R.string.edit_post_choose_group)
                else -> creator.processAnnouncementAction(text, title, files)
            }
            // -1 means no badge was chosen, the same default onActivityResult uses when the badge
            // extra is missing.
            presenter.currentScreenType == TopMenuEnum.AWARD -> when {
                presenter.awardingUser == null || creator.activeBadgeId == -1L -> showMessage(R.string.edit_post_award_incomplete)
                else -> creator.createBadge(text, creator.activeBadgeId)
            }
            // isDateTimeOkay decides whether the start and finish values are accepted. The place
            // field is optional.
            presenter.currentScreenType == TopMenuEnum.EVENT -> when {
                title.isEmpty() -> showMessage(R.string.edit_post_fill_title)
                !creator.isDateTimeOkay() -> showMessage(R.string.edit_post_event_dates)
                else -> creator.createEvent(title, text, etPlace.text.toString().trim())
            }
            // Only the title and the problem text are required. The solution and results fields
            // may be empty.
            presenter.currentScreenType == TopMenuEnum.IDEA -> when {
                title.isEmpty() || text.isEmpty() -> showMessage(R.string.edit_post_fill_title)
                else -> creator.createIdea(title, text, etSolution.text.toString().trim(), etResults.text.toString().trim())
            }
            // Blank options are dropped before counting. For example, fields "A", "" and " B "
            // give ["A", "B"], which has size 2 and passes the check.
            presenter.currentScreenType == TopMenuEnum.SURVEY -> {
                val options = (0 until llOptions.childCount)
                        .map { (llOptions.getChildAt(it) as EditText).text.toString().trim() }
                        .filter { it.isNotEmpty() }
                when {
                    text.isEmpty() -> showMessage(R.string.edit_post_empty)
                    options.size < 2 -> showMessage(R.string.edit_post_poll_options)
                    else -> creator.createPoll(text, options, cbAllowAddOption.isChecked, cbAnonymous.isChecked,
                            cbMultipleChoice.isChecked)
                }
            }
        }
    }

    /**
     * A cancelled picker, or one that returns no data, changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            // A null label, or a user with no mainAlias, is ignored.
            REQUEST_TOPIC -> PickTopicActivity.unpackLabel(data)?.let { presenter.addHashTag(it) }
            REQUEST_MENTION -> PickUserActivity.unpackUser(data)?.mainAlias?.let { presenter.addUserLink(it) }
            REQUEST_AWARD_USER -> PickUserActivity.unpackUser(data)?.let { presenter.setAwarding(it) }
            // The badge id goes to the presenter only when creating. The name and icon are shown
            // either way, with the award icon given as the drawable argument.
            REQUEST_BADGE -> {
                (presenter as? CreatePostPresenter)?.activeBadgeId = data.getLongExtra(ChooseBadgeActivity.EXTRA_ID, -1)
                tvBadge.text = data.getStringExtra(ChooseBadgeActivity.EXTRA_NAME)
                ImageLoader.loadWithToken(ivBadge, data.getStringExtra(ChooseBadgeActivity.EXTRA_URL), R.drawable.ic_award_filled)
            }
            // The keys here are plain strings, not this class's EXTRA_ constants. A missing id is
            // stored as NO_ID.
            REQUEST_GROUP -> {
                presenter.groupId = data.getLongExtra("extra.GROUP_ID", NO_ID)
                tvGroup.text = getString(R.string.publications_into_group, data.getStringExtra("extra.GROUP_NAME") ?: "")
            }
        }
    }

    /**
     * Passes the request code and grant results on to the two-argument overload, which handles the
     * permission-checked calls.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * The presenter is stopped before the activity's own teardown.
     */
    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    // Permission targets

    fun pickFile() {
        // Reached after the file permission check started from tvAttachFile.
        presenter.pickFileFromSystem()
    }

    /**
     * Reached from onCreate through the permission check, and only when shared content exists.
     */
    fun setupSharing() {
        presenter.checkSharingContents()
    }

    /**
     * isFromPreview: the photo is the announcement's cover, not an attachment.
     */
    fun showPickerPhotoDialog(isFromPreview: Boolean) {
        // Index 0 takes a photo with the camera, 1 picks from the gallery, and 2 just closes the
        // dialog.
        val options = arrayOf(getString(R.string.photo_picker_make_photo), getString(R.string.photo_picker_from_gallery),
                getString(R.string.photo_picker_cancel))
        AlertDialog.Builder(this)
                .setItems(options) { dialog, which ->
                    when (which) {
                        0 -> presenter.makePhotoByCamera(isFromPreview)
                        1 -> presenter.pickPhotoFromGallery(isFromPreview)
                        else -> dialog.dismiss()
                    }
                }
                .show()
    }

    /**
     * Same layout as the photo dialog. Index 0 records a video, 1 picks from the gallery, and 2
     * cancels.
     */
    fun showPickerVideoDialog() {
        val options = arrayOf(getString(R.string.edit_post_make_video), getString(R.string.photo_picker_from_gallery),
                getString(R.string.photo_picker_cancel))
        AlertDialog.Builder(this)
                .setItems(options) { dialog, which ->
                    when (which) {
                        0 -> presenter.makeVideoByCamera()
                        1 -> presenter.pickVideoFromGallery()
                        else -> dialog.dismiss()
                    }
                }
                .show()
    }

    // AbsEditPostPresenter.View

    override fun showLoading() {
        // The presenter's loading, content and error states map onto LoadState's three views.
        switchToLoad()
    }

    override fun showContent() {
        switchToMain()
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun reloadAction() {
        // Triggered from the error view. The presenter decides what to retry.
        presenter.reloadAction()
    }

    /**
     * An edit that returns no id answers with the edited post's id, so the list refreshes that row.
     */
    override fun onPosted(postId: Long?) {
        // For example, a screen opened by editPost(context, 42) whose callback gives null returns
        // 42. A new post with null returns no extra, so unpackPostId yields null.
        val id = postId ?: intent.getLongExtra(EXTRA_EDIT_POST_ID, NO_ID).takeIf { it != NO_ID }
        setResult(Activity.RESULT_OK, Intent().apply { id?.let { putExtra(EXTRA_POST_ID, it) } })
        finish()
    }

    /**
     * Stores canPublishToNetwork for the announcement check in publish, then shows or hides the
     * group selector.
     */
    override fun displayGroupsSelection(areGroupsHidden: Boolean, canPublishToNetwork: Boolean) {
        this.canPublishToNetwork = canPublishToNetwork
        tvGroup.visibility = if (areGroupsHidden) View.GONE else View.VISIBLE
        val groupTitle = intent.getStringExtra(EXTRA_GROUP_TITLE)
        // With no group the label says the post goes to the feed. Otherwise it names the group
        // from the intent, or "" when no title was passed.
        tvGroup.text = when {
            presenter.groupId == null -> getString(R.string.edit_post_to_feed)
            else -> getString(R.string.publications_into_group, groupTitle ?: "")
        }
    }

    /**
     * etTitle shows only when editTitle is true, and publish requires a title only in that case.
     * Image uris are appended to the attachment strip.
     */
    override fun fillPostData(text: String?, editTitle: Boolean, title: String?, imageUris: List<Uri>?) {
        etText.setText(text)
        etTitle.visibility = if (editTitle) View.VISIBLE else View.GONE
        etTitle.setText(title)
        imageUris?.let { attachmentsAdapter.addAll(it) }
    }

    /**
     * Inserts at the cursor, or at the end when the field has no selection.
     */
    override fun addText(text: String) {
        // selectionStart is -1 when the field has no selection. For example, with "abc" and no
        // cursor, the text goes in at index 3.
        val start = etText.selectionStart.takeIf { it >= 0 } ?: etText.length()
        etText.text.insert(start, text)
    }

    /**
     * isFromPreview routes the picked image either to the announcement cover or to the attachment
     * strip.
     */
    override fun onMediaPicked(imagePath: Uri, isFromPreview: Boolean) {
        if (isFromPreview) {
            (presenter as? CreatePostPresenter)?.resetAnnouncementImage(imagePath)
            ImageLoader.load(ivAnnouncementImage, imagePath.path)
        } else {
            attachmentsAdapter.add(imagePath)
        }
    }

    /**
     * text is a string resource id.
     */
    override fun showMessage(text: Int) {
        toast(text)
    }

    /**
     * Shown as a file item. publish sends it only if its chosenFile is a File.
     */
    override fun onFilePicked(attachment: Attachment) {
        attachmentsAdapter.add(attachment)
    }

    /**
     * The presenter supplies the formatted text. isStart picks the start or finish field.
     */
    override fun onDatePicked(text: String, isStart: Boolean) {
        (if (isStart) tvStartDate else tvFinishDate).text = text
    }

    override fun onTimePicked(text: String, isStart: Boolean) {
        (if (isStart) tvStartTime else tvFinishTime).text = text
    }

    /**
     * A null value clears the shown awardee.
     */
    override fun setAwardingUser(text: String?) {
        tvAwardUser.text = text
    }

    /**
     * Both done dialogs return the main content view first, then finish through onPosted.
     */
    override fun showVideoAlertDialog(postId: Long?) {
        showDoneDialog(R.string.edit_post_video_processing, postId)
    }

    override fun showAwardAlertDialog(postId: Long?) {
        showDoneDialog(R.string.edit_post_award_sent, postId)
    }

    /**
     * Pressing OK or cancelling the dialog both end the screen with the same result.
     */
    private fun showDoneDialog(message: Int, postId: Long?) {
        switchToMain()
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> onPosted(postId) }
                .setOnCancelListener { onPosted(postId) }
                .show()
    }

    /**
     * null counts as unavailable. The button shows only when video is available and a new
     * publication is being created.
     */
    override fun showVideoButton(isAvailable: Boolean?) {
        tvAttachVideo.visibility = if (isAvailable == true && isCreating) View.VISIBLE else View.GONE
    }

    /**
     * A simple toast when a permission is refused.
     */
    override fun onDeniedPermission(message: String) {
        toast(message)
    }

    /**
     * The dialog offers to open the app's system settings, because the app can no longer request
     * the permission itself.
     */
    override fun onNeverAskedAgainPermission(message: String) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.permissions_alert_open_settings)) { _, _ ->
                    ContextUtils.openAppSettings(this)
                }
                .setCancelable(true)
                .show()
    }

    /**
     * Shows the reposted post's block. Each optional text part is hidden when it is null or empty.
     */
    override fun fillRepostData(text: String?, title: String?, fullName: String?, photoUrl: String?, createdAt: String?,
                                postedIntoGroupTitle: Spanned?, attachedBadgeTitle: Spanned?) {
        llRepost.visibility = View.VISIBLE
        ImageLoader.loadAsCircular(ivRepostAvatar, photoUrl, R.drawable.ic_placeholder)
        tvRepostName.text = fullName
        tvRepostDate.text = createdAt
        showOrHide(tvRepostInto, postedIntoGroupTitle)
        showOrHide(tvRepostBadge, attachedBadgeTitle)
        showOrHide(tvRepostTitle, title)
        showOrHide(tvRepostText, text)
    }

    /**
     * Clears the old text and hides the view together for null or empty input.
     */
    private fun showOrHide(textView: TextView, text: CharSequence?) {
        textView.text = text
        textView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * apply sets active on the TopMenuItem objects themselves. Exactly the item whose id equals
     * the current screen type is marked active.
     */
    override fun setupTopMenu(isAnnouncementHidden: Boolean) {
        rvTopMenu.visibility = View.VISIBLE
        resetTopMenu((if (isAnnouncementHidden) TopMenuItems.NO_ANNOUNCEMENT else TopMenuItems.ALL)
                .map { it.apply { active = id == presenter.currentScreenType } })
    }

    override fun hideMenu() {
        rvTopMenu.visibility = View.GONE
    }

    /**
     * Replaces every row, so the new list fully sets the active states.
     */
    override fun resetTopMenu(items: List<TopMenuItem>) {
        topMenuAdapter.replaceAll(items)
    }

    /**
     * Shows the text field, with the hint given, and only the given parts of the form.
     */
    private fun showForm(textHint: Int, vararg parts: View) {
        // Any view in this list that is not among parts gets hidden, so a new form part must be
        // added here to be switched per screen type.
        listOf(ivAnnouncementImage, llAward, etTitle, etPlace, llEventDates, etSolution, etResults, llPoll, llAttach,
                rvAttachments).forEach { it.visibility = if (it in parts) View.VISIBLE else View.GONE }
        etText.setHint(textHint)
    }

    /**
     * Award form: only the award block, and the text field becomes a comment.
     */
    override fun changeScreenToAward() {
        showForm(R.string.edit_post_hint_comment, llAward)
    }

    /**
     * Plain post form: attachments only, with no title field.
     */
    override fun changeScreenToPost() {
        showForm(R.string.edit_post_hint_text, llAttach, rvAttachments)
    }

    /**
     * Announcement form: cover, title and attachments, with the announcement title hint.
     */
    override fun changeScreenToAnnouncement() {
        showForm(R.string.edit_post_hint_text, ivAnnouncementImage, etTitle, llAttach, rvAttachments)
        etTitle.setHint(R.string.edit_post_hint_announcement_title)
    }

    /**
     * Event form: title, place and both date rows.
     */
    override fun changeScreenToEvent() {
        showForm(R.string.edit_post_hint_event_text, etTitle, etPlace, llEventDates)
        etTitle.setHint(R.string.edit_post_hint_event_title)
    }

    /**
     * Poll form: the text field holds the question.
     */
    override fun changeScreenToSurvey() {
        showForm(R.string.edit_post_hint_question, llPoll)
    }

    /**
     * Idea form: the text field holds the problem, plus the title, solution and results fields.
     */
    override fun changeScreenToIdea() {
        showForm(R.string.edit_post_hint_problem, etTitle, etSolution, etResults)
        etTitle.setHint(R.string.edit_post_hint_idea_title)
    }

    /**
     * Both title builders hand off to titleBindHelper with this activity as context.
     */
    override fun getIntoGroupTitle(title: String): Spanned = titleBindHelper.getIntoGroupTitle(this, title)

    override fun getBadgeTitle(assignedTo: List<Post.UserShortInfo>): SpannableStringBuilder? =
            titleBindHelper.getBadgeTitle(this, assignedTo)

    companion object {
        // Stands for "no id" for every long id extra here and in the presenter setup.
        private const val NO_ID = -1L

        // The only extra in the result intent. unpackPostId reads it.
        private const val EXTRA_POST_ID = "ru.kingdom.extra.POST_ID"
        private const val EXTRA_EDIT_POST_ID = "ru.kingdom.extra.EDIT_POST_ID"
        private const val EXTRA_SHARED_POST_ID = "ru.kingdom.extra.SHARED_POST_ID"
        private const val EXTRA_GROUP_ID = "ru.kingdom.extra.GROUP_ID"
        private const val EXTRA_GROUP_TITLE = "ru.kingdom.extra.GROUP_TITLE"
        private const val EXTRA_IS_ANNOUNCEMENT = "ru.kingdom.extra.IS_ANNOUNCEMENT"
        private const val EXTRA_SCREEN_TYPE = "ru.kingdom.extra.SCREEN_TYPE"
        private const val EXTRA_TEXT = "ru.kingdom.extra.SHARED_TEXT"
        private const val EXTRA_IMAGE = "ru.kingdom.extra.SHARED_IMAGE"
        private const val EXTRA_IMAGES = "ru.kingdom.extra.SHARED_IMAGES"
        private const val EXTRA_VIDEO = "ru.kingdom.extra.SHARED_VIDEO"
        private const val EXTRA_VIDEOS = "ru.kingdom.extra.SHARED_VIDEOS"
        private const val EXTRA_DOCUMENT = "ru.kingdom.extra.SHARED_DOCUMENT"
        private const val EXTRA_DOCUMENTS = "ru.kingdom.extra.SHARED_DOCUMENTS"

        // Each picker has its own code so that onActivityResult can tell the results apart.
        private const val REQUEST_TOPIC = 1
        private const val REQUEST_MENTION = 2
        private const val REQUEST_AWARD_USER = 3
        private const val REQUEST_BADGE = 4
        private const val REQUEST_GROUP = 5

        /**
         * isAnnouncement: whether the user may publish announcements in that group; null leaves
         * it to the user's own rights.
         */
        fun createPost(activityContext: Context, groupId: Long? = null, groupLabel: String? = null,
                       isAnnouncement: Boolean? = null): Intent =
                Intent(activityContext, EditPostActivity::class.java).apply {
                    // The group id goes in only when given. The label is always put, even when
                    // null, and displayGroupsSelection shows "" for a missing label.
                    groupId?.let { putExtra(EXTRA_GROUP_ID, it) }
                    putExtra(EXTRA_GROUP_TITLE, groupLabel)
                    isAnnouncement?.let { putExtra(EXTRA_IS_ANNOUNCEMENT, it) }
                }

        // Opens the create form already on the event screen. createPresenter reads
        // EXTRA_SCREEN_TYPE.
        fun createEvent(context: Context): Intent =
                createPost(context).putExtra(EXTRA_SCREEN_TYPE, TopMenuEnum.EVENT)

        // Carries only the post id. Group and shared extras stay absent, so the presenter keeps
        // its defaults.
        fun editPost(context: Context, postId: Long): Intent =
                Intent(context, EditPostActivity::class.java).putExtra(EXTRA_EDIT_POST_ID, postId)

        // Uses EXTRA_SHARED_POST_ID, so createPresenter builds a SharePostPresenter unless an edit
        // id is also present.
        fun sharePost(context: Context, postId: Long, groupId: Long, groupTitle: String?): Intent =
                createPost(context, groupId, groupTitle).putExtra(EXTRA_SHARED_POST_ID, postId)

        // Each share helper adds one shared-content extra to a createPost intent, which makes
        // hasSharedContent true.
        fun shareText(context: Context, groupId: Long, groupTitle: String?, text: String): Intent =
                createPost(context, groupId, groupTitle).putExtra(EXTRA_TEXT, text)

        fun shareImage(context: Context, groupId: Long, groupTitle: String?, image: Parcelable): Intent =
                createPost(context, groupId, groupTitle).putExtra(EXTRA_IMAGE, image)

        fun shareImages(context: Context, groupId: Long, groupTitle: String?, images: ArrayList<Parcelable>): Intent =
                createPost(context, groupId, groupTitle).putParcelableArrayListExtra(EXTRA_IMAGES, images)

        fun shareVideo(context: Context, groupId: Long, groupTitle: String?, video: Parcelable): Intent =
                createPost(context, groupId, groupTitle).putExtra(EXTRA_VIDEO, video)

        fun shareVideos(context: Context, groupId: Long, groupTitle: String?, videos: ArrayList<Parcelable>): Intent =
                createPost(context, groupId, groupTitle).putParcelableArrayListExtra(EXTRA_VIDEOS, videos)

        fun shareDocument(context: Context, groupId: Long, groupTitle: String?, document: Parcelable): Intent =
                createPost(context, groupId, groupTitle).putExtra(EXTRA_DOCUMENT, document)

        fun shareDocuments(context: Context, groupId: Long, groupTitle: String?, documents: ArrayList<Parcelable>): Intent =
                createPost(context, groupId, groupTitle).putParcelableArrayListExtra(EXTRA_DOCUMENTS, documents)

        /**
         * The published or edited post's id; null when the result carries none (a repost, an
         * event, a poll, an idea).
         */
        fun unpackPostId(data: Intent?): Long? =
                data?.takeIf { it.hasExtra(EXTRA_POST_ID) }?.getLongExtra(EXTRA_POST_ID, NO_ID)
    }
}
