/*
 * Shows one work-history entry of a resume. createIntent stores a Work in the intent as its string
 * form. onCreate parses it back with toWork and passes it to ResumeWorkPresenter, whose start()
 * calls showContent. showContent switches to the main view and fills in company, position,
 * description and dates. When there is no end date, showContent hides both ending rows, so an
 * ongoing job shows only its beginning. The state views are set up before the presenter starts,
 * because showContent switches to them.
 */
package ru.brivavia.user.resume.work

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_work_info.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.users.Work
import ru.brivavia.users.toWork
import ru.brivavia.utils.DateUtil
import ru.kingdom.R

class ResumeWorkActivity : BaseActivity(), LoadState, ResumeWorkPresenter.View {

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView
    private lateinit var presenter: ResumeWorkPresenter

    override val mainView: View get() = vgRoot

    companion object {

        const val EXTRA_WORK = "cEXTRA_WORK"

        fun createIntent(context: Context, work: Work): Intent {
            val intent = Intent(context, ResumeWorkActivity::class.java)
            // The Work is passed as its toString text, and onCreate reads it back with toWork, so
            // the two formats must stay in step.
            intent.putExtra(EXTRA_WORK, work.toString())
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_info)

        initCrossFadeAnimator()
        addLoadAndErrorViews(this)

        Amplitude.getInstance().logEvent("Opened ResumeWorkActivity")

        presenter = ResumeWorkPresenter(
                this,
                intent.getStringExtra(EXTRA_WORK)?.toWork(),
                Injection.uiScheduler
        )
        // Called last, after the layout and state views exist, because start may call showContent
        // right away.
        presenter.start()
    }

    override fun showContent(workPlace: Work) {
        switchToMain(true)

        tvCompanyName.text = workPlace.title
        tvPosition.text = workPlace.position
        tvDescription.text = workPlace.description

        // Start time in milliseconds is divided by 1000 to give seconds for DateUtil, so
        // 1500000000000 becomes 1500000000.
        tvBeginning.text = DateUtil.getDateStringFromTimestamp(this, workPlace.period.start.time / 1000)
        if (workPlace.period.end != null) {
            tvEnding.text = DateUtil.getDateStringFromTimestamp(this, workPlace.period.end!!.time / 1000)
        }

        // With no end date, tvEnding keeps its layout text, and both the ending title and the
        // ending row are hidden.
        if (workPlace.period.end == null) {
            rlEndingTitle.visibility = View.GONE
            rlEnding.visibility = View.GONE
        }
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun reloadAction() {
    }
}
