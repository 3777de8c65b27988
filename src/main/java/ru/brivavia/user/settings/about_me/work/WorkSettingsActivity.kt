/*
 * Edits or deletes one work entry picked from a list by position and hands the outcome back to the
 * calling screen as an activity result. createIntent sends the Work as its toString form along
 * with the position. onCreate turns that text back into a Work (or null), builds a
 * WorkSettingsPresenter and starts it; the presenter then calls showLoading or showContent. The
 * presenter's beginning and ending dates are shared state: the date pickers write them,
 * setTimeText reads them, and saveAndFinish builds the returned Work from them plus the text
 * fields.
 */
package ru.brivavia.user.settings.about_me.work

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
import java.util.Date

import kotlinx.android.synthetic.main.activity_work_settings.*

import org.jetbrains.anko.onCheckedChange

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.onClick
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.internal.di.Injection
import ru.brivavia.users.Period
import ru.brivavia.users.Work
import ru.brivavia.users.toWork
import ru.brivavia.utils.DateUtil
import ru.kingdom.R

class WorkSettingsActivity : BaseActivity(), LoadState, WorkSettingsPresenter.View {
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView
    private lateinit var presenter: WorkSettingsPresenter

    /**
     * Position of the entry in the caller's list, or -1 when the intent carries none; both result
     * paths return it unchanged.
     */
    var position = -1

    companion object {
        const val EXTRA_WORK = "EXTRA_WORK"
        const val EXTRA_POSITION = "EXTRA_POSITION"

        fun createIntent(context: Context, work: Work?, pos: Int): Intent =
            Intent(context, WorkSettingsActivity::class.java).apply {
                // A null work becomes the text "null" here, which onCreate treats the same as an
                // absent or empty extra and so gives the presenter no work.
                putExtra(EXTRA_WORK, work.toString())
                putExtra(EXTRA_POSITION, pos)
            }
    }

