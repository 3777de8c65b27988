/*
 * Edits one university entry that arrives as a string extra, and returns the edited or removed
 * entry to the caller as the activity result. onCreate parses the extra, builds the presenter and
 * starts it, and the presenter calls back showContent to fill the fields when an entry exists. The
 * presenter's ending field holds the completion date: the date picker writes it and saveAndFinish
 * reads it. Both exit paths put a university string (empty on delete) and the unchanged position
 * into the result intent.
 */
package ru.brivavia.user.settings.about_me.education

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import com.amplitude.api.Amplitude

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_university_settings.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.internal.di.Injection
import ru.brivavia.users.University
import ru.brivavia.users.toUniversity
import ru.brivavia.utils.DateUtil
import ru.kingdom.R

import timber.log.Timber

class UniversitySettingsActivity : BaseActivity(), LoadState, UniversitySettingsPresenter.View {
    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    private lateinit var presenter: UniversitySettingsPresenter
    /**
     * Index of the entry as passed by the caller; -1, also the default when the extra is missing,
     * marks a new entry, for which the delete button is hidden.
     */
    var position = -1

    override val mainView: View
        get() = vgRoot

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_university_settings)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)

        setListeners()
        Amplitude.getInstance().logEvent("Opened UniversitySettingsActivity")

        position = intent.getIntExtra(EXTRA_POSITION, -1)
        // createIntent writes uni.toString(), which Kotlin turns into the string "null" for a null
        // uni, so "", a missing extra and "null" all mean no existing entry and the presenter gets
        // null.
        val university = if (intent.getStringExtra(EXTRA_UNIVERSITY) == "" || intent.getStringExtra(EXTRA_UNIVERSITY) == null || intent.getStringExtra(EXTRA_UNIVERSITY) == "null")
            null else
            intent.getStringExtra(EXTRA_UNIVERSITY)?.toUniversity()
        presenter = UniversitySettingsPresenter(this, university, position, Injection.uiScheduler)
        btnDelete.visibility = if (position == -1) View.GONE else View.VISIBLE
        // With an entry, start calls showContent at once, so the fields and date text are filled
        // before the user sees the screen.
        presenter.start()
    }

    fun setListeners() {
        // Each listener ignores further clicks until its delay has passed
        btnSave.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true
            private val saveDelayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    saveAndFinish()
                    view.postDelayed({ notClicked = true }, saveDelayMs)
                }
            }
        })

        btnDelete.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true
            private val deleteDelayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    removeAndFinish()
                    view.postDelayed({ notClicked = true }, deleteDelayMs)
                }
            }
        })

        rlEnding.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true
            private val endingDelayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // Reading the date property opens the picker; its getter does the work and
                    // returns Unit.
                    date
                    view.postDelayed({ notClicked = true }, endingDelayMs)
                }
            }
        })

        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(etUniversity, 0)
        manager.showSoftInput(etDescription, 0)
    }

    /**
     * Seeds the calendar with presenter.ending, or the current time if none is set, and shows a
     * picker on that day; on confirm only year, month and day change, so the time of day of the
     * seed is kept.
     */
    internal val date: Unit
        get() {
            val calendar = Calendar.getInstance()
            val mDate = presenter.ending
            if (mDate != null) {
                calendar.time = mDate
            }

            val date = DatePickerDialog.OnDateSetListener { view, year, month, day ->
                calendar.set(Calendar.YEAR, year)
                // Month is zero-based in both Calendar and the dialog, so it passes through
                // unchanged.
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, day)
                presenter.ending = calendar.time

                this@UniversitySettingsActivity.setTimeText()
            }

            DatePickerDialog(this,
                    date,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

    /**
     * Any touch hides the keyboard of the focused view first; the event is still dispatched
     * normally afterwards.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (this.currentFocus != null) {
            val inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(this.currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }

    internal fun removeAndFinish() {
        val data = Intent()
        setResult(Activity.RESULT_OK, data)
        // An empty university string is the same value onCreate treats as no university.
        data.putExtra(EXTRA_UNIVERSITY, "")
        data.putExtra(EXTRA_POSITION, position)
        finish()
    }

    internal fun saveAndFinish() {
        // Only the ending date is required; title and description may be empty, but without a date
        // a toast is shown and the activity stays open.
        if (presenter.ending == null) {
            Toast.makeText(this, R.string.about_me_date, Toast.LENGTH_LONG).show()
            return
        }
        val university = University(
                etUniversity.text.toString(),
                etDescription.text.toString(), presenter.ending
        )

        val data = Intent()
        setResult(Activity.RESULT_OK, data)
        // Sent back in toString form, the form toUniversity parses when the screen is opened.
        data.putExtra(EXTRA_UNIVERSITY, university.toString())
        data.putExtra(EXTRA_POSITION, position)
        finish()
    }

    override fun showContent(uni: University) {
        switchToMain(true)
        etDescription.setText(uni.description)
        etUniversity.setText(uni.title)
        setTimeText()
        Timber.i("Date: " + uni.dateCompletion)
    }

    private fun setTimeText() {
        // With no date chosen, tvEnding keeps its layout text.
        if (presenter.ending != null)
            // Date.time is in milliseconds and is divided by 1000 before it is passed on, e.g.
            // 1_500_000_000_000 becomes 1_500_000_000.
            tvEnding.text = DateUtil.getDateStringFromTimestamp(this, presenter.ending!!.time / 1000)
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun reloadAction() {

    }

    companion object {
        const val EXTRA_UNIVERSITY = "EXTRA_UNIVERSITY"
        const val EXTRA_POSITION = "EXTRA_POSITION"

        /**
         * A null uni is written as "null", which onCreate then treats as a new entry.
         */
        fun createIntent(context: Context, uni: University?, pos: Int): Intent {
            val intent = Intent(context, UniversitySettingsActivity::class.java)
            intent.putExtra(EXTRA_UNIVERSITY, uni.toString())
            intent.putExtra(EXTRA_POSITION, pos)
            return intent
        }
    }
}
