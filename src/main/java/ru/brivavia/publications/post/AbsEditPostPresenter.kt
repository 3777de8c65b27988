/*
 * Base presenter for a post-editing screen that gathers photos, videos and documents from the
 * camera, the gallery, a file picker and shared content, and hands each file to the View. Every
 * media source becomes a Single of a file list that goes through getMedia, which keeps the
 * disposable in subscriptions and turns permission errors into their own View callbacks. The
 * sharing fields must be filled before checkSharingContents runs. Its video branch reads
 * isVideoAvailable, which only checkIfVideoAvailable sets, and does so asynchronously.
 * changeScreenMode keeps currentScreenType, the View's screen and the top menu's active flags in
 * step.
 */
package ru.brivavia.publications.post

import android.net.Uri
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.Spanned

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.observers.DisposableSingleObserver

import java.io.File

import ru.brivavia.MainApp
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.base.utils.UriUtils
import ru.brivavia.data.device.photo.errors.NeverAskedAgainPermissionException
import ru.brivavia.data.device.photo.errors.PermissionDeniedException
import ru.brivavia.device.CompressVideosFromSharing
import ru.brivavia.device.HandleFileFromSharing
import ru.brivavia.device.HandlePhotosFromSharing
import ru.brivavia.device.MakePhotoByCamera
import ru.brivavia.device.MakeVideoByCamera
import ru.brivavia.device.PickFileFromGallery
import ru.brivavia.device.PickPhotosFromGallery
import ru.brivavia.device.PickVideosFromGallery
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.Post
import ru.brivavia.publications.post.delegates.TopMenuEnum
import ru.brivavia.publications.post.delegates.TopMenuItem
import ru.brivavia.publications.post.delegates.TopMenuItems
import ru.brivavia.publications.publication.user.UserViewModel

import timber.log.Timber

/**
 * Subclasses provide reloadAction and processPostAction; this class only wires up input sources,
 * menu state and text insertion, and reports results to the View.
 */
