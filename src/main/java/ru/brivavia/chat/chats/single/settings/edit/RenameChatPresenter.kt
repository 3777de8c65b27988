/*
 * Backs a chat settings screen that renames a chat, takes or picks a photo, and uploads it as the
 * chat avatar, reporting each outcome through the View callbacks. Work runs on RxJava schedulers,
 * and results are delivered on the Android main thread. The disposables from getMedia, renameChat
 * and changeChatAvatar go into the inherited subscriptions container. The init block registers a
 * chat update listener under chatModel.id, so onDestroy must run to clear those subscriptions and
 * unregister the listener. compressAndRotate only returns a Single, which the caller subscribes to
 * itself.
 */
package ru.brivavia.chat.chats.single.settings.edit

import android.content.Context
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.ArrayList
import java.util.Collections
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.chat.chats.single.ChatUpdateManager
import ru.brivavia.data.device.photo.errors.NeverAskedAgainPermissionException
import ru.brivavia.data.device.photo.errors.PermissionDeniedException
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.ServerError
import ru.brivavia.data.network.services.MessagesService
import ru.brivavia.device.MakePhotoByCamera
import ru.brivavia.device.PickPhotosFromGallery
import ru.brivavia.messenger.ChatModel
import ru.brivavia.network.requests.chat.RenameChatBody
import ru.brivavia.network.response.chat.ChatResponse
import ru.brivavia.utils.BitmapUtilsChat
import timber.log.Timber

class RenameChatPresenter(
        val view: View,
        var chatModel: ChatModel,
        protected val makePhotoByCamera: MakePhotoByCamera,
        protected val pickPhotosFromGallery: PickPhotosFromGallery,
        private val chatUpdateManager: ChatUpdateManager,
        val authDataSource: AuthDataSource)

    : SubscriptionsPresenter() {
    private val messagesService: MessagesService =
            RestApi.createService(MessagesService::class.java)

    /**
     * Read once when the presenter is built, so it keeps the id returned at construction time.
     */
    val selfUserId: Long = authDataSource.myUserId()

    companion object {

        private val MEDIA_TYPE_IMAGE = "image/jpeg".toMediaTypeOrNull()
    }

    /**
     * Passes the chat from each non-null update to the toolbar avatar, and skips updates whose
     * chat is null; server errors are ignored.
     */
    private val chatUpdateListener = object : ChatUpdateManager.Listener {
        override fun onNext(result: ChatResponse?,
                            needOnlyParticipantsUpdate: Boolean) {
            if (result != null) {
                result.chat?.let {
                    ArrayList<Any?>()
                            .apply { addAll(chatModel.adminsList) }
                    view.updateToolbarParticipantsAvatar(it)
                }
            }
        }

        override fun onError(error: ServerError) {
        }
    }

    init {
        // Registered under the chat id the presenter held at construction; onDestroy removes it
        // using chatModel.id.
        chatUpdateManager.addListener(chatModel.id, chatUpdateListener)
    }


    fun makePhotoByCamera() {

        // The camera yields one file, which is wrapped in a one-element list so it shares the
        // gallery's getMedia path.
        val photo = makePhotoByCamera.execute(null)
                .map { Collections.singletonList(it) }
        getMedia(photo)
    }

    fun pickPhotoFromGallery() {

        val photos = pickPhotosFromGallery.execute(
                PickPhotosFromGallery.Params(false))
        getMedia(photos)
    }

    /**
     * Sends picked files to the view on success. Errors are sorted by type: the two permission
     * exceptions reach the view only when their message is non-null, and any other error passes
     * its possibly null message to showError.
     */
    private fun getMedia(action: Single<List<File>>) {

        subscriptions += action
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableSingleObserver<List<File>>() {
                    override fun onSuccess(files: List<File>) {

                        view.onFilesPicked(files)
                    }

                    override fun onError(error: Throwable) {

                        Timber.d(error)

                        when (error) {
                            is NeverAskedAgainPermissionException -> {
                                error.message?.let { view.onNeverAskedAgainPermission(it) }
                            }
                            is PermissionDeniedException -> {
                                error.message?.let { view.onDeniedPermission(it) }
                            }

                            else -> {
                                view.showError(error.message)
                            }
                        }
                    }
                })
    }

    /**
     * Shows loading, then sends the rename request through RestApi.prepareRequest on the io
     * scheduler. The passed chat's title changes only after the request succeeds, so a failed
     * rename leaves the local model as it was. An error with a null message reaches no view
     * callback.
     */
    fun renameChat(chat: ChatModel, name: String) {
        view.showLoading()
        subscriptions += RestApi.prepareRequest(messagesService
                .renameChat(RenameChatBody(name, chat.id)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    chat.title = name
                    view.onChatRenamed(name)
                }, { error -> error.message?.let { view.showError(it) } })
    }

    fun onDestroy() {
        // Pending requests are disposed and the chat listener removed here, so their callbacks no
        // longer reach the view.
        subscriptions.clear()
        chatUpdateManager.removeListener(chatModel.id, chatUpdateListener)
    }

    /**
     * Compresses on the computation scheduler, then passes the compressed result together with the
     * original file's absolute path to fixOrientation.
     */
    fun compressAndRotate(context: Context, original: File): Single<File> {
        return BitmapUtilsChat.compressImage(context, original)
                .subscribeOn(Schedulers.computation())
                .flatMap {
                    BitmapUtilsChat.fixOrientation(context, it, original.absolutePath)
                }
    }

    /**
     * Wraps the file in a multipart part named "file" typed image/jpeg, then uploads it for the
     * current chat id. doAfterTerminate dismisses the dialog after both success and error.
     * chatModel.photo takes the returned avatar even when it is null, but the view is updated only
     * for a non-null avatar.
     */
    fun changeChatAvatar(avatarFile: File) {
        view.showViewLoadingDialog()

        subscriptions += Single.just(avatarFile)
                .subscribeOn(Schedulers.computation())
                .map { file ->

                    val requestFile = RequestBody.create(MEDIA_TYPE_IMAGE, file)
                    MultipartBody.Part.createFormData("file", file.name, requestFile)
                }
                .observeOn(Schedulers.io())
                .flatMap { messagesService.uploadChatAvatar(it, this@RenameChatPresenter.chatModel.id) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { view.dismissViewLoadingDialog() }
                .subscribe({ result ->
                    chatModel.photo = result.chatAvatar
                    result.chatAvatar?.let { view.setGroupAvatar(it) }
                }, { view.showError(it.message) })
    }

    /**
     * Empty, because the listener registration already happens in the init block.
     */
    override fun start() {
    }

    /**
     * The presenter calls these from main-thread observers.
     */
    interface View {

        fun showLoading()

        fun onFilesPicked(files: List<File>)

        fun onNeverAskedAgainPermission(message: String)

        fun onDeniedPermission(message: String)

        fun showError(message: String?)

        fun onChatRenamed(name: String)

        fun setGroupAvatar(chatAvatar: String)

        fun updateToolbarParticipantsAvatar(chat: ChatModel)

        fun showViewLoadingDialog()

        fun dismissViewLoadingDialog()
    }
}
