/*
 * Sets up process-wide services when the process starts: local storage, analytics, the HTTP client
 * with its interceptors, image loaders that share that client, and file logging. The same object
 * is registered as its own activity lifecycle listener. This lets an interceptor's "policy not
 * accepted" callback either open the agreement screen at once or defer it until the next resume.
 * That hand-off uses isActivityResumed and needShowAgreement under the monitor of this object. A
 * separate atomic flag keeps a second agreement screen from opening while one is up.
 */
package ru.brivavia

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.multidex.MultiDex

import com.amplitude.api.Amplitude
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.DefaultFlattener
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.backup.NeverBackupStrategy
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.loader.glide.GlideImageLoader
import com.jakewharton.threetenabp.AndroidThreeTen
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes

import io.paperdb.Paper
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.logging.HttpLoggingInterceptor

import ru.brivavia.agreement.AgreementActivity
import ru.brivavia.app.BuildConfig
import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.clearer.DataClearActivity
import ru.brivavia.data.network.BigImageViewGlideLoader
import ru.brivavia.data.network.ChangeableBaseUrlInterceptor
import ru.brivavia.data.network.ForceCacheInterceptor
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.data.network.ObsoleteTokenInterceptor
import ru.brivavia.data.network.OkHttpClientProvider
import ru.brivavia.data.network.PolicyAcceptedInterceptor
import ru.brivavia.data.network.RequestTokenInterceptor
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.SslCertificateInterceptor
import ru.brivavia.internal.di.Injection
import ru.brivavia.utils.CustomExceptionHandler
import ru.brivavia.utils.DeviceLogsManager
import ru.brivavia.utils.HttpLogger
import ru.brivavia.utils.Prefs
import ru.brivavia.utils.ThemeManager
import ru.brivavia.utils.XLoggingTree

import timber.log.Timber

class MainApp : Application(), Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    companion object {
        private const val AMPLITUDE_KEY = "YOUR_AMPLITUDE_API_KEY"

        /**
         * Read by the no-connection toast callback; this class only ever sets it to true, on the
         * first resumed activity.
         */
        var appInForeground = false

        lateinit var deviceLogsManager: DeviceLogsManager
        /**
         * Renaming the JVM getter to instanceOf frees the name getInstance for the explicit
         * function below, which would otherwise clash with the generated getter.
         */
        @get:JvmName("instanceOf")
        lateinit var instance: MainApp
            private set

        /**
         * The same object as instance, for callers that fetch it through a call.
         */
        fun getInstance(): MainApp = instance
        lateinit var themeManager: ThemeManager

        /**
         * Each check compares the build's application id to a fixed string, so a given build
         * matches at most one of these.
         */
        fun isMarka() = BuildConfig.APPLICATION_ID == "ru.marka"
        fun isKingdom() = BuildConfig.APPLICATION_ID == "ru.kingdom"
        fun isUley() = BuildConfig.APPLICATION_ID == "ru.uley"
        fun isBrivavia() = BuildConfig.APPLICATION_ID == "ru.brivavia"
        fun isCherkisovo() = BuildConfig.APPLICATION_ID == "ru.cherkizovo"
        fun isAton() = BuildConfig.APPLICATION_ID == "ru.aton"

        /**
         * Reads through instance, so this and getVersionCode need onCreate to have run first.
         */
        fun getVersion(): String {
            val pInfo = instance.packageManager.getPackageInfo(instance.packageName, 0)
            return pInfo.versionName
        }

        fun getVersionCode(): Int {
            val pInfo = instance.packageManager.getPackageInfo(instance.packageName, 0)
            return pInfo.versionCode
        }

        /**
         * Only the builds matched by isUley or isAton get the email login.
         */
        fun shouldOpenEmailLogin() = (isUley() || isAton())

