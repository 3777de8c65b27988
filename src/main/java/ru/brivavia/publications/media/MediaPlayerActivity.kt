/*
 * Plays a video stream or file with ExoPlayer, in one of three modes that the companion's Intent
 * builders record under IS_SHOWING_LOCAL. onCreate builds the player first and then the presenter
 * for that mode, and every onResume or retry calls presenter.generateVideo(). The four show
 * methods of the presenter's View interface pick an HLS or progressive source, with or without
 * custom HTTP headers, and start playback. The player listener handles the first READY state by
 * revealing the video and seeking to the saved position. The fields player, videoPos and
 * isPreparing link these steps.
 */
package ru.brivavia.publications.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.amplitude.api.Amplitude
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource

import kotlinx.android.synthetic.main.activity_video_player.*

import org.jetbrains.anko.toast

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.internal.di.Injection
import ru.kingdom.R

import timber.log.Timber

class MediaPlayerActivity : BaseActivity(), LoadState, MediaPlayerPresenter.View {

    /**
     * Extra and saved-state keys; the three SHOWING_* values are the mode markers read in
     * onCreate.
     */
    companion object {
        private const val STATE_VIDEO_POS = "STATE_VIDEO_POS"
        private const val EXTRA_FILE_ID = ".extra.FILE_ID"
        private const val EXTRA_URL = "extra.URL"
        private const val EXTRA_PROVIDER = "EXTRA_PROVIDER"
        private const val EXTRA_AUTH_TOKEN = "extra.AUTH_TOKEN"
        private const val IS_SHOWING_LOCAL = "IS_SHOWING_LOCAL"
        private const val SHOWING_LOCAL = "SHOWING_LOCAL"
        private const val SHOWING_EXTERNAL = "SHOWING_EXTERNAL"
        private const val SHOWING_EXTERNAL_BUT_BY_URL = "SHOWING_EXTERNAL_BUT_BY_URL"

        /**
         * Returns an Intent for the external mode and does not start it, so the caller must;
         * provider and authToken may be null and come back as null.
         */
        fun show(context: Context, fileId: String, url: String, provider: String?, authToken: String?): Intent {
            return Intent(context, MediaPlayerActivity::class.java).apply {
                putExtra(EXTRA_FILE_ID, fileId)
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_AUTH_TOKEN, authToken)
                putExtra(EXTRA_PROVIDER, provider)
                putExtra(IS_SHOWING_LOCAL, SHOWING_EXTERNAL)
            }

        }

        /**
         * Local mode stores only the URI string, so no file id, provider or token extras are
         * present.
         */
        fun showLocal(context: Context, uri: Uri): Intent {
            return Intent(context, MediaPlayerActivity::class.java).apply {
                putExtra(EXTRA_URL, uri.toString())
                putExtra(IS_SHOWING_LOCAL, SHOWING_LOCAL)
            }
        }

