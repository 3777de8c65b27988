/*
 * Builds the groups screen and decides from the launch intent whether it shows the normal two-tab
 * group browser or a single fragment for a specific task. The companion factories put extras that
 * onCreate tests, and shared content from other apps (ACTION_SEND, ACTION_SEND_MULTIPLE) is routed
 * by MIME type to private handlers that read EXTRA_TEXT or EXTRA_STREAM. The chosen fragment, or
 * null, goes to GroupsPagerAdapter, and tab visibility follows that same null check. The search
 * view is looked up and returned through the provider interface.
 */
package ru.brivavia.group.list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.search.material.library.MaterialSearchView
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DrawableUtils
import ru.kingdom.R
import timber.log.Timber

class GroupsListActivity : BaseActivity(), MaterialSearchViewProviderNew {
    companion object {
        /**
         * These keys are tested with hasExtra, so only their presence selects a mode; the boolean
         * true put by the factories is not read.
         */
        private const val EXTRA_USER_ID = "EXTRA_USER_ID"
        private const val EXTRA_IS_FOR_PUBLISH_IN_GROUP = "ru.kingdom.extra.IS_FOR_PUBLISH_IN_GROUP"
        private const val EXTRA_IS_FOR_REPOST_IN_GROUP = "ru.kingdom.extra.IS_FOR_REPOST_IN_GROUP"
        private const val EXTRA_POST_ID = "ru.kingdom.extra.POST_ID"

        /**
         * TEXT_PREFIX must equal the intent type exactly, while the image and video constants
         * match any subtype by prefix, for example "image/png" or "video/mp4".
         */
        const val IMAGE_PREFIX = "image/"
        const val VIDEO_PREFIX = "video/"
        const val TEXT_PREFIX = "text/plain"

        fun forOpenGroup(context: Context) = Intent(context, GroupsListActivity::class.java)
        fun forPublishInGroup(context: Context) = Intent(context, GroupsListActivity::class.java).putExtra(EXTRA_IS_FOR_PUBLISH_IN_GROUP, true)
        fun forRepostInGroup(context: Context, postId: Long) = Intent(context, GroupsListActivity::class.java).putExtra(EXTRA_IS_FOR_REPOST_IN_GROUP, true).putExtra(EXTRA_POST_ID, postId)
        fun forViewingUserGroups(context: Context, userId: Long) = Intent(context, GroupsListActivity::class.java).putExtra(EXTRA_USER_ID, userId)
    }

    /**
     * Looked up by id on each call, so it returns null if called before setContentView.
     */
    override fun getMaterialSearchView() = findViewById<MaterialSearchView>(ru.brivavia.app.R.id.searchView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_list_new)

        findViewById<MaterialSearchView>(ru.brivavia.app.R.id.searchView).apply {
            setBackIcon(DrawableUtils.loadVector(R.drawable.ic_menu_arr_back, this@GroupsListActivity))
            setCloseIcon(DrawableUtils.loadVector(R.drawable.ic_menu_search_close, this@GroupsListActivity))
            setVoiceIcon(DrawableUtils.loadVector(R.drawable.ic_menu_mic, this@GroupsListActivity))
        }

