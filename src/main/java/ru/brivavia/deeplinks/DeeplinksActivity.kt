/*
 * Entry point for incoming deep links. onCreate builds a DeeplinksPresenter from use cases
 * supplied by Injection, then hands it the intent's URI as a string, or goes to splash when there
 * is no URI. The presenter answers through the View overrides, most of which start a target screen
 * for a result under its own request code. onActivityResult then uses that code and the launching
 * intent's extras to choose between finishing and routing to splash, so this activity stays
 * underneath until the child screen returns.
 */
package ru.brivavia.deeplinks

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import com.amplitude.api.Amplitude

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.chat.chats.SingleChatActivity
import ru.brivavia.debug.DebugActivity
import ru.brivavia.group.GroupActivity
import ru.brivavia.group.docs.wiki.WikiActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.publications.media.MediaPlayerActivity
import ru.brivavia.publications.publication.PublicationActivity
import ru.brivavia.references.ReferencesActivity
import ru.brivavia.splash.SplashActivity
import ru.brivavia.user.profile.UserProfileActivity
import ru.kingdom.R

import timber.log.Timber

class DeeplinksActivity : BaseActivity(), DeeplinksPresenter.View {
    /**
     * Assigned in onCreate before start() or any URL reaches it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var presenter: DeeplinksPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.i("Opened DeeplinksActivity")

        // The activity itself is passed as the View, so every navigation the presenter decides on
        // comes back into the overrides below.
        presenter = DeeplinksPresenter(
                this,
                Injection.provideNetworkSettings(this),
                Injection.provideGetDudeAlias(),
                Injection.provideGetGroupAlias(),
                Injection.provideGetFileAlias(),
                Injection.provideDownloadFile(this),
                Injection.provideCheckPrivateMessageUseCase(),
                Injection.provideCheckNoteUseCase(),
                Injection.provideCheckDudeUseCase(),
                Injection.provideCheckGroupUseCase(),
                Injection.provideCheckFilesUseCase(),
                Injection.provideCheckPostUseCase(),
                Injection.provideCheckFormUseCase(),
                Injection.provideGetPostUseCase(),
                Injection.provideGetPrivateMessageUseCase(),
                Injection.provideGetGroupUseCase(),
                Injection.provideGetNoteUseCase(),
                Injection.provideGetFormUseCase(),
                Injection.provideGetFileUseCase(),
                Injection.provideGetDudeUseCase(),
                Injection.provideGetTagUseCase(),
                Injection.provideCheckTagUseCase()
        )
        presenter.start()

        // With no data URI there is nothing to resolve, so the user is sent to the splash screen
        // instead.
        val uri = intent.data
        Timber.i("Uri: $uri")
        if (uri == null) goToSplash()
        else uri.toString().let { presenter.openThingByUrl(it) }
    }

    /**
     * Example: a link opened without the kill extra shows a publication (code 1); its return calls
     * goToSplash, and when splash returns with code 0 the activity finishes. resultCode is not
     * consulted.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.i("I am inside DeeplinksActivity: $requestCode")

        // Returning from the media player ends this activity regardless of the launching extras.
        if (requestCode == MEDIA_INTENT) {
            killMe()
            return
        }

        // hasExtra tests only presence, so an intent built by createIntent, which stores false,
        // still takes the finish branch.
        when (intent.hasExtra(EXTRA_IS_KILLING) || requestCode == SPLASH_INTENT) {
            true   ->  finish()
            else   ->  goToSplash()
        }
    }

    /**
     * Plain media links are opened with a null token, unlike openDirectLinkFile.
     */
    override fun openMedia(url: String) {
        val uri: Uri = Uri.parse(url)
        startActivityForResult(MediaPlayerActivity.showExternalButByUrl(this, uri, null), MEDIA_INTENT)
    }

    override fun goToPublication(id: Long) {
        Amplitude.getInstance().logEvent("Deeplinks: opened publication")
        startActivityForResult(PublicationActivity.createIntent(this, id), PUBLICATION_INTENT)
    }

    override fun goToDocument(id: Long) {
    }

    /**
     * Same player launch as openMedia, but the token from the presenter is passed through.
     */
    override fun openDirectLinkFile(url: String, token: String?, id: String) {
        val uri: Uri = Uri.parse(url)
        startActivityForResult(MediaPlayerActivity.showExternalButByUrl(this, uri, token), MEDIA_INTENT)
    }

    override fun goToTag(label: String) {
        val deeplinkUrl = "brivavia://tags/$label"
        ContextUtils.showBrowserLink(this, deeplinkUrl)
    }

    override fun goToLogs() {
        Amplitude.getInstance().logEvent("Deeplinks: opened debug")
        startActivityForResult(DebugActivity.createIntent(this), LOGS_INTENT)
    }

    override fun goToForm(id: Long) {
        Amplitude.getInstance().logEvent("Deeplinks: opened form")
        startActivityForResult(ReferencesActivity.createFormIntent(this, id), FORM_INTENT)
    }

    override fun goToNote(id: Long) {
        Amplitude.getInstance().logEvent("Deeplinks: opened note")
        // The note screen gets a fixed title string rather than one taken from the note.
        startActivityForResult(WikiActivity.createIntent(
                this,
                id,
                "Страница"
        ), WIKI_INTENT)
    }

    /**
     * Group and user screens open without an Amplitude event, unlike publication, form, note and
     * debug.
     */
    override fun goToGroup(id: Long) {
        startActivityForResult(GroupActivity.createIntent(this, id), GROUP_INTENT)
    }
    override fun goToUser(id: Long) {
        startActivityForResult(UserProfileActivity.createIntent(this, id), USER_INTENT)
    }
    /**
     * The chat id travels under the literal key extra.CHAT_ID, not through a factory method like
     * the other targets.
     */
    override fun goToChat(id: Long) {
        val intent = Intent(this, SingleChatActivity::class.java)
        intent.putExtra("extra.CHAT_ID", id)
        startActivityForResult(intent, CHAT_INTENT)
    }

    /**
     * Uses SPLASH_INTENT, so when splash returns onActivityResult finishes instead of opening
     * splash again.
     */
    override fun goToSplash() {
        startActivityForResult(SplashActivity.createIntent(this), SPLASH_INTENT)
    }

    override fun showDownloadingMessage() {
        Toast.makeText(
                this,
                R.string.deeplinks_file_downloading,
                Toast.LENGTH_LONG
        ).show()
    }

    override fun killMe() {
        finish()
    }

    companion object {
        /**
         * onActivityResult tests only whether this key is present, never its boolean value.
         */
        private const val EXTRA_IS_KILLING = "EXTRA_IS_KILLING"

        /**
         * The link goes into the intent's data, which onCreate reads back; adding the kill key
         * means any later result ends in finish rather than splash.
         */
        fun createIntent(context: Context, uri: Uri): Intent {
            val i = Intent(context, DeeplinksActivity::class.java)
            i.data = uri
            i.putExtra(EXTRA_IS_KILLING, false)
            return i
        }

        /**
         * Request codes must stay distinct. MEDIA_INTENT and SPLASH_INTENT are the only ones
         * onActivityResult handles separately.
         */
        const val SPLASH_INTENT = 0
        const val PUBLICATION_INTENT = 1
        const val WIKI_INTENT = 2
        const val FORM_INTENT = 3
        const val LOGS_INTENT = 4
        const val GROUP_INTENT = 5
        const val USER_INTENT = 6
        const val CHAT_INTENT = 7
        const val MEDIA_INTENT = 9
    }
}
