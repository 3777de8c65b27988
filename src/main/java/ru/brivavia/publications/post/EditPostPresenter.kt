/*
 * Drives editing of an existing post. start switches the screen to post mode, loads the post by
 * postId and fills the view with its HTML body, title and announcement flag. processPostAction
 * sends the edited text, plus the title for announcements, through the matching edit use case and
 * chains SaveEditedPost on its result. It then hands the saved post to the view, or shows a video
 * alert instead when a video was chosen. setPostId must run before start or processPostAction,
 * since both dereference postId with !!. Results are observed on uiScheduler, and their
 * disposables are added to subscriptions.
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
import ru.brivavia.publications.EditAnnouncement
import ru.brivavia.publications.EditPublication
import ru.brivavia.publications.GetPublicationWithPlainText
import ru.brivavia.publications.Post
import ru.brivavia.publications.Publication
import ru.brivavia.publications.SaveEditedPost
import timber.log.Timber

class EditPostPresenter(view: AbsEditPostPresenter.View,
                        uiScheduler: Scheduler,
                        makePhotoByCamera: MakePhotoByCamera,
                        pickPhotosFromGallery: PickPhotosFromGallery,
                        makeVideoByCamera: MakeVideoByCamera,
                        pickVideosFromGallery: PickVideosFromGallery,
                        pickFileFromGallery: PickFileFromGallery,
                        handleFileFromSharing: HandleFileFromSharing,
                        handlePhotoUri: HandlePhotosFromSharing,
                        compressVideosFromSharing: CompressVideosFromSharing,
                        private val getPublicationWithPlainText: GetPublicationWithPlainText,
                        private val editPublication: EditPublication,
                        private val editAnnouncement: EditAnnouncement,
                        private val saveEditedPost: SaveEditedPost,
                        authData: AuthDataSource)
    : AbsEditPostPresenter(view,
        uiScheduler,
        makePhotoByCamera,
        pickPhotosFromGallery,
        makeVideoByCamera,
        pickVideosFromGallery,
        pickFileFromGallery,
        handleFileFromSharing,
        compressVideosFromSharing,
        handlePhotoUri,
        authData) {

    private var postId: Long? = null

    /**
     * Set only when loadPublication succeeds. Until then, processPostAction takes the plain
     * publication path.
     */
    private var isAnnouncement = false

    /**
     * Set on submit. Together with title, it lets reloadAction tell a failed save, where the
     * content is already loaded, from a failed first load.
     */
    private var text: String? = null

    private var title: String? = null

    fun setPostId(value: Long) {
        postId = value
    }

    override fun start() {
        view.changeScreenToPost()
        view.hideMenu()
        loadPublication()
    }

    private fun loadPublication() {
        view.showLoading()
        subscriptions += getPublicationWithPlainText.execute(GetPublicationWithPlainText.Params(postId!!, Publication.CommentsMode.LAST_PAGE))
                .observeOn(uiScheduler)
                .doOnSuccess { view.showContent() }
                .subscribe({
                    isAnnouncement = Post.MessageType.ANNOUNCEMENT == it.messageType
                    view.fillPostData(it.bodyHtml, isAnnouncement, it.title)
                }, {
                    Timber.e(it)
                    view.showError(it.message)
                })
    }

    override fun processPostAction(text: String, title: String, imageUris: List<Uri>?) {
        view.showLoading()

        this.text = text

        // The title is sent and stored only for announcements. For an ordinary publication, the
        // title argument is dropped.
        val single = if (isAnnouncement) {
            this.title = title
            editAnnouncement.execute(EditAnnouncement.Params(postId!!, text, title))
        } else {
            editPublication.execute(EditPublication.Params(postId!!, text))
        }

        Timber.i("isVideoChosen: $isVideoChosen")

        subscriptions += single.flatMap { saveEditedPost.execute(SaveEditedPost.Params(it)) }
                .observeOn(uiScheduler)
                .subscribe({
                    // isVideoChosen comes from the base presenter and picks between the video
                    // alert and the normal finish.
                    if (isVideoChosen) {
                        view.showVideoAlertDialog(it)
                    } else {
                        view.onPosted(it)
                    }
                }, {
                    Timber.e(it)
                    view.showError(it.message)
                })
    }

    override fun reloadAction() {
        // For example, if the first load failed, both values are null and the post is fetched
        // again. If a save failed after submitting, text is non-null and the existing form is just
        // shown again.
        if (text != null || title != null) {
            view.showContent()
        } else {
            loadPublication()
        }
    }

}
