/*
 * Shows the work phone screen with two inputs: a main number and an additional one. The incoming
 * EXTRA_PHONE string is handed to WorkPhonePresenter, which splits it between the two fields. Save
 * packs both fields back into one string under the same extra key, returns it with RESULT_OK and
 * closes the screen. Any touch hides the keyboard, and save taps are throttled.
 */
package ru.brivavia.user.settings.contacts.work_phone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.amplitude.api.Amplitude
import kotlinx.android.synthetic.main.activity_workphone_settings.*
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.kingdom.R

class WorkPhoneActivity : BaseActivity(), LoadState, WorkPhonePresenter.View {


    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView
    override val mainView: View get() = llBase

    private lateinit var presenter: WorkPhonePresenter

    companion object {
        const val EXTRA_PHONE = "extra_phone"

        /**
         * The extra may be null; the presenter then fills neither field.
         */
        fun createIntent(context: Context, workPhone: String?): Intent =
                Intent(context, WorkPhoneActivity::class.java)
                        .putExtra(EXTRA_PHONE, workPhone)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workphone_settings)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        setListeners()
        Amplitude.getInstance().logEvent("Opened WorkPhoneActivity")

        presenter = WorkPhonePresenter(this, intent.getStringExtra(EXTRA_PHONE), Injection.uiScheduler)
        presenter.start()
    }

    fun setListeners() {
        // After one accepted tap, further taps are ignored until delayMs has passed, so the result
        // is set and finish is called once per burst of taps.
        btnSave.setOnClickListener(object : View.OnClickListener{
            private var mNotLimiting: Boolean = true
            private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

            override fun onClick(target: View) {
                if (mNotLimiting) {
                    mNotLimiting = false
                    finishResult()
                    target.postDelayed({
                        mNotLimiting = true
                    }, delayMs)
                }
            }
        })

        // Asks the keyboard to show for both fields as the screen opens.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(etPhone, 0)
        imm.showSoftInput(etAddingPhone, 0)
    }

    /**
     * Hides the soft keyboard on every touch while a view has focus, then dispatches the event
     * normally so taps still reach their targets.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (currentFocus != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun setAdditional(additional: String?) {
        etAddingPhone.setText(additional)
    }

    override fun setPhone(workPhone: String?) {
        etPhone.setText(workPhone)
    }

    override fun reloadAction() {
        TODO("Not yet implemented")
    }

    /**
     * Keeps only the digits of each field and joins them with ", ", the separator
     * WorkPhonePresenter.start splits on. For example, "+7 (999) 12-34" and "ext 5" give
     * "79991234, 5", and an empty second field gives "79991234, ".
     */
    internal fun finishResult() {
        val returnIntent = Intent()
        val extraPhone = etPhone.text.toString().filter { it.isDigit() }
        val extraAddingPhone = etAddingPhone.text.toString().filter { it.isDigit() }
        returnIntent.putExtra(EXTRA_PHONE, "$extraPhone, $extraAddingPhone")
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    override fun showContent() {
        switchToMain(true)
    }

    override fun showLoading() {
        switchToLoad(true)
    }
}
