/*
 * Shows a web page in an embedded WebView, loaded with an OAuth header and with query parameters
 * built from the launching intent's extras. Each link tap is routed by shouldOverrideUrlLoading:
 * links containing the configured base URL open DeeplinksActivity, links on the page's own host
 * reload with the auth header, and the rest load plainly. Downloads of data: URLs are decoded into
 * cache files and announced by a notification; other downloads go to an ACTION_VIEW intent, and a
 * receiver registered between onStart and onStop opens finished DownloadManager downloads. File
 * inputs open a chooser of content picking plus camera and video capture, and the WebView callback
 * waits in filePath or fileData until onActivityResult answers and clears it.
 */
package ru.brivavia.references

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ClipData
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_web_view.*

import org.jetbrains.anko.notificationManager

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.RuntimePermissions

import ru.brivavia.MainApp
import ru.brivavia.base.BaseActivity
import ru.brivavia.deeplinks.DeeplinksActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.utils.FileHandlingUtils
import ru.kingdom.R

import timber.log.Timber

@RuntimePermissions
class WebViewActivity : BaseActivity() {

    /**
     * Read once, on first access; the !! throws if the intent has no url extra, so the activity
     * must be started with createIntent and a non-null url.
     */
    private val url: String by lazy { intent.getStringExtra(EXTRA_URL)!! }
    /**
     * Read with !! on first access in onCreate, so the launching intent must carry a title extra.
     */
    private val pageTitle: String by lazy { intent.getStringExtra(EXTRA_TITLE)!! }
    private val grantType: String? by lazy { intent.getStringExtra(EXTRA_GRANT_TYPE) }
    private val clientSecret: String? by lazy { intent.getStringExtra(EXTRA_CLIENT_SECRET) }
    private val code: String? by lazy { intent.getStringExtra(EXTRA_CODE) }
    /**
     * Defaults to 0 when the extra is absent; getFullUrl puts it in the query string.
     */
    private val currentUserId: Long by lazy { intent.getLongExtra(EXTRA_CURRENT_USER_ID, 0) }
    /**
     * Shared by startActivityForResult in onShowFileChooser and the request-code check in
     * onActivityResult.
     */
    private val file_req_code = 1

    /**
     * A "file:" URI of the capture file prepared for the last chooser. onActivityResult falls back
     * to it when the result intent has neither clip data nor a data string, which is how a camera
     * capture comes back.
     */
    private var camFileData: String? = null
    private val fileType: String = "*/*"
    /**
     * Single-Uri callback, consulted only on the pre-Lollipop branch of onActivityResult.
     */
    private var fileData: ValueCallback<Uri>? = null
    /**
     * Pending multi-Uri callback from onShowFileChooser; onActivityResult answers it once, with
     * Uris or null, and then sets it to null.
     */
    private var filePath: ValueCallback<Array<Uri>>? = null
    private val multipleFiles = true

    /**
     * Debounce state for links that contain the base URL, read and written only in
     * shouldOverrideUrlLoading.
     */
    internal var lastClickedTimestamp = 0L
    internal var lastClickedUrl = ""

    /**
     * Gets DownloadManager completion broadcasts while registered; a missing download id becomes 0
     * before it is passed to FileHandlingUtils.
     */
    private val downloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val referenceId = intent!!.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
            FileHandlingUtils.openDownloadedAttachment(context!!, referenceId)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        title = pageTitle

        // The client assigned further down replaces this one.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        // No cache is used, so each load is fetched from the network.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.settings.textZoom = 100
        webView.settings.domStorageEnabled = true

        val currentSettings = Injection.provideNetworkSettings(this)
        // The full auth token is preferred; the limited token is used only when the full one is
        // null.
        val authToken = currentSettings.authToken ?: currentSettings.limitedToken

        // getFullUrl adds the grant and user parameters; the log line below records only the bare
        // url.
        val urlForPage = getFullUrl()
        Timber.i("Url for current WebPage: $url")

