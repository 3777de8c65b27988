/*
 * Presents a screen for reposting an existing publication, reusing the edit-post base presenter
 * for the view and media handling. On start it switches the view to post mode, hides the menu and
 * fetches the shared publication to show as a preview. Sending posts only the typed text as a
 * repost of sharedPostId into the base groupId; the title and image URIs passed in are not used.
 * The text remembered on send decides whether a reload fetches the preview again or just restores
 * the form.
 */
package ru.brivavia.publications.post

import android.net.Uri
import io.reactivex.Scheduler
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.device.CompressVideosFromSharing
import ru.brivavia.device.HandleFileFromSharing
import ru.brivavia.device.HandlePhotosFromSharing
import ru.brivavia.device.MakePhotoByCamera
import ru.brivavia.device.MakeVideoByCamera
import ru.brivavia.device.PickFileFromGallery
import ru.brivavia.device.PickPhotosFromGallery
import ru.brivavia.device.PickVideosFromGallery
import ru.brivavia.publications.CreateRepostPublication
import ru.brivavia.publications.GetPublicationWithPlainText
import ru.brivavia.publications.Publication
import ru.brivavia.utils.LocaleProvider
import timber.log.Timber

class SharePostPresenter(
    view: AbsEditPostPresenter.View,
    uiScheduler: Scheduler,
    makePhotoByCamera: MakePhotoByCamera,
    pickPhotosFromGallery: PickPhotosFromGallery,
    makeVideoByCamera: MakeVideoByCamera,
    pickVideosFromGallery: PickVideosFromGallery,
    pickFileFromGallery: PickFileFromGallery,
    handleFileFromSharing: HandleFileFromSharing,
    handlePhotoUri: HandlePhotosFromSharing,
    compressVideosFromSharing: CompressVideosFromSharing,
    private val createRepostPublication: CreateRepostPublication,
    private val getPublicationWithPlainText: GetPublicationWithPlainText,
    authData: AuthDataSource
) : AbsEditPostPresenter(
    view,
    uiScheduler,
    makePhotoByCamera,
    pickPhotosFromGallery,
    makeVideoByCamera,
    pickVideosFromGallery,
    pickFileFromGallery,
    handleFileFromSharing,
    compressVideosFromSharing,
    handlePhotoUri,
    authData
) {

    private var text: String? = null
    /**
     * Id of the publication being reposted. It must be set before start, because both
     * loadPublication and processPostAction read it, and without it -1 is sent as is.
     */
    internal var sharedPostId: Long = -1
    internal var postedIntoColor: Int = -1

    override fun start() {
        view.changeScreenToPost()
        view.hideMenu()
        loadPublication()
    }

    /**
     * Shows loading, then fetches the publication with its comments at the last page. On success
     * it passes the formatted creation date plus optional group and badge labels to
     * fillRepostData; errors are logged and shown.
     */
    private fun loadPublication() {
        view.showLoading()
        val params = GetPublicationWithPlainText.Params(sharedPostId, Publication.CommentsMode.LAST_PAGE)
        subscriptions += getPublicationWithPlainText.execute(params)
            .observeOn(uiScheduler)
            .doOnSuccess { view.showContent() }
            .subscribe(
                {
                    val createdAt = LocaleProvider.getFormattedDate(it.createdAt)
                    // Null when the publication has no group or the group has no title, so
                    // fillRepostData then gets null for the group label; the badge label below
                    // works the same way.
                    val repostedInto = it.group?.title?.let { title ->
                        view.getIntoGroupTitle(title)
                    }
                    val attachedBadge = it.attachedBadge?.assignedTo?.let { title ->
                        view.getBadgeTitle(title)
                    }
                    view.fillRepostData(it.bodyHtml, it.title, it.author.fullName, it.author.photoUrl, createdAt, repostedInto, attachedBadge)
                },
                {
                    Timber.e(it)
                    view.showError(it.message)
                }
            )
    }

    override fun processPostAction(
        text: String,
        title: String,
        imageUris: List<Uri>?
    ) {
        view.showLoading()
        // Kept so that a reloadAction after a failed send shows the form again instead of fetching
        // the preview again.
        this.text = text
        // A missing target group is sent as -1.
        val params = CreateRepostPublication.Params(text, sharedPostId, groupId ?: -1)
        subscriptions += createRepostPublication.execute(params)
            .observeOn(uiScheduler)
            .subscribe(
                {
                    view.onPosted()
                }, {
                    Timber.e(it)
                    view.showError(it.message)
                }
            )
    }

    override fun reloadAction() {
        // Text stays null until the first send, so only a failure while loading the preview leads
        // to another load.
        if (text != null) {
            view.showContent()
        } else {
            loadPublication()
        }
    }
}
