package ru.brivavia.publications.by_label

import android.content.Intent
import android.os.Bundle

import com.amplitude.api.Amplitude

import ru.brivavia.base.BaseActivity
import ru.brivavia.publications.group_and_user.PublicationsListFragment
import ru.kingdom.R

import timber.log.Timber

class PublicationsListByLabelActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_list)
        Amplitude.getInstance().logEvent("Opened PublicationListByLabel")

        val label = getLabelFromActionViewIntent()
        // Any intent other than ACTION_VIEW closes the activity without showing a list.
        if (label == null) {
            Timber.d("Not ACTION_VIEW. Something went very wrong.")
            finish()
            return
        }

        supportActionBar?.title = "#$label"
        supportFragmentManager.beginTransaction().replace(R.id.vgContainer,
                PublicationsListFragment.ofLabel(label)).commit()
    }

    private fun getLabelFromActionViewIntent(): String? {
        if (Intent.ACTION_VIEW != intent.action) {
            return null
        }
        // The label is the decoded URI path without its leading slash, so "/news" gives "news"
        // (Retrofit encodes it again). A missing data URI or path throws.
        return intent.data!!.path!!.substring(1)
    }
}
