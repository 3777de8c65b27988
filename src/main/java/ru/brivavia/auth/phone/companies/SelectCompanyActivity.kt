/*
 * Screen that lists the companies available for a phone number and starts SMS login for the one
 * the user taps. onCreate wires the list, the load and error views and the presenter, then asks
 * for companies. The presenter calls back through the View methods to switch between loading,
 * content and error, or to open code confirmation, registration, policy acceptance, captcha or a
 * browser. When the captcha screen returns, onActivityResult brings the content back into view.
 */
package ru.brivavia.auth.phone.companies

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_select_address.*

import ru.brivavia.agreement.AgreementActivity
import ru.brivavia.auth.CompanyNetwork
import ru.brivavia.auth.captcha.CaptchaActivity
import ru.brivavia.auth.phone.code.AuthCodeActivity
import ru.brivavia.auth.signup.RegisterUserActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.decorator.LineDividerDecorator
import ru.brivavia.base.extensions.getDp
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.kingdom.R

class SelectCompanyActivity : BaseActivity(), LoadState, SelectCompanyPresenter.View {

    /**
     * The container that is cross-faded against the loading and error views.
     */
    override val mainView: View
        get() = vgContainer

    /**
     * Both lateinit fields must be set during onCreate before any show* call, since reading them
     * earlier throws.
     */
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    /**
     * Reads the extra only on first use, and the !! throws if the activity was started without it,
     * so build intents through createIntent.
     */
    private val phoneNumber: String by lazy { intent.getStringExtra(EXTRA_PHONE_NUMBER)!! }
    private lateinit var presenter: SelectCompanyPresenter
    private val adapter = DelegationAdapter()

    companion object {
        private const val EXTRA_PHONE_NUMBER = "ru.kingdom.extra.PHONE_NUMBER"
        // Matched in onActivityResult to recognise the return from the captcha screen.
        private const val REQUEST_CAPTCHA = 0

        fun createIntent(context: Context, phoneNumber: String) =
                Intent(context, SelectCompanyActivity::class.java).apply {
                    putExtra(EXTRA_PHONE_NUMBER, phoneNumber)
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_address)

        // The views must be ready before the presenter is built, because getCompanies calls
        // showLoading straight away.
        initRecyclerView()
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        Amplitude.getInstance().logEvent("Opened SelectCompany")

        presenter = SelectCompanyPresenter(
                this,
                Injection.provideGetAvailableCompanies(this),
                Injection.providePhoneLoginInteractor(this),
                Injection.uiScheduler)
        presenter.start()
        presenter.getCompanies(phoneNumber)
    }

    private fun initRecyclerView() {
        adapter.delegatesManager.addDelegate(CompanyDelegate(this, {
            // getOrNull returns null for any index outside the list, for example -1 when the row
            // is no longer bound, so such taps are ignored.
            val network = adapter.items.getOrNull(it) as? CompanyNetwork
            if (network != null) presenter.startLoginBySMS(intent.getStringExtra(EXTRA_PHONE_NUMBER)!!, network)
        }))
        rvAddresses.addItemDecoration(createItemDivider())
        rvAddresses.layoutManager = LinearLayoutManager(this)
        rvAddresses.adapter = adapter
    }

    private fun createItemDivider(): LineDividerDecorator {
        // The divider is inset 72 dp from both the left and the right edge.
        val dp = getDp(72f)
        return LineDividerDecorator(
                ContextCompat.getColor(this, R.color.dark_divider),
                1f,
                Rect(dp, 0, dp, 0))
    }

    override fun showCompanies(companies: List<CompanyNetwork>) {
        // Replaces the whole list, so a reload never duplicates rows.
        adapter.replaceAll(companies)
    }

    override fun reloadAction() {
        // Called from the error view's retry, it repeats the same request for the same number.
        presenter.getCompanies(phoneNumber)
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun showContent() {
        switchToMain(true)
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun goToCaptcha(url: String) {
        startActivityForResult(CaptchaActivity.createIntent(this, url), REQUEST_CAPTCHA)
    }

    /**
     * startLoginBySMS left the loading view up, and a captcha error does not clear it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CAPTCHA -> {
                // Content is shown for any result code, including cancel, and the login request is
                // not sent again.
                switchToMain(true)
            }
        }
    }

    override fun goToCodeConfirmation(url: String, confirmId: String) {
        startActivity(AuthCodeActivity.createIntent(this, url, confirmId))
    }

    override fun goToRegister(phoneNumber: String, url: String) {
        startActivity(RegisterUserActivity.createIntent(this, url, phoneNumber))
    }

    override fun goToAcceptPolicy(phoneNumber: String, url: String) {
        startActivity(AgreementActivity.createIntent(this, true, phoneNumber, url))
    }

    /**
     * With no app able to handle ACTION_VIEW, startActivity throws, and a dialog says no browser
     * exists.
     */
    override fun showBrowserLink() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://helpdesk.example")
        try {
            startActivity(intent)
        } catch (e: Exception) {
            AlertDialog.Builder(this).setMessage(R.string.select_address_browser_not_exist)
                    .setPositiveButton(android.R.string.ok, null).create().show()
        }
    }
}
