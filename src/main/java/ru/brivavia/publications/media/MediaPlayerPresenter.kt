/*
 * Decides how a video source reaches the view for playback. With a non-empty auth token it builds
 * an Authorization header and passes either the rewritten Azure manifest URL or the plain URL,
 * then returns. Without a token it shows loading and fetches a temporary link through
 * GetTempFileLink. That result is delivered on uiScheduler and shown as M3U8 for the CDN provider,
 * or as an ordinary stream otherwise. Errors go to showError, and the subscription is added to the
 * inherited subscriptions.
 */
package ru.brivavia.publications.media

import android.net.Uri
import android.text.TextUtils
import io.reactivex.Scheduler
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.files.GetTempFileLink
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

open class MediaPlayerPresenter(
  private val view: View,
  private val getTempFileLink: GetTempFileLink?,
  @UiThread private val uiScheduler: Scheduler?,
  private val provider: String?,
  private val fileId: String?,
  private val url: String?,
  private val authToken: String?
) : SubscriptionsPresenter() {
  companion object {
    const val PROVIDER_AZURE = "AzureMediaServices"
    const val PROVIDER_CDN = "VideoMicroservice"
  }

  interface View {
    fun showHeadersM3U8(headers: HashMap<String, String>, url: Uri)
    fun showNoHeadersM3U8(url: Uri)
    fun showHeadersOrdinary(headers: HashMap<String, String>, url: Uri)
    fun showNoHeadersOrdinary(url: Uri)
    fun showLoading()
    fun showError(message: String?)
  }

  override fun start() {}

  open fun generateVideo() {
    Timber.i("I am in standart player, playing $provider")
    val authHeaderName = "Authorization"
    val headers = HashMap<String, String>()
    headers[authHeaderName] = "Bearer=$authToken"
    Timber.i("Authtoken is not empty? ${!TextUtils.isEmpty(authToken)}")
    // A null or empty token takes the temporary-link path below, which needs getTempFileLink and
    // fileId to be non-null or the !! throws.
    if (!TextUtils.isEmpty(authToken)) {
      if (provider == PROVIDER_AZURE) {
        // Example: "…/manifest(encryption=cbc)" becomes "…/manifest(format=m3u8-aapl)?aes=true"; a
        // URL without that text passes through unchanged.
        val link = url!!
          .replace(
            "manifest(encryption=cbc)",
            "manifest(format=m3u8-aapl)?aes=true"
          )
        view.showHeadersM3U8(headers, Uri.parse(link))
      } else {
        view.showHeadersOrdinary(headers, Uri.parse(url))
      }
      return
    }
    // Without a token, a temporary link to the file is requested instead
    view.showLoading()
    subscriptions.add(
      getTempFileLink!!.execute(GetTempFileLink.Params(fileId!!))
        .map { Uri.parse(it) }
        .observeOn(uiScheduler)
        .subscribe(
          {
            Timber.i("Getting temp file link: ${it.path}")
            // On this path only PROVIDER_CDN is treated as M3U8, so PROVIDER_AZURE falls to the
            // ordinary player.
            when (provider) {
              PROVIDER_CDN -> view.showNoHeadersM3U8(it)
              else -> view.showNoHeadersOrdinary(it)
            }
          },
          {
            Timber.e(it)
            view.showError(it.message)
          }
        )
    )
  }
}
