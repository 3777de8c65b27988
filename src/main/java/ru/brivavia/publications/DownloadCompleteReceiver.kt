/*
 * Handles a broadcast by reading the finished download's id from the intent and passing it, with
 * the context, to the routine that opens the downloaded attachment.
 */
package ru.brivavia.publications

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ru.brivavia.utils.FileHandlingUtils

/**
 * Invoked when a download is complete
 */
internal class DownloadCompleteReceiver constructor() : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A missing extra yields 0; a null intent or context throws through the !! assertions.
        val downloadId = intent!!.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
        FileHandlingUtils.openDownloadedAttachment(context!!, downloadId)
    }
}