        // The header goes only with this request; later navigations get it again only through the
        // host check in shouldOverrideUrlLoading.
        webView.loadUrl(urlForPage, mapOf("Authorization" to "OAuth $authToken"))

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Timber.i("Clicked url: $url")
                val baseUrl = currentSettings.baseUrl
                // contains, not a prefix check: a URL holding the base URL text anywhere is
                // treated as a deeplink.
                if (baseUrl != null && url.contains(baseUrl)) {
                    // Repeated taps on the same link within 500 ms are ignored
                    val canWork = System.currentTimeMillis() - lastClickedTimestamp > 500L
                    // Example: the same link tapped at t=1000 and t=1300 ms gives 300 > 500 false,
                    // so the second tap is swallowed. A different URL always passes, and the
                    // timestamp updates only when an activity is started.
                    if (url == lastClickedUrl && !canWork) return true
                    startActivity(DeeplinksActivity.createIntent(this@WebViewActivity, Uri.parse(url)))
                    lastClickedTimestamp = System.currentTimeMillis()
                    lastClickedUrl = url
                } else if (isPageHost(url)) {
                    webView.loadUrl(url, mapOf("Authorization" to "OAuth $authToken"))
                } else {
                    webView.loadUrl(url)
                }
                // Returning true in every branch keeps the WebView from navigating on its own;
                // each branch above does its own loading or hands off.
                return true
            }
        }

        // Only the URL is used; the user agent, content disposition, mime type and length are
        // ignored.
        webView.setDownloadListener { url: String, _: String, _: String, _: String, _: Long ->
            Timber.i("Url: $url")
            // Inline data: payloads are decoded and saved locally rather than handed to another
            // app.
            if (url.startsWith("data:")) {
                createAndSaveFileFromBase64Url(url)
            } else {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
            }

        }

        setWebChromeClient()

        // PermissionsDispatcher's check helper for requestPermission, which asks for
        // WRITE_EXTERNAL_STORAGE if it is not yet granted.
        requestPermissionWithPermissionCheck()
    }

    override fun onStart() {
        // Registration here is paired with unregistration in onStop; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so the two must stay
        // balanced.
        setBroadcastReceiver()
        super.onStart()
    }

    override fun onStop() {
        unregisterReceiver(downloadCompleteReceiver)
        super.onStop()
    }

    private fun setBroadcastReceiver() {
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        registerReceiver(downloadCompleteReceiver, filter)
    }

    private fun createAndSaveFileFromBase64Url(url: String) {
        // Example: "data:application/pdf;base64,..." takes the text from the first '/' to the
        // first ';', giving "pdf", and a name like "1700000000000.pdf". The URL must have a ';'
        // after the '/', or substring throws.
        val filetype = url.substring(url.indexOf("/") + 1, url.indexOf(";"))
        val filename = "${System.currentTimeMillis()}.$filetype"
        val file = File(MainApp.getInstance().cacheDir, filename)
        // The payload is everything after the first comma; flag 0 is Base64.DEFAULT.
        val data = url.substring(url.indexOf(",") + 1)
        val pdfAsBytes = Base64.decode(data, 0)
        try {
            FileOutputStream(file).use { it.write(pdfAsBytes) }
        } catch (e: IOException) {
            Timber.e(e, "File saving failed")
            // On a write failure nothing is shown and no notification is posted.
            return
        }

        val extension = url.substring(startIndex = url.indexOf(":") + 1, endIndex = url.indexOf("/"))

        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        // The authority is the package name plus ".provider"; FileProvider throws
        // IllegalArgumentException if no provider with that authority covers the cache directory.
        val uri = FileProvider.getUriForFile(
            this@WebViewActivity,
            "${applicationContext.packageName}.provider",
            file
        )
        intent.setDataAndType(uri, "$extension/*")
        // Lets the viewer app read the content URI without storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        createChannel()

        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
        // Channel-aware builder on API 26+, where a notification needs a channel.
        val notification = (
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                else NotificationCompat.Builder(this)
                )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentText("Загрузка файла")
            .setContentTitle(filename)
            .setContentIntent(pendingIntent)
            .build()

        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id is milliseconds mod 10000, so 0..9999; e.g. 1700000012345 gives 2345. Two saves
        // whose times differ by a multiple of 10 s get the same id, and the newer notification
        // replaces the older.
        notificationManager.notify((System.currentTimeMillis() % 10000).toInt(), notification)
    }

    /**
     * Called before each notification; creating a channel with an existing id does not add a
     * second channel.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel(NOTIFICATION_CHANNEL, NOTIFICATION_CHANNEL, NotificationManager.IMPORTANCE_HIGH)
            channel.description = "Files downloading"
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Ignores results for other request codes, and results that arrive when no chooser
            // callback is pending.
            if (requestCode != file_req_code || filePath == null) return
            if (resultCode == Activity.RESULT_CANCELED) {
                // Delivering null ends the pending file request, so the page's file input can be
                // opened again.
                filePath!!.onReceiveValue(null)
                filePath = null
                return
            }
            val results =
                if (resultCode == Activity.RESULT_OK) {
                    if (filePath == null) return

                    var clipData: ClipData? = null
                    var stringData: String? = null
                    // A null intent makes the !! throw, which is caught, leaving both values null.
                    try {
                        clipData = intent!!.clipData
                        stringData = intent.dataString
                    } catch (ignored: Exception) {
                    }

                    when  {
                        // A camera capture writes to EXTRA_OUTPUT and returns no data, so the file
                        // path prepared in onShowFileChooser is used.
                        clipData == null && stringData == null && camFileData != null -> {
                            arrayOf(Uri.parse(camFileData))
                        }
                        // Multiple selection, enabled by EXTRA_ALLOW_MULTIPLE, arrives as
                        // ClipData; each item's Uri is taken.
                        clipData != null -> {
                            val clipDataCount = clipData.itemCount
                            Array(clipDataCount) { i: Int -> clipData.getItemAt(i).uri }
                        }
                        else -> {
                            // Tries the thumbnail Bitmap in the "data" extra and inserts it into
                            // MediaStore. When there are no extras, the !! throws and stringData
                            // keeps the intent's data string, which is how a single picked file is
                            // returned.
                            try {
                                val bitmap = intent!!.extras!!["data"] as Bitmap?
                                val bytes = ByteArrayOutputStream()
                                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                                stringData =
                                    MediaStore.Images.Media.insertImage(contentResolver, bitmap, null, null)
                            } catch (e: Exception) {
                                Timber.e(e)
                            }
                            // insertImage returns a content URI string or null; null here yields
                            // an empty array.
                            stringData?.let { arrayOf(Uri.parse(it)) } ?: emptyArray<Uri>()
                        }
                    }
                } else {
                    null
                }
            // filterNotNull drops clip items without a Uri; result codes other than OK or CANCELED
            // pass null.
            filePath!!.onReceiveValue(results?.filterNotNull()?.toTypedArray())
            filePath = null
        } else {
            if (requestCode != file_req_code || fileData == null) return
            // Pre-Lollipop: one Uri, or null on a failed or empty result.
            val result = if (intent == null || resultCode != Activity.RESULT_OK) null else intent.data
            fileData?.onReceiveValue(result)
            fileData = null
        }
    }

    /**
     * The body is empty; the annotation only marks the permission that
     * requestPermissionWithPermissionCheck asks for.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun requestPermission() {

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards to PermissionsDispatcher's result handler so the annotated method runs once the
        // permission is granted.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    fun setWebChromeClient() {
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Without permissions, filePermissions starts a request and returns false;
                // returning false tells the WebView no chooser is shown, and filePathCallback is
                // not kept.
                return if (filePermissions() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    filePath = filePathCallback
                    var takePictureIntent: Intent? = null
                    var takeVideoIntent: Intent? = null

                    var includeImage = false
                    var includeVideo = false

                    outer@ for (acceptTypes in fileChooserParams.acceptTypes) {
                        val splitTypes = acceptTypes.split(Regex(",\\s*")).toTypedArray()
                        for (acceptType in splitTypes) {
                            when (acceptType) {
                                "*/*" -> {
                                    includeImage = true
                                    includeVideo = true
                                    break@outer
                                }
                                "image/*" -> includeImage = true
                                "video/*" -> includeVideo = true
                            }
                        }
                    }

                    // With no accept types, both capture options are offered.
                    if (fileChooserParams.acceptTypes.isEmpty()) {
                        includeImage = true
                        includeVideo = true
                    }

                    if (includeImage) {
                        takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        try {
                            var photoFile: File? = null
                            try {
                                photoFile = createImage()
                                takePictureIntent.putExtra("PhotoPath", camFileData)
                            } catch (ex: IOException) {
                                Timber.e(ex, "Image file creation failed")
                            }
                            if (photoFile != null) {
                                // onActivityResult returns this path when the result intent
                                // carries no data.
                                camFileData = "file:" + photoFile.getAbsolutePath()
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
                            } else {
                                camFileData = null
                                takePictureIntent = null
                            }
                        } catch (e: Exception) {
                            Timber.e(e)
                        }
                    }

                    if (includeVideo) {
                        takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                        try {
                            var videoFile: File? = null
                            try {
                                videoFile = createVideo()
                            } catch (ex: IOException) {
                                Timber.e(ex, "Video file creation failed")
                            }

                            if (videoFile != null) {
                                // The image path takes priority in camFileData; the video path is
                                // stored only when no picture intent exists.
                                if (takePictureIntent == null) camFileData = "file:" + videoFile.getAbsolutePath()
                                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile))
                            } else {
                                if (takePictureIntent == null) camFileData = null
                                takeVideoIntent = null
                            }
                        } catch (e: Exception) {
                            Timber.e(e)
                        }
                    }
                    // The chooser's main target; the capture intents become extra initial entries.
                    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    contentSelectionIntent.type = fileType
                    if (multipleFiles) {
                        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }

                    // Capture intents set to null after a file-creation failure are left out.
                    val intentArray = listOfNotNull(takePictureIntent, takeVideoIntent).toTypedArray()
                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "File chooser")
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                    startActivityForResult(chooserIntent, file_req_code)
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * Returns true below API 23 or when both storage and camera are granted. Otherwise it starts a
     * request with code 1 and returns false, so the user must open the file input again after
     * granting.
     */
    fun filePermissions(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED)
        ) return true
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            ), 1
        )
        return false
    }

    @Throws(IOException::class)
    private fun createImage(): File? {
        // createTempFile adds random digits between prefix and ".jpg", so names stay unique within
        // the same second; a null storage directory makes it use the default temp directory.
        @SuppressLint("SimpleDateFormat") val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "img_" + timeStamp + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    @Throws(IOException::class)
    private fun createVideo(): File {
        @SuppressLint("SimpleDateFormat") val timeStamp = SimpleDateFormat("yyyy_mm_ss").format(Date())
        val imageFileName = "file_" + timeStamp + "_"
        // Video files go to the same app-specific Pictures directory as images, with a ".3gp"
        // suffix.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".3gp", storageDir)
    }


    /**
     * Shows a short toast for a failed load through the four-argument onReceivedError; it uses the
     * application context rather than an activity.
     */
    class Callback : WebViewClient() {
        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            Toast.makeText(
                MainApp.getInstance().applicationContext,
                "Failed loading app!",
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back steps through WebView history and finishes the activity on the first page; true
        // consumes the key.
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            val canGoBack = webView.canGoBack()
            if (canGoBack) webView.goBack()
            else if (!canGoBack) finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun isPageHost(target: String): Boolean {
        // False when the page's own url has no host; a target without a host never matches, since
        // equals(null) is false.
        val pageHost = Uri.parse(url).host ?: return false
        return pageHost.equals(Uri.parse(target).host, ignoreCase = true)
    }

    /**
     * Example: "page?x=1" becomes "page?x=1&grant_type=..." and "page" becomes
     * "page?grant_type=...". Values are not URL-encoded, and null extras appear as the text
     * "null".
     */
    private fun getFullUrl(): String = if (url.contains("?")) {
        "$url&grant_type=$grantType&client_secret=$clientSecret&code=$code&current_user_id=$currentUserId"
    } else {
        "$url?grant_type=$grantType&client_secret=$clientSecret&code=$code&current_user_id=$currentUserId"
    }

    companion object {
        /**
         * The extra keys must match between createIntent and the lazy readers above.
         */
        private const val NOTIFICATION_CHANNEL = "ru.brivavia.downloads.default"
        private const val EXTRA_URL = "ru.kingdom.extra.URL"
        private const val EXTRA_TITLE = "ru.kingdom.extra.TITLE"
        private const val EXTRA_GRANT_TYPE = "ru.kingdom.extra.GRANT_TYPE"
        private const val EXTRA_CLIENT_SECRET = "ru.kingdom.extra.CLIENT_SECRET"
        private const val EXTRA_CODE = "ru.kingdom.extra.CODE"
        private const val EXTRA_CURRENT_USER_ID = "ru.kingdom.extra.CURRENT_USER_ID"

        fun createIntent(
            context: Context,
            title: String?,
            url: String,
            grantType: String?,
            clientSecret: String?,
            code: String?,
            currentUserId: Long
        ): Intent {
            // currentUserId is stored as a Long so getLongExtra can read it back; title,
            // grantType, clientSecret and code may be null.
            val intent = Intent(context, WebViewActivity::class.java)

            intent.putExtra(EXTRA_URL, url)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_GRANT_TYPE, grantType)
            intent.putExtra(EXTRA_CLIENT_SECRET, clientSecret)
            intent.putExtra(EXTRA_CODE, code)
            intent.putExtra(EXTRA_CURRENT_USER_ID, currentUserId)
            return intent
        }
    }

}