        /**
         * The folder under cacheDir is created on the first read that finds it missing; later
         * reads reuse it.
         */
        val logsDir: File
            get() = File(instance.cacheDir, "Logs").also { if (!it.exists()) it.mkdir() }
    }

    override fun onCreate() {
        super.onCreate()

        // Assigned before anything else so companion helpers such as getVersionCode, used at the
        // end of onCreate, can reach this object.
        instance = this

        Paper.init(this)

        AppCenter.start(this, "YOUR_APPCENTER_APP_SECRET", Analytics::class.java, Crashes::class.java)

        BigImageViewer.initialize(GlideImageLoader.with(this))

        AndroidThreeTen.init(this)

        // One settings object is shared by the token interceptor, the base URL interceptor and
        // RestApi.
        val networkSettings = Injection.provideNetworkSettings(this)

        val requestTokenInterceptor = RequestTokenInterceptor(networkSettings)

        // Opens the data clearing screen on every call; FLAG_ACTIVITY_NEW_TASK lets it start from
        // the application context.
        val obsoleteTokenInterceptor = ObsoleteTokenInterceptor {
            startPopupActivity()
        }

        // Takes the same monitor as the lifecycle callbacks, so a pause cannot slip between
        // reading isActivityResumed and setting needShowAgreement; a deferred request is then
        // picked up by the next onActivityResumed.
        val policyAcceptedInterceptor = PolicyAcceptedInterceptor {
            synchronized(this@MainApp) {
                if (isActivityResumed) {
                    startAgreementActivity()
                } else {
                    needShowAgreement = true
                }
            }
        }

        val sslCertificateInterceptor = SslCertificateInterceptor()

        // BODY level hands headers and full request and response bodies to HttpLogger.
        val loggingInterceptor = HttpLoggingInterceptor(HttpLogger()).also {
            it.level = HttpLoggingInterceptor.Level.BODY
        }

        val changeableBaseUrlInterceptor = ChangeableBaseUrlInterceptor(networkSettings)

        // The toast is built inside a Completable subscribed on the main thread, because Toast
        // must be shown from a looper thread and this callback is not tied to one.
        val forceCacheInterceptor = ForceCacheInterceptor(this) {
            if (appInForeground) {
                Completable.fromCallable {
                    Toast.makeText(this, getString(R.string.cache_interceptor_no_connection), Toast.LENGTH_LONG).show()
                }.subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe()
            }
        }

        // Must run before Fresco, Glide and BigImageViewer below, since each of them takes
        // RestApi.returnCurrentClient().
        RestApi.init(
                this,
                networkSettings,
                requestTokenInterceptor,
                obsoleteTokenInterceptor,
                changeableBaseUrlInterceptor,
                policyAcceptedInterceptor,
                OkHttpClientProvider(),
                loggingInterceptor,
                forceCacheInterceptor,
                sslCertificateInterceptor
        )

        Amplitude.getInstance().apply {
            initialize(this@MainApp, AMPLITUDE_KEY).run {
                enableForegroundTracking(this@MainApp)
                trackSessionEvents(true)
            }
        }

        // Fresco fetches through the same OkHttp client, with downsampling of decoded images
        // enabled.
        Fresco.initialize(this, OkHttpImagePipelineConfigFactory
                .newBuilder(this, RestApi.returnCurrentClient())
                .setDownsampleEnabled(true)
                .build())

        // Replaces Glide's default GlideUrl loader so image requests go through the RestApi
        // client.
        Glide.get(this).registry.replace(GlideUrl::class.java,
                InputStream::class.java, OkHttpUrlLoader.Factory(RestApi.returnCurrentClient()))

        BigImageViewer.initialize(BigImageViewGlideLoader.with(this, RestApi.returnCurrentClient()))

        // Resume and pause events reach this object only after this call, so the agreement
        // hand-off works from here on.
        registerActivityLifecycleCallbacks(this)

        Prefs.init(this)

        // Timber has no tree from this class until this point, so earlier logging in onCreate is
        // not written to the log files.
        plantTimberTree()

        Timber.i("Hi there, version_number is ${getVersionCode()}, version_name is ${getVersion()}")
    }

    /**
     * MultiDex is installed here, before onCreate, so classes in secondary dex files can be loaded
     * by the rest of startup.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    /**
     * Both flags are read and written only inside synchronized blocks on this object.
     */
    private var isActivityResumed = false
    private var needShowAgreement = false

    private fun plantTimberTree() {
        // A maximum age of Long.MAX_VALUE means no log file ever gets old enough to be cleaned,
        // and no backups are rotated, so files only accumulate per date.
        val printer = FilePrinter                            // Printer that print the log to the file.
                .Builder(logsDir.absolutePath)       // Specify the path to save log file.
                .fileNameGenerator(DateFileNameGenerator())        // Default: ChangelessFileNameGenerator("log")
                .backupStrategy(NeverBackupStrategy())             // Default: FileSizeBackupStrategy(1024 * 1024)
                .cleanStrategy(FileLastModifiedCleanStrategy(Long.MAX_VALUE))         // Default: NeverCleanStrategy()
                .flattener(DefaultFlattener())          // Default: DefaultFlattener
                .build()
        // Int.MIN_VALUE as the level lets every log level through to the file printer.
        XLog.init(Int.MIN_VALUE, printer)

        Timber.plant(XLoggingTree())
        setUncaught()
    }

    private fun setUncaught() {
        // Installs the handler only when the current default isn't already a
        // CustomExceptionHandler, so a repeated call does not replace it.
        if (Thread.getDefaultUncaughtExceptionHandler() !is CustomExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(CustomExceptionHandler())
        }
    }

    /** Set while the agreement screen this opens is there, so that more "not accepted" answers don't stack others over it. */
    private val agreementOpen = AtomicBoolean(false)

    private fun startAgreementActivity() {
        // Only the first caller flips the flag and starts the screen; later calls return until an
        // AgreementActivity is destroyed. A deferred request consumed in onActivityResumed is
        // dropped too if the flag is still set.
        if (!agreementOpen.compareAndSet(false, true)) return
        startActivity(AgreementActivity.createIntent(this, false).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        })
    }

    private fun startPopupActivity() {
        startActivity(DataClearActivity.createIntent(this).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        })
    }

    private fun startLoginActivity() {
        startActivity(PhoneLoginActivity.createIntent(this).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        })
    }

    /**
     * Clearing this makes a policy callback arriving while no activity is resumed defer the
     * agreement screen instead of starting it.
     */
    override fun onActivityPaused(activity: Activity) {
        synchronized(this) {
            isActivityResumed = false
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (!appInForeground) {
            appInForeground = true
        }
        // A deferred agreement request is consumed once: the flag is cleared before the screen is
        // started.
        synchronized(this) {
            isActivityResumed = true
            if (needShowAgreement) {
                needShowAgreement = false
                startAgreementActivity()
            }
        }
    }

    override fun onActivityPreResumed(activity: Activity) {
        super.onActivityPreResumed(activity)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Any AgreementActivity being destroyed clears the guard, including one recreated on a
        // configuration change or started elsewhere.
        if (activity is AgreementActivity) agreementOpen.set(false)
    }

    override fun onActivitySaveInstanceState(p0: Activity, p1: Bundle) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }
}