    override val mainView: View get() = vgRoot

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_settings)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        setListeners()
        val instance = Amplitude.getInstance()
        instance.logEvent("Opened WorkSettingsActivity")
        position = intent.getIntExtra(EXTRA_POSITION, -1)
        // Any of "", a missing extra or "null" means there is no work to edit; any other text is
        // parsed with toWork.
        presenter = WorkSettingsPresenter(
            this,
            if (intent.getStringExtra(EXTRA_WORK) == "" || intent.getStringExtra(EXTRA_WORK) == null || intent.getStringExtra(EXTRA_WORK) == "null") null else intent.getStringExtra(EXTRA_WORK)
                ?.toWork(),
            position,
            Injection.uiScheduler
        )
        // Started last so the views, listeners and position are ready before the presenter calls
        // back into showLoading or showContent.
        presenter.start()
    }

    fun setListeners() {
        btnSave.onClick {
            saveAndFinish() }
        btnDelete.onClick {
            removeAndFinish()
        }
        rlBeginning.onClick { getDate(false) }
        rlEnding.onClick { getDate(true) }
        // Hiding the ending row only changes the layout; the ending date itself is dropped later
        // in saveAndFinish while the switch is checked.
        scTillNow.onCheckedChange { buttonView, isChecked ->
            if (isChecked)
                rlEnding.visibility = View.GONE
            else
                rlEnding.visibility = View.VISIBLE
        }
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(etName, 0)
        imm.showSoftInput(etDescription, 0)
        imm.showSoftInput(etPosition, 0)
    }

    /**
     * Returns RESULT_OK with the position and no EXTRA_WORK extra.
     */
    internal fun removeAndFinish() {
        val intent = Intent()
        setResult(Activity.RESULT_OK, intent)
        intent.putExtra("EXTRA_UNIVERSITY", "")
        intent.putExtra(WorkSettingsActivity.EXTRA_POSITION, position)
        finish()
    }

    internal fun saveAndFinish() {
        // A beginning date is required because Period below takes it as non-null; without it the
        // screen stays open.
        if (presenter.beginning == null) {
            Toast.makeText(this, "Задайте дату", Toast.LENGTH_LONG).show()
            return
        }
        // "Till now" saves an open-ended period, even if an ending date was picked earlier.
        if (scTillNow.isChecked) {
            presenter.ending = null
        }
        val workPlace = Work(
            etName.text.toString(), Period(presenter.beginning!!, presenter.ending),
            etDescription.text.toString(), etPosition.text.toString()
        )
        val intent = Intent()

        setResult(Activity.RESULT_OK, intent)
        intent.putExtra(WorkSettingsActivity.EXTRA_WORK, workPlace.toString())
        intent.putExtra(WorkSettingsActivity.EXTRA_POSITION, position)
        finish()
    }

    override fun showContent(workPlace: Work) {
        switchToMain(true)
        etName.setText(workPlace.title)
        etPosition.setText(workPlace.position)
        etDescription.setText(workPlace.description)
        // An entry with no ending date opens with "till now" switched on.
        scTillNow.setChecked(presenter.ending == null)
        // setTimeText leaves a label untouched when its date is null.
        setTimeText(true)
        setTimeText(false)
    }

    internal fun getDate(isEnding: Boolean) {
        val myCalendar = Calendar.getInstance()

        // Without a date of its own, preselect one day after the beginning / before the ending
        when {
            isEnding -> {
                when {
                    presenter.ending != null -> myCalendar.time = presenter.ending!!
                    presenter.beginning != null -> {
                        // For example, a beginning at 10 March 00:00 preselects 11 March for the
                        // ending; with neither date set the picker opens on today.
                        myCalendar.time = Date(presenter.beginning!!.time + 24 * 60 * 60 * 1000)
                    }
                }
            }
            !isEnding -> {
                when {
                    presenter.beginning != null -> myCalendar.time = presenter.beginning!!
                    presenter.ending != null -> myCalendar.time = Date(presenter.ending!!.time - 24 * 60 * 60 * 1000)
                }
            }
        }

        // Only year, month and day are replaced, so the time of day comes from the preselected
        // calendar. The chosen date goes back to the presenter and its label is refreshed.
        val date = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, month)
            myCalendar.set(Calendar.DAY_OF_MONTH, day)
            when {
                isEnding -> presenter.ending = myCalendar.time
                !isEnding -> presenter.beginning = myCalendar.time
            }
            setTimeText(isEnding)
        }

        val datePicker = DatePickerDialog(
            this, date, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
            myCalendar.get(Calendar.DAY_OF_MONTH)
        )
        // Keeps the ending on or after the beginning and the beginning on or before the ending.
        when {
            isEnding && presenter.beginning != null -> datePicker.datePicker.minDate =
                presenter.beginning!!.time
            !isEnding && presenter.ending != null -> datePicker.datePicker.maxDate =
                presenter.ending!!.time
        }
        datePicker.show()
    }

    private fun setTimeText(isEnding: Boolean) {
        if (isEnding && presenter.ending != null)
            // The Date's milliseconds are divided by 1000, so the formatter gets whole seconds; 1
            // 500 000 ms becomes 1500.
            tvEnding.text =
                DateUtil.getDateStringFromTimestamp(this, presenter.ending!!.time / 1000)
        else if (!isEnding && presenter.beginning != null)
            tvBeginning.text =
                DateUtil.getDateStringFromTimestamp(this, presenter.beginning!!.time / 1000)
    }

    override fun reloadAction() {

    }

    /**
     * Any touch while a view has focus hides the keyboard first; the event is still dispatched
     * normally so it reaches its target.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (currentFocus != null)
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                currentFocus!!.windowToken,
                0
            )
        return super.dispatchTouchEvent(ev)
    }

    override fun showLoading() {
        // Presenter callback that switches the screen to its loading view.
        switchToLoad(true)
    }
}