abstract class AbsEditPostPresenter(
        protected val view: View,
        protected val uiScheduler: Scheduler,
        protected val makePhotoByCamera: MakePhotoByCamera,
        protected val pickPhotosFromGallery: PickPhotosFromGallery,
        protected val makeVideoByCamera: MakeVideoByCamera,
        protected val pickVideosFromGallery: PickVideosFromGallery,
        protected val pickFileFromGallery: PickFileFromGallery,
        protected val handleFileFromSharing: HandleFileFromSharing,
        protected val compressVideosFromSharing: CompressVideosFromSharing,
        protected val handlePhotoUri: HandlePhotosFromSharing,
        protected val authDataSource: AuthDataSource
) : SubscriptionsPresenter() {

    companion object {
        /**
         * Default title for processPostAction when a caller passes none.
         */
        private const val EMPTY_TITLE = ""
    }

    var groupId: Long? = null
    var awardingUser: UserViewModel? = null
    /**
     * Starts false and becomes true only after checkIfVideoAvailable succeeds, so shared video is
     * ignored if checkSharingContents runs first.
     */
    var isVideoAvailable = false
    var isVideoChosen = false
    var areGroupsHidden = false
    var canPublishToNetwork = false
    var canPublishAnnouncementsToLeastOneGroup = true
    var isAnnouncementCreatingAllowed = true
    var isAnnouncementHidden = false
    var isAnnouncementCreatingAllowedInGroup: Boolean? = null

    /**
     * Each non-null sharing field is read once by checkSharingContents. Every Parcelable here is
     * cast to Uri there, so it must actually be a Uri or the cast throws.
     */
    var textPlainContent: String? = null
    var imageContent: Parcelable? = null
    var multipleImageContent: ArrayList<Parcelable>? = null
    var videoContent: Parcelable? = null
    var multipleVideoContent: ArrayList<Parcelable>? = null
    var documentContent: Parcelable? = null
    var multipleDocumentContent: ArrayList<Parcelable>? = null
    var announcementImage: Uri? = null

    /**
     * Starts on POST; changeScreenMode overwrites it and uses it to choose the active menu item.
     */
    var currentScreenType = TopMenuEnum.POST

    /**
     * Callbacks the hosting screen implements; the presenter calls them from its own methods and
     * from getMedia's observer.
     */
    interface View {
        fun showLoading()
        fun showContent()
        fun showError(message: String?)
        fun onPosted(postId: Long? = null)
        fun displayGroupsSelection(areGroupsHidden: Boolean, canPublishToNetwork: Boolean)
        fun fillPostData(text: String?, editTitle: Boolean = false, title: String? = null, imageUris: List<Uri>? = null)
        fun addText(text: String)
        fun onMediaPicked(imagePath: Uri, isFromPreview: Boolean)
        fun showMessage(text: Int)
        fun onFilePicked(attachment: Attachment)
        fun onDatePicked(text: String, isStart: Boolean)
        fun onTimePicked(text: String, isStart: Boolean)
        fun setAwardingUser(text: String?)
        fun showVideoAlertDialog(postId: Long?)
        fun showVideoButton(isAvailable: Boolean?)
        fun onDeniedPermission(message: String)
        fun onNeverAskedAgainPermission(message: String)
        fun fillRepostData(text: String?,
                           title: String?,
                           fullName: String?,
                           photoUrl: String?,
                           createdAt: String?,
                           postedIntoGroupTitle: Spanned?,
                           attachedBadgeTitle: Spanned?)
        fun setupTopMenu(isAnnouncementHidden: Boolean)
        fun hideMenu()
        fun resetTopMenu(items: List<TopMenuItem>)
        fun changeScreenToAward()
        fun changeScreenToPost()
        fun changeScreenToAnnouncement()
        fun changeScreenToEvent()
        fun changeScreenToSurvey()
        fun changeScreenToIdea()
        fun showAwardAlertDialog(postId: Long? = null)
        fun getIntoGroupTitle(title: String): Spanned
        fun getBadgeTitle(assignedTo: List<Post.UserShortInfo>): SpannableStringBuilder?
    }

    abstract fun reloadAction()
    abstract fun processPostAction(text: String, title: String = EMPTY_TITLE, imageUris: List<Uri>?)

    /**
     * Shared text is added at once. Each non-null media field then starts its own subscription
     * through getMedia.
     */
    fun checkSharingContents() {
        textPlainContent?.let { view.addText(it) }
        if (imageContent != null) {
            val imagePath = UriUtils.getPath(MainApp.instance, imageContent as Uri)
            // A Uri whose path can't be resolved becomes an empty string in the list, not a
            // dropped entry.
            getMedia(handlePhotoUri.execute(HandlePhotosFromSharing.Params(listOf(imagePath?: ""))))
        }
        multipleImageContent?.let {
            getMedia(handlePhotoUri.execute(HandlePhotosFromSharing.Params(it.map { parcelable ->
                val imagePath = UriUtils.getPath(MainApp.instance, parcelable as Uri)
                imagePath?: ""
            })))
        }
        // Single and multiple shared videos are handled only when video is allowed. They become
        // File objects directly, with no extra processing step.
        if (isVideoAvailable) {
            if (videoContent != null) {
                val videoPath = UriUtils.getPath(MainApp.instance, videoContent as Uri)
                getMedia(Single.fromCallable { listOf(File(videoPath?: "")) })
            }
            multipleVideoContent?.let {
                val array = it.map { parcelable ->
                    val videoPath = UriUtils.getPath(MainApp.instance, parcelable as Uri)
                    videoPath?: ""
                }
                // Paths are resolved right here, when the call is made; the File objects are built
                // only when getMedia subscribes.
                getMedia(Single.fromCallable { array.map { path -> File(path) } })
            }
        }
        if (documentContent != null) {
            val documentPath = UriUtils.getPath(MainApp.instance, documentContent as Uri)
            // Documents go through onFilePicked and become Attachments instead of media Uris.
            getMedia(handleFileFromSharing.execute(HandleFileFromSharing.Params(listOf(documentPath?: ""))),
                    isFile = true,
                    isFromPreview = false)
        }
        multipleDocumentContent?.let {
            getMedia(handleFileFromSharing.execute(HandleFileFromSharing.Params(it.map { parcelable ->
                val documentPath = UriUtils.getPath(MainApp.instance, parcelable as Uri)
                documentPath?: ""
            })), isFile = true)
        }
    }

    /**
     * Example: isAnnouncementHidden is false and the item is EVENT. ALL is used, only EVENT gets
     * active = true, the View switches to the event screen, and then the menu is redrawn.
     */
    fun changeScreenMode(item: TopMenuItem) {
        currentScreenType = item.id
        val menuList = if (isAnnouncementHidden) {
            TopMenuItems.NO_ANNOUNCEMENT
        } else {
            TopMenuItems.ALL
        }.map { it.apply { active = it.id == currentScreenType } }
        when (item.id) {
            TopMenuEnum.AWARD -> view.changeScreenToAward()
            TopMenuEnum.POST -> view.changeScreenToPost()
            TopMenuEnum.ANNOUNCEMENT -> view.changeScreenToAnnouncement()
            TopMenuEnum.EVENT -> view.changeScreenToEvent()
            TopMenuEnum.SURVEY -> view.changeScreenToSurvey()
            TopMenuEnum.IDEA -> view.changeScreenToIdea()
        }
        view.resetTopMenu(menuList)
    }

    /**
     * A missing canUploadVideo counts as permission. On error the button state is left alone and
     * only logged.
     */
    fun checkIfVideoAvailable() {
        subscriptions += authDataSource.myUser()
                .map { it.canUploadVideo ?: true }
                .subscribe({
                    isVideoAvailable = it ?: true
                    view.showVideoButton(isAvailable = isVideoAvailable)
                }, {
                    Timber.e(it)
                })
    }

    /**
     * Trailing space lets typing continue as a new word, e.g. "news" inserts "#news ".
     */
    fun addHashTag(topicName: String) = view.addText("#$topicName ")

    fun addUserLink(userAlias: String) = view.addText("@$userAlias ")

    /**
     * Keeps the chosen user for subclasses and shows only the name.
     */
    fun setAwarding(user: UserViewModel) {
        awardingUser = user
        view.setAwardingUser(user.name)
    }

    fun makePhotoByCamera(isFromPreview: Boolean = false) {
        // The camera yields one file, so it is wrapped in a list to fit getMedia.
        getMedia(makePhotoByCamera.execute(null).map { listOf(it) },
                isFile = false,
                isFromPreview = isFromPreview)
    }

    fun pickFileFromSystem() {
        // Picked files take the attachment branch of getMedia instead of the media Uri branch.
        getMedia(pickFileFromGallery.execute(null), isFile = true)
    }

    fun pickPhotoFromGallery(isFromPreview: Boolean = false) {
        getMedia(pickPhotosFromGallery.execute(PickPhotosFromGallery.Params(isMultiplePhotoSelection = true)),
                isFile = false,
                isFromPreview = isFromPreview)
    }

    /**
     * Uses getMedia defaults, so the result is reported as media that did not come from a preview.
     */
    fun makeVideoByCamera() {
        getMedia(makeVideoByCamera.execute(null).map { listOf(it) })
    }

    fun pickVideoFromGallery() {
        getMedia(pickVideosFromGallery.execute(PickVideosFromGallery.Params(isMultipleVideoSelection = true)))
    }

    /**
     * Builds an Attachment from a local file. For "/sdcard/a.pdf", id and url are the path, name
     * is "a.pdf" and type is "pdf".
     */
    fun onFilePicked(file: File) {
        Timber.i("File exists: ${file.exists()}")
        Timber.i("Path: ${file.path}, name: ${file.name}, mime: ${file.extension}")
        // length() returns 0 for a file that does not exist, so missing files still produce an
        // Attachment.
        val attachment = Attachment(
                id = file.path,
                name = file.name,
                type = file.extension,
                url = file.path,
                size = file.length(),
                image = null,
                videoPreview = null,
                providerType = null,
                authToken = null
        )
        // Keeps the File itself so later steps can read the local content, not only its path.
        attachment.chosenFile = file
        view.onFilePicked(attachment)
    }

    /**
     * All input paths end here. The subscription goes into subscriptions, so it is disposed
     * together with the presenter's other work.
     */
    private fun getMedia(action: Single<List<File>>, isFile: Boolean = false, isFromPreview: Boolean = false) {
        subscriptions += action.subscribeOn(uiScheduler)
                .observeOn(uiScheduler)
                .subscribeWith(object : DisposableSingleObserver<List<File>>() {
                    override fun onSuccess(result: List<File>) {
                        // Delivered in reverse order
                        for (index in result.size - 1 downTo 0) {
                            // isFile chooses between building an Attachment and passing a file Uri
                            // with the preview flag.
                            when (isFile) {
                                true -> onFilePicked(result[index])
                                false -> view.onMediaPicked(Uri.fromFile(result[index]), isFromPreview)
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        Timber.d(e)
                        // Permission errors with a null message are dropped without any View call;
                        // other errors reach showError even when the message is null.
                        when(e) {
                            is NeverAskedAgainPermissionException -> e.message?.let { view.onNeverAskedAgainPermission(it) }
                            is PermissionDeniedException -> e.message?.let { view.onDeniedPermission(it) }
                            else -> view.showError(e.message)
                        }
                    }
                })
    }
}
