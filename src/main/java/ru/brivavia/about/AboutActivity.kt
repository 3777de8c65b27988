/*
 * Shows the about screen. On create it inflates the layout, logs an analytics event, builds and
 * starts an AboutPresenter, then wires the terms, licenses and logo clicks. The presenter calls
 * back into the activity through onBuildInfoFetched to fill the build text, and through openDebug
 * after repeated logo taps. onDestroy stops the presenter before the activity is torn down.
 */
package ru.brivavia.about

import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_about.*

import org.jetbrains.anko.browse

import ru.brivavia.MainApp
import ru.brivavia.about.licenses.LicensesActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.onClick
import ru.brivavia.debug.DebugActivity
import ru.brivavia.internal.di.Injection
import ru.kingdom.R

class AboutActivity : BaseActivity(), AboutPresenter.View {

    /**
     * Both URLs are read from the application resources once, when the companion is first used, so
     * MainApp.instance must already be set by then.
     */
    companion object {
        val REPORT_URL = MainApp.instance.getString(R.string.report_url)
        val TERMS_OF_USE = MainApp.instance.getString(R.string.terms_of_use_url)
    }

    lateinit var presenter: AboutPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        Amplitude.getInstance().logEvent("Opened About")

        // The presenter keeps this activity as its view, which is why onDestroy stops it.
        presenter = AboutPresenter(this, Injection.provideGetBuildInfo(), Injection.uiScheduler)
        presenter.start()

        btnTermsOfUse.onClick {
            openTermsOfUse()
        }

        btnLicenses.onClick {
            openLicenses()
        }

        imageView2.onClick {
            presenter.clickedOnLogo()
        }
    }

    override fun openDebug() {
        Amplitude.getInstance().logEvent("AboutActivity: clicked on debug")
        startActivity(DebugActivity.createIntent(this))
    }

    internal fun openLicenses() {
        Amplitude.getInstance().logEvent("AboutActivity: clicked on licenses")
        startActivity(LicensesActivity.createIntent(this))
    }

    internal fun openTermsOfUse() {
        Amplitude.getInstance().logEvent("AboutActivity: clicked on terms of use")
        // Anko's browse returns false when no activity can open the link, and a dialog then tells
        // the user that no browser exists.
        if (!browse(TERMS_OF_USE)) {
            showBrowserNotExistsAlert()
        }
    }

    private fun showBrowserNotExistsAlert() {
        AlertDialog.Builder(this)
                .setMessage(R.string.browser_not_exist)
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    override fun onBuildInfoFetched(buildVersion: String, buildDate: String) {
        tvBuildInfo.text = getString(R.string.about_build_info, buildVersion, buildDate)
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

}
