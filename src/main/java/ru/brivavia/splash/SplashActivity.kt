/*
 * Startup screen that builds a SplashPresenter from injected dependencies and any notification
 * payload on the launch intent, then starts it. The presenter decides where to go and calls back
 * through the View methods, which open the chosen screen and finish the splash. Companion login
 * opens an activity in the messenger package for result. Its result, or a failed launch, goes back
 * to the presenter. The presenter must be built in onCreate before onActivityResult or onDestroy
 * touch it.
 */
package ru.brivavia.splash

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.amplitude.api.Amplitude
import ru.brivavia.MainApp
import ru.brivavia.auth.companion.CompanionAuthActivity
import ru.brivavia.auth.email.EmailLoginActivity
import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.auth.snils.login.SnilsLoginActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.data.messenger.MessengerRepository
import ru.brivavia.firebase.helper.AbstractPushNavigator
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.brivavia.onboarding.OnboardingActivity
import ru.kingdom.R
import timber.log.Timber

class SplashActivity : BaseActivity(), SplashPresenter.View {

    private lateinit var presenter: SplashPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        // Read back as a HashMap because createNotificationIntent stores a HashMap copy; a missing
        // or different extra gives null, which is passed to the presenter as is.
        val notificationData = intent?.getSerializableExtra(EXTRA_NOTIFICATION_DATA) as? HashMap<String, String>
        // Exceptions from analytics logging are swallowed so the splash flow continues.
        try {
            if (notificationData?.isNotEmpty() == true) {
                Amplitude.getInstance().logEvent("Splash: clicked on notification (from statusbar)")
            }
        } catch (e: Exception) {
        }
        presenter = SplashPresenter(
            this,
            Injection.provideUsersDataSource(),
            Injection.provideAuthDataSource(this),
            notificationData,
            Injection.provideReadNotification(this),
            Injection.provideCheckUserLoggedIn(this),
            Injection.provideDownloadState(this),
            Injection.provideIsMessengerInstalledCheck(this),
            Injection.provideLoginByCompanion(this),
            Injection.provideRenewToken(this),
            Injection.uiScheduler
        )
        // Started only after construction; the lateinit presenter is then ready for
        // onActivityResult and onDestroy.
        presenter.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == COMPANION_AUTH_INTENT) {
            // Credentials come back with RESULT_CANCELED plus a data intent; any other result, or
            // no data, takes the no-data path.
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                // User, token and base URL must be present, as !! throws otherwise; the API URL
                // may be null.
                val user = data.getStringExtra(CompanionAuthActivity.EXTRA_USER)!!
                val token = data.getStringExtra(CompanionAuthActivity.EXTRA_TOKEN)!!
                val baseUrlMessengerFb = data.getStringExtra(CompanionAuthActivity.EXTRA_BASE_URL)!!
                val apiUrlMessengerFb = data.getStringExtra(CompanionAuthActivity.EXTRA_API_URL)
                Timber.i("BaseUlr: $baseUrlMessengerFb")
                presenter.handleIntentWithData(user, token, baseUrlMessengerFb, apiUrlMessengerFb)
            } else {
                presenter.handleIntentWithoutData()
            }
        }
    }

    override fun onDestroy() {
        // The presenter is stopped before the activity's own teardown runs.
        presenter.stop()
        super.onDestroy()
    }

    override fun goToCompanionLogin() {
        val intent = Intent()
        val companionPackageName = getMessengerPackage(this)
        // The target is companyActivityPath inside the messenger package resolved from the network
        // settings.
        intent.component = ComponentName(companionPackageName, companyActivityPath)
        try {
            // If the activity cannot be started, the presenter goes on as if the companion
            // returned no data.
            startActivityForResult(intent, COMPANION_AUTH_INTENT)
        } catch (e: Exception) {
            presenter.handleIntentWithoutData()
        }
    }

    override fun goToSnilsLogin() {
        navigateTo(SnilsLoginActivity.createIntent(this))
    }

    override fun goToLogin() {
        navigateTo(PhoneLoginActivity.createIntent(this))
    }

    override fun goToEmailLogin() {
        // When MainApp.isCherkisovo() is true, SNILS login replaces email login.
        val loginIntent = if (MainApp.isCherkisovo()) {
            SnilsLoginActivity.createIntent(this)
        } else {
            EmailLoginActivity.createIntent(this)
        }
        navigateTo(loginIntent)
    }

    override fun goToMain() {
        navigateTo(MainActivity.createIntent(this))
    }

    override fun goToOnboarding() {
        navigateTo(OnboardingActivity.createIntent(this))
    }

    fun navigateTo(intent: Intent) {
        startActivity(intent)
        // Each navigation finishes the splash so it does not stay on the back stack.
        finish()
    }

    override fun goToProcessNotification(
        navigator: AbstractPushNavigator,
        notificationData: Map<String, String>
    ) {
        // The navigator gets a mutable copy of the map, then the splash finishes.
        navigator.processNotification(this, notificationData.toMutableMap())
        finish()
    }

    companion object {
        /**
         * notificationData must be non-null; it is copied into a HashMap so it can be stored as a
         * Serializable extra.
         */
        fun createNotificationIntent(context: Context, notificationData: Map<String, String>?): Intent {
            return Intent(
                context,
                SplashActivity::class.java
            ).apply { putExtra(EXTRA_NOTIFICATION_DATA, HashMap(notificationData!!)) }
        }

        fun createIntent(context: Context): Intent {
            return Intent(
                context,
                SplashActivity::class.java
            )
        }

        fun getMessengerPackage(context: Context) =  MessengerRepository.getMessengerPackage(
            MainApp.instance,
            Injection.provideNetworkSettings(context)
        )

        val companyActivityPath get() = "ru.brivavia.auth.companion.CompanionAuthActivity"

        private const val EXTRA_NOTIFICATION_DATA = "ru.kingdom.EXTRA_NOTIFICATION_DATA"
        /**
         * Request code that onActivityResult checks to recognise the companion login result.
         */
        const val COMPANION_AUTH_INTENT = 0
    }

}
