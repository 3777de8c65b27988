/*
 * Screen that shows one group folder. createIntent packs the folder id and title into extras, and
 * onCreate reads them back to place a GroupDocsFragment for that folder and set the action-bar
 * title. onCreate also logs an Amplitude event each time it runs, including on recreation.
 */
package ru.brivavia.group.docs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.amplitude.api.Amplitude
import ru.brivavia.base.BaseActivity
import ru.kingdom.R

class GroupFolderActivity : BaseActivity() {

    companion object {

        private const val EXTRA_FOLDER_ID = "ru.kingdom.extra.EXTRA_FOLDER_ID"
        private const val EXTRA_FOLDER_TITLE = "ru.kingdom.extra.EXTRA_FOLDER_TITLE"

        fun createIntent(context: Context, folderId: Long, title: String): Intent {
            val intent = Intent(context, GroupFolderActivity::class.java)
            intent.putExtra(EXTRA_FOLDER_ID, folderId)
            intent.putExtra(EXTRA_FOLDER_TITLE, title)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_folder)
        Amplitude.getInstance().logEvent("Opened GroupFolder")

        // Replace keeps a single fragment in the container; when the activity is recreated
        // the old fragment restored by the fragment manager is kept.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.vgContainer,
                    GroupDocsFragment.ofFolder(intent.getLongExtra(EXTRA_FOLDER_ID, 0))
                )
                .commit()
        }

        // This runs outside the savedInstanceState check, so the title is set again after
        // recreation.
        supportActionBar?.title = intent.getStringExtra(EXTRA_FOLDER_TITLE)
    }

}
