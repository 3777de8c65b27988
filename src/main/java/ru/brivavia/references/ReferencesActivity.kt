/*
 * Picks one of three ReferencesFragment modes from the intent extras set by the companion factory
 * methods, then shows that fragment in vgContainer under the toolbar. A form id wins over the
 * custom-pages flag, and with neither extra the general list is shown. The toolbar title depends
 * only on the custom-pages flag.
 */
package ru.brivavia.references

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.amplitude.api.Amplitude

import ru.brivavia.base.BaseActivity
import ru.kingdom.R

class ReferencesActivity : BaseActivity() {

    companion object {

        private const val EXTRA_FOR_CUSTOM_PAGES = "EXTRA_FOR_CUSTOM_PAGES"
        private const val EXTRA_FORM_ID = "EXTRA_FORM_ID"

        fun createIntent(context: Context) =
            Intent(context, ReferencesActivity::class.java)

        fun createCustomPagesIntent(context: Context) =
            Intent(context, ReferencesActivity::class.java).putExtra(EXTRA_FOR_CUSTOM_PAGES, true)

        fun createFormIntent(context: Context, formId: Long) =
            Intent(context, ReferencesActivity::class.java).putExtra(EXTRA_FORM_ID, formId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_references)

        Amplitude.getInstance().logEvent("Opened References")

        // The form id is checked first, so an intent carrying both extras opens the form. The -1
        // fallback matches the fragment's own "no form" value.
        val fragment = if (intent.hasExtra(EXTRA_FORM_ID))
            ReferencesFragment.newFormInstance(intent.getLongExtra(EXTRA_FORM_ID, -1))
        else if (intent.hasExtra(EXTRA_FOR_CUSTOM_PAGES))
            ReferencesFragment.newCustomPagesInstance()
        else
            ReferencesFragment.newInstance()

        setSupportActionBar(toolbar)
        supportActionBar?.title = "My title"
        // This resource title replaces the literal set just above. A form intent has no
        // custom-pages flag, so it gets references_title.
        val reference = if (intent.hasExtra(EXTRA_FOR_CUSTOM_PAGES)) {
            R.string.references_title_custom_pages
        } else {
            R.string.references_title
        }
        supportActionBar?.setTitle(reference)
        // This runs on every onCreate, including recreation, so a new fragment always replaces
        // whatever the container holds.
        supportFragmentManager.beginTransaction().let { ref ->
            ref.replace(R.id.vgContainer, fragment).commit()
        }
    }
}