        /**
         * The token is optional; the URI is stored as a string and parsed again in onCreate.
         */
        fun showExternalButByUrl(context: Context, uri: Uri, token: String?): Intent {
            return Intent(context, MediaPlayerActivity::class.java).apply {
                putExtra(EXTRA_URL, uri.toString())
                putExtra(EXTRA_AUTH_TOKEN, token)
                putExtra(IS_SHOWING_LOCAL, SHOWING_EXTERNAL_BUT_BY_URL)
            }
        }
    }

    private lateinit var presenter: MediaPlayerPresenter
    /**
     * Playback position in milliseconds, restored from saved state; it is 0 on a fresh start, so
     * the video then begins at its start.
     */
    private var videoPos: Long = 0
    /**
     * Set to false on the first READY state and never set back to true here, so the seek to
     * videoPos happens once for each activity instance.
     */
    var isPreparing = true

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView
    lateinit var player: SimpleExoPlayer
    /**
     * Looked up on every access, and uses the app module's R rather than the ru.kingdom one.
     */
    override val mainView: View
        get() = findViewById<FrameLayout>(ru.brivavia.app.R.id.vgContainer)

    /**
     * The layout and animator must exist before addLoadAndErrorViews. The player is built before
     * the presenter so that it exists when onResume triggers generateVideo.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        if (savedInstanceState != null)
            videoPos = savedInstanceState.getLong(STATE_VIDEO_POS)

        setupVideoPlayer()

        Amplitude.getInstance().logEvent("Opened VideoPlayer")
        Timber.i("Opened VideoPlayerActiivty")

        // Only an exact SHOWING_LOCAL or SHOWING_EXTERNAL match picks those presenters; any other
        // value, including a missing extra, falls to the URL-based external presenter.
        presenter = when {
            intent.getStringExtra(IS_SHOWING_LOCAL) == SHOWING_LOCAL -> LocalMediaPlayerPresenter(this, Injection.uiScheduler, Uri.parse(intent.getStringExtra(EXTRA_URL)))
            intent.getStringExtra(IS_SHOWING_LOCAL) == SHOWING_EXTERNAL -> MediaPlayerPresenter(
                this,
                Injection.provideGetTempFileLink(this),
                Injection.uiScheduler,
                intent.getStringExtra(EXTRA_PROVIDER),
                intent.getStringExtra(EXTRA_FILE_ID),
                intent.getStringExtra(EXTRA_URL),
                intent.getStringExtra(EXTRA_AUTH_TOKEN)
            )
            else -> ExternalButWithUrlMediaPlayerPresenter(
                this,
                Injection.uiScheduler,
                Injection.provideNetworkSettings(this),
                intent.getStringExtra(EXTRA_AUTH_TOKEN),
                Uri.parse(intent.getStringExtra(EXTRA_URL))
            )
        }
    }

    private fun setupVideoPlayer() {
        player = SimpleExoPlayer.Builder(this).build()
        vvVideo.player = player
        player.addListener(object : Player.Listener {

            // Any playback error swaps to the error view; reloadAction then lets the user retry
            // through the presenter.
            override fun onPlayerError(error: PlaybackException) {
                Timber.e("OnMediaPlayerErrorListener.onErrorImageChose: what: $error")
                showError(getString(R.string.video_player_error_play))
            }

            // Only STATE_READY while still preparing has an effect; every other state and every
            // later READY is ignored.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                if (isPreparing) {
                    when (playbackState) {
                        Player.STATE_READY -> {
                            isPreparing = false
                            switchToMain(true)
                            startPlaying()
                        }
                    }
                }
            }

        })
    }

    /**
     * The position is saved only while playing. For example, paused at 42000 ms, no key is
     * written, getLong returns 0 on restore, and playback starts over.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val exoPlayer = vvVideo.player
        if (exoPlayer != null && exoPlayer.isPlaying)
            outState.putLong(STATE_VIDEO_POS, exoPlayer.currentPosition)
    }

    /**
     * Runs on each resume, also after onStop has stopped the player, so the source is built and
     * prepared again every time.
     */
    override fun onResume() {
        super.onResume()
        presenter.generateVideo()
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError(true)
    }

    /**
     * Uses the given user-agent string; the default factory handles local schemes such as file and
     * content as well as HTTP.
     */
    private fun getDataSource(): DefaultDataSourceFactory {
        return DefaultDataSourceFactory(this, "Brivavia VideoView")
    }

    /**
     * Each data source made by this factory gets every entry of headers as a request property, so
     * all playlist and segment requests carry them.
     */
    private fun buildMediaSourceForHeadersM3U8(uri: Uri, headers: HashMap<String, String>): HlsMediaSource.Factory {
        Timber.i("Building media source")
        // Adds the given headers to every request of the data source
        val factory = object : HttpDataSource.BaseFactory() {
            override fun createDataSourceInternal(defaultRequestProperties: HttpDataSource.RequestProperties): HttpDataSource {
                val dataSource = DefaultHttpDataSource.Factory().createDataSource()
                headers.forEach {
                    dataSource.setRequestProperty(it.key, it.value)
                }
                return dataSource
            }
        }
        return HlsMediaSource.Factory(factory)
    }

    /**
     * Same header handling as the HLS builder, but for single-file progressive formats.
     */
    private fun buildMediaSourceForOrdinary(uri: Uri, headers: HashMap<String, String>): ProgressiveMediaSource.Factory {
        Timber.i("Building media source")
        // Adds the given headers to every request of the data source
        val factory = object : HttpDataSource.BaseFactory() {
            override fun createDataSourceInternal(defaultRequestProperties: HttpDataSource.RequestProperties): HttpDataSource {
                val dataSource = DefaultHttpDataSource.Factory().createDataSource()
                headers.forEach {
                    dataSource.setRequestProperty(it.key, it.value)
                }
                return dataSource
            }
        }
        return ProgressiveMediaSource.Factory(factory)
    }

    /**
     * The main view is shown before prepare. An IllegalArgumentException while building the source
     * closes the screen via onVideoShowError instead of showing the error view.
     */
    override fun showHeadersM3U8(headers: HashMap<String, String>, url: Uri) {
        try {
            switchToMain(true)
            Timber.i("Showing video with headers")
            val mediaSource =  buildMediaSourceForHeadersM3U8(url, headers).createMediaSource(MediaItem.fromUri(url))
            player.setMediaSource(mediaSource)
            player.prepare()
            player.play()
        } catch (e: IllegalArgumentException) {
            onVideoShowError(url, e)
        }
    }
    /**
     * Progressive counterpart of showHeadersM3U8, using the header-adding factory.
     */
    override fun showHeadersOrdinary(headers: HashMap<String, String>, url: Uri) {
        switchToMain(true)
        Timber.i("Showing video with headers")
        val mediaSource =  buildMediaSourceForOrdinary(url, headers).createMediaSource(MediaItem.fromUri(url))
        player.setMediaSource(mediaSource)
        player.prepare()
        player.play()
    }

    /**
     * Without headers the default factory is used, so URIs may be local or remote.
     */
    override fun showNoHeadersM3U8(url: Uri) {
        Timber.i("Showing video: $url")
        try {
            switchToMain(true)
            val dataSourceFactory = getDataSource()
            val source = HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(url))
            Timber.i("Playing video")
            player.setMediaSource(source)
            player.prepare()
            player.play()
        } catch (e: IllegalArgumentException) {
            onVideoShowError(url, e)
        }
    }
    /**
     * Progressive playback through the default factory, for local or remote URIs.
     */
    override fun showNoHeadersOrdinary(uri: Uri) {
        switchToMain(true)
        val dataSourceFactory = getDataSource()
        val source = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
        player.setMediaSource(source)
        player.prepare()
        player.play()
    }

    /**
     * Logs, shows a toast and closes the activity, so this path offers no retry.
     */
    private fun onVideoShowError(url: Uri, e: IllegalArgumentException) {
        Timber.e(e)
        toast(R.string.video_player_error_play)
        finish()
    }

    /**
     * vvVideo.player is the same instance as player; seeking before play resumes at the restored
     * position.
     */
    private fun startPlaying() {
        try {
            vvVideo.player?.seekTo(videoPos)
            vvVideo.player?.play()
        } catch (e: IllegalArgumentException) {
            Timber.e(e)
            toast(R.string.video_player_error_play)
            finish()
        }
    }

    /**
     * Called from the error view's retry and starts the same flow as onResume.
     */
    override fun reloadAction() {
        presenter.generateVideo()
    }

    /**
     * The presenter is stopped before the player. The player is stopped but not released, so
     * onResume can prepare it again.
     */
    override fun onStop() {
        presenter.stop()
        vvVideo.player?.stop()
        super.onStop()
    }

    /**
     * Releases the player once; it must not be used after this point.
     */
    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}
