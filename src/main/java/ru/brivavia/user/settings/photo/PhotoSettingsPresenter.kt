/*
 * Drives the photo settings screen. It loads the current user, then the photolayer list, and
 * handles taking or picking an avatar followed by its upload. Each Rx chain is added to
 * `subscriptions` from SubscriptionsPresenter, and its results go to the `View` interface. `getMe`
 * must succeed before photolayers are shown, because `setPhotolayers` reads the lateinit `user`.
 * Once a layer is accepted, `photolayerPicked` and `localPhotolayerUrl` take precedence over the
 * user's stored layer on later list loads.
 */
package ru.brivavia.user.settings.photo

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import java.io.File

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.device.photo.errors.NeverAskedAgainPermissionException
import ru.brivavia.data.device.photo.errors.PermissionDeniedException
import ru.brivavia.device.MakePhotoByCamera
import ru.brivavia.device.PickPhotosFromGallery
import ru.brivavia.network.response.Photolayer
import ru.brivavia.users.GetAvailablePhotolayers
import ru.brivavia.users.GetMyUser
import ru.brivavia.users.SetPhotolayer
import ru.brivavia.users.UploadMyUserAvatar
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class PhotoSettingsPresenter(
    private val view: View,
    private val getMyUser: GetMyUser,
    private val makePhotoByCamera: MakePhotoByCamera,
    private val pickPhotosFromGallery: PickPhotosFromGallery,
    private val uploadMyUserAvatar: UploadMyUserAvatar,
    private val getPhotolayers: GetAvailablePhotolayers,
    private val setPhotolayer: SetPhotolayer,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    /**
     * Image URL of the layer most recently accepted by setPhotolayer; it is only read while
     * photolayerPicked is true.
     */
    var localPhotolayerUrl: String? = null

    private var photolayerPicked = false

    interface View {
        fun showLoading()
        fun showContent()
        fun showError(text: String?)
        fun onAvatarPicked(path: String?)
        fun setData(user: User)
        fun onNeverAskedAgainPermission(message: String)
        fun onDeniedPermission(message: String)
        fun displayPhotolayer(layers: List<Photolayer>)
        fun setActivePhotolayer(id: String?)
    }

    /**
     * Assigned on each successful getMe; setPhotolayers reads it, so loading photolayers before
     * any user load has succeeded throws UninitializedPropertyAccessException.
     */
    lateinit var user: User

    override fun start() {
        getMe()
    }

    fun getMe() {
        view.showLoading()
        // Only a successful user load starts the photolayer request, so the list is never rendered
        // without a user; on error the message is shown and nothing further is loaded.
        subscriptions += getMyUser.execute(null)
            .observeOn(uiScheduler)
            .subscribe({
                user = it
                view.setData(user)
                getAllPhotolayers()
            }, {
                Timber.e(it)
                view.showError(it.message)
            })
    }

    /**
     * Subscribes on the io scheduler and delivers on the Android main thread, not on uiScheduler;
     * reloadPhotolayers also calls it directly.
     */
    private fun getAllPhotolayers() = subscriptions.plusAssign(
        getPhotolayers.execute(null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                setPhotolayers(it)
            }, {
                Timber.e(it)
                view.showError(it.message)
            })
    )

    private fun setPhotolayers(photolayers: List<Photolayer>) {
        // With three layers from the server, the view receives four entries, the first being the
        // empty option.
        val listOfPhotolayers = mutableListOf<Photolayer>()
        // Empty entry first: the "no photolayer" option
        listOfPhotolayers.add(Photolayer(null, null))
        for (layer in photolayers) {
            listOfPhotolayers.add(layer)
        }
        view.displayPhotolayer(listOfPhotolayers)
        // The active layer comes from `localPhotolayerUrl` once a layer was accepted on this
        // screen, otherwise from the user loaded by `getMe`.
        view.setActivePhotolayer(if (photolayerPicked) localPhotolayerUrl else user.photolayerUrl)
        view.showContent()
    }

    fun onPhotolayerClick(layer: Photolayer) {
        // Local state changes only after the server accepts the layer, so a failed request leaves
        // the highlighted layer unchanged.
        subscriptions += setPhotolayer.execute(layer.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                localPhotolayerUrl = layer.imageUrl
                photolayerPicked = true
                view.setActivePhotolayer(localPhotolayerUrl)
                Timber.i("Photolayer set successfuly")
            }, {
                Timber.e(it)
                view.showError(it.message)
            })
    }

    fun makePhotoByCamera() {
        getPhoto(makePhotoByCamera.execute(null))
    }

    fun pickPhotoFromGallery() {
        // Only the first picked file is uploaded; an empty list makes the map throw, which reaches
        // onError and ends in showError.
        getPhoto(
            pickPhotosFromGallery.execute(null).map { files -> files[0] }
        )
    }

    private fun getPhoto(action: Single<File>) {
        // Subscription and delivery both use uiScheduler, so the camera or gallery action starts
        // and reports on that scheduler.
        subscriptions += action
            .subscribeOn(uiScheduler)
            .observeOn(uiScheduler)
            .subscribeWith(object : DisposableSingleObserver<File>() {
                override fun onSuccess(avatarFile: File) {
                    Timber.d("onAvatarPicked:: file = ${avatarFile.absolutePath}")
                    uploadMyUserAvatar(avatarFile.absolutePath)
                }

                override fun onError(error: Throwable) {
                    Timber.d(error)

                    // Permission errors go to their own view callbacks and are dropped silently
                    // when they carry no message; all other errors go to showError.
                    when (error) {
                        is NeverAskedAgainPermissionException -> {
                            error.message?.let { view.onNeverAskedAgainPermission(it) }
                        }
                        is PermissionDeniedException -> {
                            error.message?.let { view.onDeniedPermission(it) }
                        }
                        else -> view.showError(error.message)
                    }
                }
            })
    }

    fun uploadMyUserAvatar(avatarPath: String) {
        view.showLoading()
        // The upload completes first, and then the user is fetched again so the view receives the
        // avatar URL stored on the server; showContent runs before onAvatarPicked, while an error
        // calls only showError.
        subscriptions += uploadMyUserAvatar.execute(UploadMyUserAvatar.Params(avatarPath))
            .andThen(getMyUser.execute(null))
            .observeOn(uiScheduler)
            .doOnSuccess { view.showContent() }
            .subscribe(
                { user -> view.onAvatarPicked(user.avatar?.large) },
                { view.showError(it.message) }
            )
    }

    fun reload() {
        getMe()
    }

    fun reloadPhotolayers() {
        getAllPhotolayers()
    }
}