        // Branch order sets priority: an intent carrying both the publish extra and a user id
        // opens the publish fragment, and share actions are checked only when none of the three
        // extras is present.
        val isForSomethingFragment = when {
            intent.hasExtra(EXTRA_IS_FOR_PUBLISH_IN_GROUP) ->  // Для публикации в группе
                GroupListFragmentNew.forPublishInGroup()
            intent.hasExtra(EXTRA_IS_FOR_REPOST_IN_GROUP) -> {  // Для репоста в группе
                // A repost intent without a post id passes -1 on.
                val postId = intent.getLongExtra(EXTRA_POST_ID, -1)
                GroupListFragmentNew.forRepostInGroup(postId)
            }
            intent.hasExtra(EXTRA_USER_ID) ->  // Для открытия групп пользователя
                GroupListFragmentNew.forOpenGroupOfUser(intent.getLongExtra(EXTRA_USER_ID, 0))
            intent?.action == Intent.ACTION_SEND -> {  // Для отправки контента
                when {
                    TEXT_PREFIX == intent.type -> handleSendText(intent)  // Для отправки текста
                    intent.type?.startsWith(IMAGE_PREFIX) == true -> handleSendImage(intent)  // Для отправки картинок
                    // Any other or missing type, for example "application/pdf" or "text/html", is
                    // sent as a document.
                    intent.type?.startsWith(VIDEO_PREFIX) == true -> handleSendVideo(intent)  // Для отправки видео
                    else -> handleSendFile(intent)  // Для отправки файлов
                }
            }
            intent?.action == Intent.ACTION_SEND_MULTIPLE -> {
                when {
                    intent.type?.startsWith(IMAGE_PREFIX) == true -> handleSendMultipleImages(intent)  // Для отправки нескольких картинок
                    // Multiple text shares have no branch of their own and fall through to the
                    // documents handler.
                    intent?.action == Intent.ACTION_SEND_MULTIPLE && intent.type?.startsWith(VIDEO_PREFIX) == true -> handleSendMultipleVideos(intent)  // Для отправки нескольких видео
                    else -> handleSendMultipleFiles(intent)  // Для отправки нескольких файлов
                }
            }
            else -> null
        }

        // Passing null here makes the adapter build the two standard pages; a non-null fragment
        // becomes its only page.
        val adapter = GroupsPagerAdapter(this, supportFragmentManager, isForSomethingFragment)

        findViewById<ViewPager>(ru.brivavia.app.R.id.viewPager).adapter = adapter
        findViewById<TabLayout>(ru.brivavia.app.R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(ru.brivavia.app.R.id.viewPager))
        findViewById<ViewPager>(ru.brivavia.app.R.id.viewPager).adapter?.notifyDataSetChanged()

        // Tabs are shown only in the two-page mode; with one task fragment the tab strip is
        // hidden.
        if (isForSomethingFragment == null)
            findViewById<TabLayout>(ru.brivavia.app.R.id.tabLayout).visibility = View.VISIBLE
        else
            findViewById<TabLayout>(ru.brivavia.app.R.id.tabLayout).visibility = View.GONE
    }

    private fun handleSendText(intent: Intent): GroupListFragmentNew {
        // A share that carries no EXTRA_TEXT is handled as a file share.
        val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return handleSendFile(intent)
        return GroupListFragmentNew.forPublishInGroupText(sharedText)
    }

    private fun handleSendImage(intent: Intent): GroupListFragmentNew {
        // EXTRA_STREAM is required; a missing stream makes the !! throw during onCreate.
        val imageUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)!!
        return GroupListFragmentNew.forPublishInGroupImage(imageUri)
    }

    private fun handleSendVideo(intent: Intent): GroupListFragmentNew {
        Timber.i("Handling video")
        val videoUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)!!
        return GroupListFragmentNew.forPublishInGroupVideo(videoUri)
    }

    private fun handleSendFile(intent: Intent): GroupListFragmentNew {
        // Also reached from handleSendText when EXTRA_TEXT is absent, so such a text share needs
        // EXTRA_STREAM instead.
        val fileUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)!!
        return GroupListFragmentNew.forPublishInGroupDocument(fileUri)
    }

    private fun handleSendMultipleImages(intent: Intent): GroupListFragmentNew {
        // The whole list is handed on as given, with no filtering of its items.
        val imageUris = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)!!
        return GroupListFragmentNew.forPublishInGroupImages(imageUris)
    }

    private fun handleSendMultipleVideos(intent: Intent): GroupListFragmentNew {
        val videoUris = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)!!
        return GroupListFragmentNew.forPublishInGroupVideos(videoUris)
    }

    private fun handleSendMultipleFiles(intent: Intent): GroupListFragmentNew {
        val fileUris = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)!!
        return GroupListFragmentNew.forPublishInGroupDocuments(fileUris)
    }
}
