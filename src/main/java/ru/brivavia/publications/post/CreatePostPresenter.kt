/*
 * Drives a composer screen that creates one of several publication kinds: plain post,
 * announcement, award badge, event, idea or poll. Date and time pickers edit two Calendar fields
 * in place, and createEvent later reads them as a formatted start and a duration in minutes.
 * start() loads the offline user state to decide whether the announcement tab and the group
 * selection are shown, then setupScreen switches the view to currentScreenType. Post and
 * announcement actions run one Rx chain: resolve file paths from URIs (compressing videos),
 * convert them to message files, upload them, then create the publication from the returned ids.
 * Each subscription is added to subscriptions, and shared state such as groupId, isVideoChosen,
 * awardingUser and announcementImage must already be set when an action runs.
 */
package ru.brivavia.publications.post

import android.net.Uri

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.net.URISyntaxException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date

import ru.brivavia.auth.AuthDataSource
import ru.brivavia.chat.chats.single.future.toMessageFiles
import ru.brivavia.device.CompressVideosFromSharing
import ru.brivavia.device.HandleFileFromSharing
import ru.brivavia.device.HandlePhotosFromSharing
import ru.brivavia.device.MakePhotoByCamera
import ru.brivavia.device.MakeVideoByCamera
import ru.brivavia.device.PickFileFromGallery
import ru.brivavia.device.PickPhotosFromGallery
import ru.brivavia.device.PickVideosFromGallery
import ru.brivavia.files.UploadFiles
import ru.brivavia.publications.AttachmentRouter
import ru.brivavia.publications.CreateAnnouncementUseCase
import ru.brivavia.publications.CreateBadgePublicationUseCase
import ru.brivavia.publications.CreateEventUseCase
import ru.brivavia.publications.CreateIdeaUseCase
import ru.brivavia.publications.CreatePollUseCase
import ru.brivavia.publications.CreatePublicationUseCase
import ru.brivavia.publications.post.delegates.TopMenuEnum
import ru.brivavia.users.GetOfflineState

import timber.log.Timber

