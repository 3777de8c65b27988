/*
 * Runs a group-chat creation screen: it loads the current user, lets the user take or pick photos,
 * creates the group on the server, uploads an avatar for it and broadcasts the new photo. Each
 * operation is an Rx chain added to the inherited subscriptions collection. Network calls run on
 * the io scheduler, and their results reach the View on the Android main thread. Results and
 * failures are reported through View callbacks, not return values, except in compressAndRotate.
 * The avatar upload uses the id of an existing chat, and sendUpdateChatEvent reads the photo that
 * the upload stores on that chat.
 */
package ru.brivavia.chat.chats.group

import android.content.Context
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Collections
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.chat.chats.list.UpdateChatPhotoEvent
import ru.brivavia.data.device.photo.errors.NeverAskedAgainPermissionException
import ru.brivavia.data.device.photo.errors.PermissionDeniedException
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.MessagesService
import ru.brivavia.device.MakePhotoByCamera
import ru.brivavia.device.PickPhotosFromGallery
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.messenger.ChatModel
import ru.brivavia.network.requests.chat.CreateGroupChatBody
import ru.brivavia.users.User
import ru.brivavia.utils.BitmapUtilsChat
import ru.brivavia.utils.RxBus
import timber.log.Timber

class CreateGroupPresenter(
    val view: View,
    protected val makePhotoByCamera: MakePhotoByCamera,
    protected val pickPhotosFromGallery: PickPhotosFromGallery,
    val authDataSource: AuthDataSource,
    val globalBus: RxBus<Any>
) : SubscriptionsPresenter() {
    interface View {
        fun onPrepareChatCompleted(chat: ChatModel)
        fun onFilesPicked(files: List<File>)
        fun onNeverAskedAgainPermission(message: String)
        fun onDeniedPermission(message: String)
        fun onUserLoaded(user: User)
        fun showError(message: String?)
        fun onChatCreated(chat: ChatModel)
    }

    private val messagesService: MessagesService = RestApi.createService(MessagesService::class.java)

    override fun start() {
    }

    /**
     * Compresses on the computation scheduler, then corrects the orientation of the compressed
     * file using the original file's path. The Single is returned unsubscribed, so the caller
     * chooses where the result is observed and must dispose of it.
     */
    fun compressAndRotate(context: Context, original: File): Single<File> {
        return BitmapUtilsChat.compressImage(context, original)
            .subscribeOn(Schedulers.computation())
            .flatMap { compressedFile ->
                BitmapUtilsChat.fixOrientation(
                    context,
                    compressedFile,
                    original.absolutePath
                )
            }
    }

    /**
     * A fresh random UUID is generated on every call, so repeated calls with the same users and
     * name send different request bodies.
     */
    fun createChat(users: List<UserViewModel>, groupName: String, message: String) {
        val request = CreateGroupChatBody(
            null,
            getUserIds(users),
            null,
            UUID.randomUUID().toString(),
            groupName
        )
        subscriptions += RestApi.prepareRequest(
            messagesService.createGroupChat(request)
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // If the response carries no chat, neither callback fires and the View hears
                // nothing.
                it.chat?.let { view.onChatCreated(it) }
            }, {
                view.showError(it.message)
            })
    }

    /**
     * The file is wrapped as the multipart part "file" with the JPEG media type on the computation
     * scheduler, then uploaded on io against chat.id.
     */
    fun changeChatAvatar(avatarFile: File, chat: ChatModel) {
        subscriptions += Single.just(avatarFile)
            .subscribeOn(Schedulers.computation())
            .map {
                MultipartBody.Part.createFormData(
                    "file",
                    it.name,
                    it.asRequestBody(
                        MEDIA_TYPE_IMAGE
                    )
                )
            }
            .observeOn(Schedulers.io())
            .flatMap {
                RestApi.prepareRequest(
                    messagesService.uploadChatAvatar(
                        it,
                        chat.id
                    )
                )
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The caller's ChatModel is changed in place, so the View gets the same object
                // with its photo replaced by the server's value.
                chat.photo = it.chatAvatar
                view.onPrepareChatCompleted(chat)
            }, {
                view.showError(it.message)
            })
    }

    fun getSelfUserForCreateChat() {
        subscriptions += authDataSource.myUser()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.onUserLoaded(it)
            }, {
                view.showError(it.message)
            })
    }

    /**
     * Order is kept and duplicates are not removed; an empty selection gives an empty id list.
     */
    private fun getUserIds(selectedUsers: List<UserViewModel>): List<Long> =
        selectedUsers.map { user -> user.id }

    fun makePhotoByCamera() {
        // The camera yields one file, and wrapping it in a list lets both photo sources share
        // getMedia.
        getMedia(makePhotoByCamera.execute(null).map { Collections.singletonList(it) })
    }

    fun pickPhotoFromGallery() {
        getMedia(pickPhotosFromGallery.execute(PickPhotosFromGallery.Params(false)))
    }

    /**
     * Errors are logged first. The two permission exceptions go to their own callbacks, and any
     * other error goes to showError.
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
                        is NeverAskedAgainPermissionException -> error.message?.let {
                            view.onNeverAskedAgainPermission(
                                it
                            )
                        }
                        is PermissionDeniedException -> error.message?.let {
                            view.onDeniedPermission(
                                it
                            )
                        }
                        else -> view.showError(error.message)
                    }
                }
            })
    }

    fun sendUpdateChatEvent(chat: ChatModel) {
        // The !! throws a NullPointerException if chat.photo is null, so a successful
        // changeChatAvatar must come first.
        globalBus.send(UpdateChatPhotoEvent(chat.id, chat.photo!!))
    }

    companion object {
        /**
         * toMediaTypeOrNull gives null only for an unparsable string, and this constant parses.
         */
        private val MEDIA_TYPE_IMAGE = "image/jpeg".toMediaTypeOrNull()
    }
}
