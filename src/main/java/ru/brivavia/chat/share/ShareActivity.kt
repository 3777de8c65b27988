/*
 * Receives content shared into the app, stores it on a SharePresenter, lets the user pick chats,
 * then hands the content and the picked chats to SingleChatActivity. onCreate sorts the incoming
 * intent by action and MIME type into one of the presenter's content fields. Only then does it
 * call presenter.start(), which calls back openSelection to launch ChatSelectionActivity. When
 * that returns RESULT_OK with both selections, openChatForSending copies every presenter field
 * into extras and this activity finishes.
 */
package ru.brivavia.chat.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import com.amplitude.api.Amplitude
import ru.brivavia.base.BaseActivity
import ru.brivavia.chat.chats.SingleChatActivity
import ru.brivavia.chat.chats.single.selection.ChatSelectionActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.messenger.ChatModel
import ru.kingdom.R
import timber.log.Timber

/**
 * Activity for content sharing
 */
class ShareActivity : BaseActivity(), SharePresenter.View {
    private lateinit var presenter: SharePresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        Amplitude.getInstance().logEvent("Opened ShareActivity")
        presenter = SharePresenter(this, Injection.uiScheduler)

        intent?.let {
            val action = intent.action
            val type = intent.type

            // For a single item, text needs the exact type text/plain, while images and videos
            // match any subtype by prefix; any other type stores nothing.
            if (Intent.ACTION_SEND == action) {

                if (TEXT_PREFIX == intent.type) {
                    handleSendText(intent) // Handle text being sent

                } else if (type != null && type.startsWith(IMAGE_PREFIX)) {
                    handleSendImage(intent) // Handle single image being sent

                } else if (type != null && type.startsWith(VIDEO_PREFIX)) {
                    handleSendVideo(intent) // Handle single video being sent
                }
            }

            else if (Intent.ACTION_SEND_MULTIPLE == intent?.action && type != null && type.startsWith(IMAGE_PREFIX)) {
                handleSendMultipleImages(intent) // Handle multiple images being sent

            }
            else if (Intent.ACTION_SEND_MULTIPLE == intent?.action && type != null && type.startsWith(VIDEO_PREFIX)) {
                handleSendMultipleVideos(intent) // Handle multiple videos being sent
            }
        }

        // Runs after the content fields are filled, because start() leads straight to the chat
        // picker and the stored values are read when it returns.
        presenter.start()
    }

    private fun handleSendText(intent: Intent) {
        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            presenter.textPlainContent = intent.getStringExtra(Intent.EXTRA_TEXT)
        }
    }

    private fun handleSendImage(intent: Intent) {
        // EXTRA_STREAM is read as a generic Parcelable, and a missing extra leaves imageContent
        // untouched.
        val imageUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
        if (imageUri != null) {
            presenter.imageContent = imageUri
        }
    }

    private fun handleSendVideo(intent: Intent) {
        val videoUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
        if (videoUri != null) {
            presenter.videoContent = videoUri
        }
    }

    private fun handleSendMultipleImages(intent: Intent) {
        val imageUris = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
        if (imageUris != null) {
            presenter.multipleImageContent = imageUris
        }
    }

    private fun handleSendMultipleVideos(intent: Intent) {
        val videoUris = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
        if (videoUris != null) {
            Timber.i("Got content: $videoUris")
            presenter.multipleVideoContent = videoUris
        }
    }

    override fun openSelection() {
        // onActivityResult does not check the request code, so any result returning here is
        // handled the same way.
        startActivityForResult(ChatSelectionActivity.getIntent(this, true), 333)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result codes other than OK and CANCELED are ignored.
        when (resultCode) {
            Activity.RESULT_OK -> {

                val selectedChats = ChatSelectionActivity.unpackSelectedChats(data!!)
                val chatForOpen = ChatSelectionActivity.unpackChatForOpen(data)
                // If either selection is missing, the activity stays open and nothing is launched.
                if (selectedChats != null && chatForOpen != null) {
                    val intent = openChatForSending(this, selectedChats, chatForOpen)
                    startActivity(intent)
                    finish()
                }
            }
            // A cancelled selection leaves nothing to share.
            Activity.RESULT_CANCELED -> finish()
        }
    }

    /**
     * Chats are passed as their toString() text rather than as parcelables. IS_FORWARDING_MESSAGE
     * is true only when no content field was filled, for example when the activity was opened
     * through createIntent with no send action.
     */
    private fun openChatForSending(context: Context, selectedChats: java.util.ArrayList<ChatModel>, chatForOpen: ChatModel): Intent {
        return Intent(context, SingleChatActivity::class.java).putExtra("extra.SHARING_STRING", presenter.textPlainContent)
                .putExtra("extra.SHARING_VIDEO", presenter.videoContent)
                .putExtra("extra.SHARING_IMAGE", presenter.imageContent)
                .putExtra("extra.SHARING_MULTIPLE_IMAGES", presenter.multipleImageContent)
                .putExtra("extra.SHARING_MULTIPLE_VIDEOS", presenter.multipleVideoContent)
                .putExtra("extra.FORWARD_CHAT_FOR_OPEN", chatForOpen.toString())
                .putExtra("extra.FORWARD_CHATS", selectedChats.toString())
                .putExtra("extra.IS_FORWARDING_MESSAGE", presenter.imageContent == null && presenter.multipleImageContent == null
                        && presenter.textPlainContent == null && presenter.videoContent == null
                        && presenter.multipleVideoContent == null)
    }

    companion object {
        const val TEXT_PREFIX = "text/plain"
        const val IMAGE_PREFIX = "image/"
        const val VIDEO_PREFIX = "video/"

        /**
         * Carries no action, so onCreate stores no content and the share goes out as a forward.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, ShareActivity::class.java)
        }

        /**
         * Sets the exact type and action that the text branch of onCreate expects.
         */
        fun createTextIntent(context: Context, text: String): Intent {
            val intent = Intent(context, ShareActivity::class.java)
                    .setType(TEXT_PREFIX)
                    .putExtra(Intent.EXTRA_TEXT, text)
                    .setAction(Intent.ACTION_SEND)

            return intent
        }
    }
}
