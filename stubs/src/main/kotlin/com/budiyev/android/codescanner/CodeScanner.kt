// Stand-in for the code-scanner library, which no registry serves. The camera is a device that
// this machine lacks: CodeScannerView is a plain view, and whoever plays the camera hands a decoded
// text to decode(), which reaches the decode callback while the preview runs.
package com.budiyev.android.codescanner

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.widget.FrameLayout

class CodeScannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** The scanner that shows its preview here, set by CodeScanner. */
    var scanner: CodeScanner? = null
        internal set
}

enum class AutoFocusMode { SAFE, CONTINUOUS }

/** SINGLE stops the preview after one decode, CONTINUOUS keeps decoding, PREVIEW never decodes. */
enum class ScanMode { SINGLE, CONTINUOUS, PREVIEW }

fun interface DecodeCallback {
    fun onDecoded(text: String)
}

fun interface ErrorCallback {
    fun onError(error: Exception)
}

class CodeScanner(context: Context, view: CodeScannerView) {

    var camera: Int = CAMERA_BACK
    var formats: List<String> = ALL_FORMATS
    var autoFocusMode: AutoFocusMode = AutoFocusMode.SAFE
    var scanMode: ScanMode = ScanMode.SINGLE
    var isAutoFocusEnabled: Boolean = true
    var isFlashEnabled: Boolean = false
    var decodeCallback: DecodeCallback? = null
    var errorCallback: ErrorCallback? = null

    var isPreviewActive: Boolean = false
        private set

    private val mainHandler = Handler(context.mainLooper)

    init {
        view.scanner = this
    }

    fun startPreview() {
        isPreviewActive = true
    }

    fun stopPreview() {
        isPreviewActive = false
    }

    fun releaseResources() {
        isPreviewActive = false
    }

    /**
     * What the camera does on reading a code of one of formats: the text goes to decodeCallback
     * on the main thread. False when no preview runs or the mode does not decode.
     */
    fun decode(text: String, format: String = QR_CODE): Boolean {
        if (!isPreviewActive || scanMode == ScanMode.PREVIEW || format !in formats) return false
        if (scanMode == ScanMode.SINGLE) isPreviewActive = false
        val callback = decodeCallback ?: return true
        mainHandler.post { callback.onDecoded(text) }
        return true
    }

    /** What the camera does when it fails, e.g. when it is taken by another app. */
    fun fail(error: Exception) {
        isPreviewActive = false
        val callback = errorCallback ?: return
        mainHandler.post { callback.onError(error) }
    }

    companion object {
        const val CAMERA_BACK = -1
        const val CAMERA_FRONT = -2
        const val QR_CODE = "QR_CODE"
        val ALL_FORMATS: List<String> = listOf(
            "AZTEC", "CODABAR", "CODE_39", "CODE_93", "CODE_128", "DATA_MATRIX", "EAN_8", "EAN_13",
            "ITF", "MAXICODE", "PDF_417", QR_CODE, "RSS_14", "RSS_EXPANDED", "UPC_A", "UPC_E",
            "UPC_EAN_EXTENSION"
        )
    }
}
