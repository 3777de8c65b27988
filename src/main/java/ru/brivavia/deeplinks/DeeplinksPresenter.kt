/*
 * Routes an incoming link to the screen it points at. openThingByUrl first handles the log
 * shortcut. It then rejects links when no base URL is set or the link lacks the base host. Next it
 * asks the Check use cases in a fixed order and hands the link to the open method of the first one
 * that matches. Post, form, note, tag and chat links become an id or label synchronously through
 * their Get use case. User, group and file links first go through an alias lookup on the io
 * scheduler, with results delivered on the main thread. Errors, whether thrown directly or raised
 * inside those streams, send the view to the splash screen.
 */
package ru.brivavia.deeplinks

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import java.io.UnsupportedEncodingException
import java.util.Locale
import ru.brivavia.aliases.GetDudeAlias
import ru.brivavia.aliases.GetFileAlias
import ru.brivavia.aliases.GetGroupAlias
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.files.DownloadFile
import ru.brivavia.publications.Attachment
import timber.log.Timber

class DeeplinksPresenter(private val view: DeeplinksPresenter.View,
                         val settings: NetworkSettings,
                         private val dudeAlias: GetDudeAlias,
                         private val groupAlias: GetGroupAlias,
                         private val fileAlias: GetFileAlias,
                         private val downloadFile: DownloadFile,
                         private val checkPrivateMessageUseCase: CheckPrivateMessageUseCase,
                         private val checkNoteUseCase: CheckNoteUseCase,
                         private val checkDudeUseCase: CheckDudeUseCase,
                         private val checkGroupUseCase: CheckGroupUseCase,
                         private val checkFilesUseCase: CheckFilesUseCase,
                         private val checkPostUseCase: CheckPostUseCase,
                         private val checkFormUseCase: CheckFormUseCase,
                         private val getPostUseCase: GetPostUseCase,
                         private val getPrivateMessageUseCase: GetPrivateMessageUseCase,
                         private val getGroupUseCase: GetGroupUseCase,
                         private val getNoteUseCase: GetNoteUseCase,
                         private val getFormUseCase: GetFormUseCase,
                         private val getFileUseCase: GetFileUseCase,
                         private val getDudeUseCase: GetDudeUseCase,
                         private val getTagUseCase: GetTagUseCase,
                         private val checkTagUseCase: CheckTagsUseCase) : SubscriptionsPresenter() {

    // Nothing is subscribed up front; all work starts when openThingByUrl is called.
    override fun start() {
    }


    private fun clearBase() = settings.baseUrl!!.replace("https://", "").replace("http://", "")


    fun openThingByUrl(url: String) {
        try {
            // Hidden link that opens the log screen
            if (url.contains("showlogsplease")) {
                Timber.i("Going to logs")
                view.goToLogs()
                return
            }
            // This check must come before clearBase, whose !! would otherwise throw; that throw
            // would still end in the catch and the splash screen.
            if (settings.baseUrl == null) {
                Timber.i("BaseUrl is null")
                view.goToSplash()
                return
            }

            // This is a plain substring test: the stripped base may appear anywhere in the link,
            // and a link without it goes to the splash screen.
            if (!url.contains(clearBase())) {
                Timber.i("BaseUrl not in url, url: $url, baseUrl: ${settings.baseUrl}")
                view.goToSplash()
                return
            }

            when {
                // Branches are tried top to bottom and only the first matching check opens
                // anything, so a link that several checks accept goes to the earliest one. The
                // media-extension test runs only after every structured link type has been
                // rejected.
                checkPostUseCase.execute(CheckPostUseCase.Params(url)) -> openPost(url)
                checkFormUseCase.execute(CheckFormUseCase.Params(url)) -> openForm(url)
                checkFilesUseCase.execute(CheckFilesUseCase.Params(url)) -> openFile(url)
                checkNoteUseCase.execute(CheckNoteUseCase.Params(url)) -> openNote(url)
                checkDudeUseCase.execute(CheckDudeUseCase.Params(url)) -> openDude(url)
                checkGroupUseCase.execute(CheckGroupUseCase.Params(url)) -> openGroup(url)
                checkPrivateMessageUseCase.execute(CheckPrivateMessageUseCase.Params(url)) -> openChat(url)
                checkTagUseCase.execute(CheckTagsUseCase.Params(url)) -> openTag(url)
                isAppropriateMusicOrVideo(url) -> view.openMedia(url)
                else -> {
                    view.goToSplash()
                }
            }
        } catch (e: Exception) {
            // Any exception thrown synchronously by a check, a Get use case or while building a
            // stream lands here; errors inside the Rx streams are handled by their own error
            // callbacks.
            view.goToSplash()
        }
    }

    // Takes the piece after the last dot as the extension: for song.Mp3 the last piece is Mp3,
    // lowercased to mp3, and then looked up in Attachment.MUSIC and Attachment.VIDEO. Text with no
    // dot has no extension and gives false. openFile also uses this on resolved file titles, not
    // just URLs.
    private fun isAppropriateMusicOrVideo(url: String): Boolean {
        if (!url.contains(".")) return false
        Timber.i(url)
        val type = url.split(".").takeLast(1)[0]
        Timber.i("Type: $type")
        return Attachment.MUSIC.contains(type.lowercase(Locale.getDefault())) || Attachment.VIDEO.contains(type.lowercase(Locale.getDefault()))
    }


    @Throws(UnsupportedEncodingException::class)
    private fun openDude(url: String) {
        // The Get use case pulls the saved user query out of the link. The alias call then
        // resolves that query to a numeric user id off the main thread, and both outcomes are
        // handled on the main thread, where the view is touched.
        val savedQuery = getDudeUseCase.execute(GetDudeUseCase.Params(url))
        val disposable = dudeAlias.execute(GetDudeAlias.Params(savedQuery))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                   Timber.i("User id: $it")
                    view.goToUser(it)
                }, {
                    Timber.e(it)
                    view.goToSplash()
                })
        // The stream keeps running after this method returns, so its disposable is kept with the
        // presenter's other subscriptions.
        subscriptions.add(disposable)
    }

    @Throws(UnsupportedEncodingException::class)
    private fun openGroup(url: String) {
        // Same flow as openDude, except that the alias resolves a group id and success opens the
        // group screen.
        val savedQuery = getGroupUseCase.execute(GetGroupUseCase.Params(url))
        val disposable = groupAlias.execute(GetGroupAlias.Params(savedQuery))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                   Timber.i("Group id: $it")
                    view.goToGroup(it)
                }, {
                    Timber.e(it)
                    view.goToSplash()
                })
        subscriptions.add(disposable)
    }

    private fun openForm(url: String) {
        val id = getFormUseCase.execute(GetFormUseCase.Params(url))
        view.goToForm(id)
    }

    private fun openTag(url: String) {
        val tag = getTagUseCase.execute(GetTagUseCase.Params(url))
        view.goToTag(tag)
    }

    private fun openNote(url: String) {
        val id = getNoteUseCase.execute(GetNoteUseCase.Params(url))
        view.goToNote(id)
    }


    private fun openFile(url: String) {
        // The extracted link serves twice: it is the key for the alias lookup, and for media files
        // it is also the id passed to openDirectLinkFile.
        val oldLink = getFileUseCase.execute(GetFileUseCase.Params(url))
        val disposable = fileAlias.execute(GetFileAlias.Params(oldLink))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The resolved title decides the path: a music or video extension opens the
                    // resolved link with its token directly, and anything else is downloaded. The
                    // downloadFile call here resolves to the private method, not the DownloadFile
                    // field.
                    if (isAppropriateMusicOrVideo(it.title)) view.openDirectLinkFile(it.link, it.token, oldLink)
                    else downloadFile(it.link, it.title)
                }, {
                    Timber.e(it)
                    view.goToSplash()
                })
        subscriptions += disposable
    }

    private fun downloadFile(newLink: String, title: String) {
        // There is no subscribeOn here, so the thread the download runs on depends on
        // DownloadFile; only the callbacks move to the main thread. On success the view shows the
        // message first and then killMe.
        subscriptions += downloadFile.execute(DownloadFile.Params(newLink, title)).observeOn(AndroidSchedulers.mainThread()).subscribe({
            view.showDownloadingMessage()
            view.killMe()
        }, {
            Timber.e(it)
            view.goToSplash()
        })
    }


    private fun openPost(url: String) {
        val id = getPostUseCase.execute(GetPostUseCase.Params(url))
        view.goToPublication(id)
    }


    private fun openChat(url: String) {
        val id = getPrivateMessageUseCase.execute(GetPrivateMessageUseCase.Params(url))
        // -1 means no chat id could be read; in that case no view call is made at all, unlike the
        // other failures, which go to splash.
        if (id != -1L) view.goToChat(id)
    }

    // Implemented by the screen that receives the link; stream results reach it on the main
    // thread.
    interface View {
        fun goToChat(id: Long)
        fun goToTag(label: String)
        fun goToDocument(id: Long)

        fun goToForm(id: Long)
        fun goToGroup(id: Long)
        fun goToNote(id: Long)
        fun goToPublication(id: Long)
        fun goToUser(id: Long)
        fun openDirectLinkFile(url: String, token: String?, id: String)
        fun showDownloadingMessage()
        fun openMedia(url: String)
        fun goToSplash()
        fun goToLogs()
        fun killMe()
    }
}
