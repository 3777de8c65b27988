/*
 * Debug screen that lists recent log files and shares a tapped file with another app. onCreate
 * sets up the list and its delegates before it creates and starts the presenter. The presenter
 * then fills the list through setLastFiles. A tapped file is shared through a FileProvider URI.
 */
package ru.brivavia.debug

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_debug.*
import java.io.File
import java.net.URLConnection
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.common.SubtitleDelegate
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.FileAttachmentDelegate
import ru.kingdom.R

class DebugActivity : BaseActivity(), DebugPresenter.View {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, DebugActivity::class.java)
        }

    }

    private val adapterFiles = DelegationAdapter()

    private lateinit var presenter: DebugPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_debug)

        // The adapter and delegates must exist before presenter.start(), because the presenter's
        // result goes straight into adapterFiles.
        setupAttachmentFilesRecyclerView()

        presenter = DebugPresenter(this)
        presenter.start()
    }

    override fun setLastFiles(files: ArrayList<Attachment>) {
        // Adds a header row and then the files, then redraws the whole list. Each call appends, so
        // a second call would duplicate rows.
        adapterFiles.add(SubtitleDelegate.Item("Последние 10 логов"))
        adapterFiles.addAll(files)
        adapterFiles.notifyDataSetChanged()
    }

    private fun setupAttachmentFilesRecyclerView() {
        rvFiles.layoutManager = LinearLayoutManager(this)
        rvFiles.adapter = adapterFiles
        rvFiles.isNestedScrollingEnabled = false
        adapterFiles.delegatesManager
            .addDelegate(SubtitleDelegate(this))
            .addDelegate(
                FileAttachmentDelegate(rvFiles.context,
                    { position ->
                        val attachment = adapterFiles.items[position] as Attachment
                        onFileAttachmentClick(attachment)
                    },
                    false,
                    { position -> adapterFiles.remove(position) }
                )
            )
    }

    private fun onFileAttacehmentClick(file: Attachment) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = URLConnection.guessContentTypeFromName(file.name)
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.url))
        startActivity(Intent.createChooser(intent, "Share File"))
    }

    private fun onFileAttachmentClick(file: Attachment) {
        val file = File(file.url)
        // file.url is treated as a local path. The URI uses the authority packageName +
        // ".provider", so a provider with that authority must be declared.
        val uri = FileProvider.getUriForFile(this, packageName + ".provider", file)

        // The URI is set both as the stream and as the data with type text/html.
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it.
        val shareIntentBuilder = ShareCompat.IntentBuilder.from(this)
                .setStream(uri) // uri from FileProvider
                .setType("text/html")
                .intent
                .setAction(Intent.ACTION_SEND)
                .setDataAndType(uri, "text/html")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // The share intent is started directly, without a chooser.
        startActivity(shareIntentBuilder)
    }
}
