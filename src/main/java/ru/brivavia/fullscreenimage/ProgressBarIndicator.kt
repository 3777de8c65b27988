/*
 * Progress indicator for BigImageView backed by a determinate ProgressBar from a layout. getView
 * inflates the layout, centres it and keeps the bar so that onProgress can update it later. Before
 * getView runs, progress updates do nothing. onStart and onFinish are empty.
 */
package ru.brivavia.fullscreenimage

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.github.piasy.biv.indicator.ProgressIndicator
import com.github.piasy.biv.view.BigImageView

import ru.kingdom.R

import timber.log.Timber

class ProgressBarIndicator(val context: Context) : ProgressIndicator {

    private var progressBar: ProgressBar? = null

    override fun onFinish() {
    }

    override fun getView(parent: BigImageView): View {
        val v = LayoutInflater.from(context).inflate(R.layout.circle_indeterminate_progress_bar, parent, false)
        (v.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
        progressBar = v.findViewById<View>(R.id.progressBar) as ProgressBar
        // A maximum of 100 matches the 0..100 range that onProgress accepts, so a progress of 45
        // fills 45 percent of the bar.
        progressBar?.max = 100
        progressBar?.isIndeterminate = false
        return progressBar!!
    }

    override fun onStart() {
    }

    override fun onProgress(progress: Int) {
        // Values outside the range, such as -1 or 101, are ignored rather than clamped, and the
        // bar keeps its last value.
        if (progress < 0 || progress > 100) {
            return
        }
        progressBar?.let {
            it.progress = progress
            Timber.d("onProgress = $progress")
        }
    }
}