class CreatePostPresenter(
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
    private val getState: GetOfflineState,
    private val createAnnouncementUseCase: CreateAnnouncementUseCase,
    private val createBadgePublicationUseCase: CreateBadgePublicationUseCase,
    private val createPublicationUseCase: CreatePublicationUseCase,
    private val createIdeaUseCase: CreateIdeaUseCase,
    private val createEventUseCase: CreateEventUseCase,
    private val createPollUseCase: CreatePollUseCase,
    private val uploadFilesUseCase: UploadFiles,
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
    /**
     * Both calendars are created at the same instant. setDate and setTime mutate them in place,
     * and createEvent reads them.
     */
    var calendarStart: Calendar = Calendar.getInstance()
    var calendarFinish: Calendar = Calendar.getInstance()
    var activeBadgeId: Long = -1

    /**
     * Calendar.set(year, month, day) keeps the stored hour and minute and takes a zero-based
     * month, so month 2 is shown as "03" in the dd.MM.yyyy text.
     */
    fun setDate(year: Int, month: Int, day: Int, isStart: Boolean) {
        val sdf = SimpleDateFormat("dd.MM.yyyy")
        // apply changes the stored field itself and returns it, so the later formatting reads the
        // updated calendar.
        val calendar = when (isStart) {
            true -> calendarStart.apply { set(year, month, day) }
            false -> calendarFinish.apply { set(year, month, day) }
        }
        view.onDatePicked(sdf.format(Date(calendar.timeInMillis)), isStart)
    }

    /**
     * Only hour and minute change, while seconds and milliseconds keep their creation-time values;
     * hour 14, minute 5 is reported as "14:05".
     */
    fun setTime(hour: Int, minute: Int, isStart: Boolean) {
        val sdf = SimpleDateFormat("HH:mm")
        val calendar = when (isStart) {
            true -> calendarStart.apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
            }
            false -> calendarFinish.apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
            }
        }
        view.onTimePicked(sdf.format(Date(calendar.timeInMillis)), isStart)
    }

    /**
     * Both calendars start at the same instant, so this stays false until at least one of them is
     * changed, and finish must come after start.
     */
    fun isDateTimeOkay(): Boolean =
        calendarFinish.timeInMillis > calendarStart.timeInMillis &&
                calendarFinish.timeInMillis > 0 &&
                calendarStart.timeInMillis > 0

    override fun start() {
        subscriptions += getState
            .execute(null)
            .subscribe({
                // A missing state or user defaults this flag to true, while the network flag below
                // defaults to false.
                canPublishAnnouncementsToLeastOneGroup = it?.user?.canPublishAnnouncementsToLeastOneGroup ?: true
                // Announcements are allowed if the user may create them at all or may publish them
                // to at least one group.
                isAnnouncementCreatingAllowed = (it?.user?.createAnnouncementsAllowed == true)
                        || (it?.user?.canPublishAnnouncementsToLeastOneGroup == true)
                canPublishToNetwork = it?.user?.createAnnouncementsAllowed ?: false
                // A non-null group-level value overrides both user flags.
                if (isAnnouncementCreatingAllowedInGroup != null)
                    isAnnouncementCreatingAllowed = isAnnouncementCreatingAllowedInGroup!!

                // Falls back to the post tab so the screen does not open on a tab that is about to
                // be hidden.
                if(!isAnnouncementCreatingAllowed)
                    if(currentScreenType == TopMenuEnum.ANNOUNCEMENT)
                        currentScreenType = TopMenuEnum.POST


                isAnnouncementHidden = !(isAnnouncementCreatingAllowed)

                Timber.i("createAnnouncementsAllowed: ${it?.user?.createAnnouncementsAllowed}")
                Timber.i("canPublishAnnouncementsToLeastOneGroup: ${it?.user?.canPublishAnnouncementsToLeastOneGroup}")
                Timber.i("isAnnouncementCreatingAllowedInGroup: $isAnnouncementCreatingAllowedInGroup")

                // Groups are hidden only when the state explicitly says the user can publish to no
                // group; a missing value keeps them visible.
                areGroupsHidden = it?.user?.canPublishToLeastOneGroup?.not() ?: false
                setupScreen()
            }, {
                // On failure the screen is still set up, using whatever flag values were already
                // held.
                Timber.e(it)
                setupScreen()
            })
    }

    /**
     * Values outside the listed cases leave the current screen unchanged, but the top menu and
     * group selection are always refreshed from the flags.
     */
    fun setupScreen() {
        when(currentScreenType){
            TopMenuEnum.AWARD -> view.changeScreenToAward()
            TopMenuEnum.ANNOUNCEMENT -> view.changeScreenToAnnouncement()
            TopMenuEnum.POST -> view.changeScreenToPost()
            TopMenuEnum.EVENT -> view.changeScreenToEvent()
            TopMenuEnum.IDEA -> view.changeScreenToIdea()
            TopMenuEnum.SURVEY -> view.changeScreenToSurvey()
            else -> {}
        }
        view.setupTopMenu(isAnnouncementHidden)
        view.displayGroupsSelection(areGroupsHidden, canPublishToNetwork)
    }

    /**
     * awardingUser!! is evaluated while the params are built, outside the subscription, so a null
     * user throws to the caller after the loading state is already shown.
     */
    fun createBadge(text: String, selectedBadgeId: Long) {
        view.showLoading()
        subscriptions += createBadgePublicationUseCase
            .execute(
                CreateBadgePublicationUseCase.Params(
                    selectedBadgeId,
                    text,
                    Collections.singletonList(awardingUser!!.id.toString())
                )
            )
            .observeOn(uiScheduler)
            .subscribe({
                // isVideoChosen is set by an earlier getFiles call, so a video picked before
                // switching to the award screen still leads to the video dialog.
                when (isVideoChosen) {
                    true -> view.showVideoAlertDialog(null)
                    false -> view.showAwardAlertDialog()
                }
            }, {
                Timber.e(it)
                view.showError(it.message)
            })
    }

    fun createEvent(title: String, text: String, place: String) {
        view.showLoading()
        // The start is sent as "yyyy-MM-dd HH:mm" text, not as a timestamp.
        val currentCalendar =
            SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(calendarStart.timeInMillis))
        // Duration in minutes
        val duration = (calendarFinish.timeInMillis - calendarStart.timeInMillis) / 1000 / 60


        // Duration uses integer division, so seconds are truncated: start 10:00 and finish 11:30
        // differ by 5,400,000 ms, giving 90. A finish before the start gives a negative value, a
        // case isDateTimeOkay reports as false.
        subscriptions += createEventUseCase
            .execute(
                CreateEventUseCase.Params(
                    title,
                    text,
                    place,
                    currentCalendar,
                    duration,
                    groupId,
                    null
                )
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.onPosted()
            }, {
                Timber.e(it)
                view.showError(it.message)
            })
    }

    /**
     * Sends the four text sections with the current groupId; on success the view only gets
     * onPosted() with no result.
     */
    fun createIdea(title: String, problem: String, solution: String, results: String) {
        view.showLoading()
        subscriptions += createIdeaUseCase
            .execute(
                CreateIdeaUseCase.Params(
                    title,
                    problem,
                    solution,
                    results,
                    groupId,
                    null
                )
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.onPosted()
            }, {
                Timber.e(it)
                view.showError(it.message)
            })
    }

    /**
     * allowUserAddOption is passed through unchanged, including null.
     */
    fun createPoll(
        text: String,
        questionOptions: List<String>,
        allowUserAddOption: Boolean?,
        isAnon: Boolean,
        isMultipleChoice: Boolean
    ) {
        view.showLoading()
        subscriptions += createPollUseCase
            .execute(
                CreatePollUseCase.Params(
                    text,
                    questionOptions,
                    groupId,
                    allowUserAddOption,
                    null,
                    isAnon,
                    isMultipleChoice
                )
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.onPosted()
            }, {
                Timber.e(it)
                view.showError(it.message)
            })
    }

    /**
     * processAnnouncementAction reads this URI with !!, so it has to be set before that action
     * runs.
     */
    fun resetAnnouncementImage(uri: Uri) {
        announcementImage = uri
    }

    /**
     * Runs synchronously and can block while compressing, so it is called inside fromCallable. A
     * null list gives an empty result, and URIs with no path are dropped.
     */
    @Throws(IOException::class, URISyntaxException::class)
    fun getFiles(imageUris: List<Uri>?): List<String> {
        val uriFiles = imageUris?.map { it.path } ?: listOf()
        return uriFiles.filterNotNull().map {
            var finalFile = it
            // The extension is the text after the last dot, or empty when there is none;
            // "/a/clip.mp4" checks "mp4". Each video is compressed alone and the first returned
            // file replaces its path.
            if (AttachmentRouter.isVideoType(finalFile.substringAfterLast(".", ""))) {
                Timber.i("Found video, executing compression")
                // The flag is only ever set to true here, so one video marks every later result in
                // this presenter as a video.
                isVideoChosen = true
                finalFile =
                    compressVideosFromSharing.execute(CompressVideosFromSharing.Params(listOf(finalFile)))[0].absolutePath
            }
            finalFile
        }
    }

    /**
     * subscribeOn(computation) moves the file resolution and compression off the UI thread, and
     * results come back on uiScheduler.
     */
    override fun processPostAction(text: String, title: String, imageUris: List<Uri>?) {
        view.showLoading()
        subscriptions += Single
            .fromCallable {
                getFiles(imageUris)
            }
            .map { files ->
                files.toMessageFiles()
            }
            .flatMap { list ->
                uploadFilesUseCase.execute(UploadFiles.Params(list))
            }
            .flatMap {
                // Each upload result is destructured to its first component, its id, in upload
                // order.
                createPublicationUseCase.execute(
                    CreatePublicationUseCase.Params(
                        groupId,
                        text,
                        it.map { (id) -> id })
                )
            }
            .observeOn(uiScheduler)
            .subscribeOn(Schedulers.computation())
            .subscribe({
                // The created publication goes to the video dialog when a video was compressed;
                // otherwise it goes straight to onPosted.
                when (isVideoChosen) {
                    true -> view.showVideoAlertDialog(it)
                    false -> view.onPosted(it)
                }
            }, {
                Timber.e(it)
                view.showError(it.message)
            })
    }

    /**
     * The announcement image path is put first so that its uploaded id lands at index 0, ahead of
     * the attachments from getFiles.
     */
    fun processAnnouncementAction(text: String, title: String, imageUris: List<Uri>?) {
        view.showLoading()
        Timber.i("ImageUris: $imageUris")
        subscriptions += Single
            .fromCallable {
                // A null announcementImage throws inside fromCallable, so it reaches the error
                // handler and showError instead of crashing the caller.
                arrayListOf(announcementImage!!).map { uri: Uri -> uri.path }.filterNotNull() + getFiles(imageUris)
            }
            .map { files ->
                files.toMessageFiles()
            }
            .flatMap { list ->
                uploadFilesUseCase.execute(UploadFiles.Params(list))
            }
            .flatMap {
                // For one image plus two attachments the ids [a, b, c] become image a and
                // attachments [b, c].
                val fileIds = it.map { (id) -> id }
                // The first uploaded file is the announcement image, the rest are attachments
                createAnnouncementUseCase.execute(
                    CreateAnnouncementUseCase.Params(
                        groupId,
                        title,
                        text,
                        fileIds.subList(1, fileIds.size),
                        fileIds[0]
                    )
                )
            }
            .observeOn(uiScheduler)
            .subscribeOn(Schedulers.io())
            .subscribe({
                view.onPosted(it)
            }, {
                Timber.e(it)
                view.showError(it.message)
            })
    }

    /**
     * Retrying only brings the content back into view; it does not repeat the last action.
     */
    override fun reloadAction() {
        view.showContent()
    }
}
