/*
 * Runs a camera barcode scanner and hands each decoded string to QRPresenter. The presenter
 * replies through showPopup with a QRTypes classification, and the chosen button routes the text
 * to a deep link, dialer, email composer, browser or the clipboard. setupScanner builds the
 * scanner in onCreate and rebuilds it from reloadAction after an error. onResume starts the
 * preview and onPause releases the camera.
 */
package ru.brivavia.qr

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.amplitude.api.Amplitude
import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode
import ru.brivavia.app.R
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.makeDial
import ru.brivavia.base.extensions.makeEmail
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.deeplinks.DeeplinksActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.qr.QRTypes.*

class QRActivity : BaseActivity(), LoadState, QRPresenter.View {

    companion object {
        fun createIntent(context: Context) =
            Intent(context, QRActivity::class.java)
    }

    private lateinit var presenter: QRPresenter

    // The getter looks the scanner view up again on every access.
    override val mainView: View
        get() = findViewById<CodeScannerView>(R.id.scannerView)
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    private lateinit var codeScanner: CodeScanner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(ru.kingdom.R.layout.activity_qr_scanner)
        // The scanner is set up before presenter is assigned. This works because the decode
        // callback reads presenter only when a code is decoded, and the preview starts later, in
        // onResume.
        setupScanner()
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        Amplitude.getInstance().logEvent("Opened QRScanner")

        presenter = QRPresenter(
            this, Injection.provideCheckPrivateMessageUseCase(), Injection.provideCheckNoteUseCase(),
            Injection.provideCheckDudeUseCase(), Injection.provideCheckGroupUseCase(),
            Injection.provideCheckFilesUseCase(), Injection.provideCheckPostUseCase(),
            Injection.provideCheckFormUseCase()
        )
        presenter.start()
    }

    override fun reloadAction() {
        setupScanner()
    }

    // runOnUiThread lets the presenter call this from any thread. The positive button acts on the
    // detected type. The optional neutral button always treats the text as TEXT and copies it.
    override fun showPopup(text: String, firstButton: Int, qrTypes: QRTypes, secondButton: Int?) {
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
                .setMessage(text)
                .setTitle(presenter.getTitleByType(qrTypes))
                .setPositiveButton(firstButton) { dialogInterface: DialogInterface, i: Int ->
                    handleClick(text, qrTypes)
                }

            if (secondButton != null) {
                builder.setNeutralButton(secondButton) { dialogInterface: DialogInterface, i: Int ->
                    handleClick(text, TEXT)
                }
            }
            builder.show()
        }
    }

    private fun handleClick(text: String, qrTypes: QRTypes) {
        // The seven in-app types open the text as a deep link. Any type not listed falls to else and
        // does nothing.
        when (qrTypes) {
            FORM -> handleInnerContent(text)
            POST -> handleInnerContent(text)
            DUDE -> handleInnerContent(text)
            GROUP -> handleInnerContent(text)
            NOTE -> handleInnerContent(text)
            FILES -> handleInnerContent(text)
            MESSAGE -> handleInnerContent(text)
            EMAIL -> openEmail(text)
            TEXT -> copyText(text)
            PHONE -> callPhone(text)
            SITE -> openSite(text)
            else -> {
                //nothing
            }
        }
    }

    fun callPhone(text: String) {
        // Every occurrence of tel: is removed, so tel:+123 reaches makeDial as +123.
        makeDial(text.replace("tel:", ""))
    }

    private fun openEmail(text: String) {
        makeEmail(text.replace("mailto:", ""))
    }

    fun openSite(text: String) {
        var text = text
        if (!text.startsWith("http://") && !text.startsWith("https://")) {
            text = "https://$text"
        }
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(text)))
    }

    fun copyText(text: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The scanned text becomes the primary clip and replaces any previous one. The label is
        // only a description.
        clipboard.setPrimaryClip(ClipData.newPlainText("BrivaVia", text))
    }

    private fun handleInnerContent(text: String) {
        // The whole scanned text is parsed as a Uri and passed to DeeplinksActivity.
        val uriText = Uri.parse(text)
        startActivity(DeeplinksActivity.createIntent(this, uriText))
    }


    fun setupScanner() {
        // On reload, the old scanner is released first so the camera is freed before a new
        // CodeScanner binds to the same view.
        if (::codeScanner.isInitialized) {
            codeScanner.releaseResources()
        }
        codeScanner = CodeScanner(this, findViewById<CodeScannerView>(R.id.scannerView))
        codeScanner.camera = CodeScanner.CAMERA_BACK // or CAMERA_FRONT or specific camera id
        codeScanner.formats = CodeScanner.ALL_FORMATS // list of type BarcodeFormat
        codeScanner.autoFocusMode = AutoFocusMode.SAFE // or CONTINUOUS
        codeScanner.scanMode = ScanMode.SINGLE // or CONTINUOUS or PREVIEW
        codeScanner.isAutoFocusEnabled = true // Whether to enable auto focus or not
        codeScanner.isFlashEnabled = false // Whether to enable flash or not

        codeScanner.decodeCallback = DecodeCallback {
            presenter.handleResult(it)
        }

        // Camera errors switch to the error view and show the exception message. reloadAction then
        // rebuilds the scanner.
        codeScanner.errorCallback = ErrorCallback { // or ErrorCallback.SUPPRESS
            runOnUiThread {
                switchToError(true)
                tvErrorMessage.text = it.message
            }
        }
        // A tap restarts the preview, resuming scanning after the single-mode scan has finished.
        findViewById<CodeScannerView>(R.id.scannerView).setOnClickListener {
            codeScanner.startPreview()
        }
    }

    override fun onResume() {
        super.onResume()
        codeScanner.startPreview()
    }

    override fun onPause() {
        // The camera is released before super.onPause. onResume starts the preview again.
        codeScanner.releaseResources()
        super.onPause()
    }


}
