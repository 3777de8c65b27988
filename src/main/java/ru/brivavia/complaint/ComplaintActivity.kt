/*
 * Screen for reporting a user profile or a publication. The companion builds the launching intent,
 * and onCreate reads its id, optional name and type into a ComplaintPresenter and starts it. The
 * presenter then drives the view through callbacks such as setVariants, showMain, showError and
 * enableButton or disableButton. User input flows the other way: choosing a reason, editing the
 * comment or pressing send updates presenter state and calls checkButton or send. reloadAction
 * simply starts the presenter again.
 */
package ru.brivavia.complaint

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText

import org.jetbrains.anko.textChangedListener

import ru.brivavia.MainApp
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.publications.PollOptionsManager
import ru.kingdom.R
import ru.brivavia.app.R as AppR

class ComplaintActivity : BaseActivity(), ComplaintPresenter.View, LoadState {


    companion object {

        /**
         * Keys and values shared by the intent builders and onCreate; EXTRA_TYPE holds either
         * EXTRA_TYPE_PROFILE or EXTRA_TYPE_POST.
         */
        const val EXTRA_NAME = "extra_name"
        const val EXTRA_ID = "extra_id"
        const val EXTRA_TYPE = "type"
        const val EXTRA_TYPE_PROFILE = "profile"
        const val EXTRA_TYPE_POST = "post"

        fun openPersonComplaint(context: Context, name: String, id: Long): Intent{
            return  Intent(context, ComplaintActivity::class.java)
                    .putExtra(EXTRA_NAME, name)
                    .putExtra(EXTRA_ID, id)
                    .putExtra(EXTRA_TYPE, EXTRA_TYPE_PROFILE)
        }

        /**
         * Puts no EXTRA_NAME, so onCreate reads a null name for post complaints.
         */
        fun openPostComplaint(context: Context, id: Long): Intent{
            return Intent(context, ComplaintActivity::class.java)
                .putExtra(EXTRA_ID, id)
        .putExtra(EXTRA_TYPE, EXTRA_TYPE_POST)
        }

    }


    internal lateinit var presenter: ComplaintPresenter

    private val adapterPoll = DelegationAdapter()
    private lateinit var pollDelegate: OptionDelegate
    private lateinit var pollSelectManager: PollOptionsManager

    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator


    /**
     * Content view that LoadState switches to and from; it is looked up again on each access.
     */
    override val mainView: View
        get() = findViewById<LinearLayout>(AppR.id.llBase)

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint)
        initCrossFadeAnimator()

        addLoadAndErrorViews(this)

        setupListeners()

        // A missing id reads as 0.
        val id = intent.getLongExtra(EXTRA_ID, 0)

        val name = intent.getStringExtra(EXTRA_NAME)

        // True only for profile complaints; any other or missing type is treated as a post.
        val type = intent.getStringExtra(EXTRA_TYPE) == EXTRA_TYPE_PROFILE


        presenter = ComplaintPresenter(this,
            Injection.provideSendPostComplain(),
            Injection.provideSendUserComplain(),
            id,
            name,
            type)

        presenter.start()
    }

    /**
     * The toast uses the application context because the activity finishes right after showing it.
     */
    override fun alertSuccessAndExit() {
        Toast.makeText(MainApp.getInstance(), R.string.complaint_fine, Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * The disabled state swaps to the subaccent background as well as blocking clicks.
     */
    override fun disableButton() {
        findViewById<Button>(AppR.id.btnEnter).setBackgroundResource(R.drawable.background_big_button_subaccent)
        findViewById<Button>(AppR.id.btnEnter).isEnabled = false

    }

    override fun enableButton() {
        findViewById<Button>(AppR.id.btnEnter).setBackgroundResource(R.drawable.background_big_button)
        findViewById<Button>(AppR.id.btnEnter).isEnabled = true
    }

    override fun showMain() {
        switchToMain(true)
    }

    override fun reloadAction() {
        presenter.start()
    }

    /**
     * Rebuilds every option from scratch and marks only the one whose index equals
     * presenter.chosenIndex; with three variants and chosenIndex 1, just the middle option has
     * isVoted true.
     */
    override fun setVariants(variants: List<Int>) {

        val items = ArrayList<OptionDelegate.Option>()
        variants.forEachIndexed { index, item ->
            val isSelected = presenter.chosenIndex == index
            items.add(OptionDelegate.Option(index = index, text = item, isVoted = isSelected))
        }
        adapterPoll.replaceAll(items)
    }

    fun setupListeners() {

        findViewById<Button>(AppR.id.btnEnter).setOnClickListener(object : View.OnClickListener {

            // After a click, further clicks are ignored until delayMs has passed, so one tap sends
            // at most one complaint.
            private val delayMs: Long = ViewCompatUtils.DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    presenter.send()
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })

        // Each edit copies the full comment text to the presenter before rechecking whether the
        // button can be enabled.
        findViewById<TextInputEditText>(AppR.id.etComment).textChangedListener {
            afterTextChanged {
                presenter.text = it.toString()
                presenter.checkButton()
            }
        }
        findViewById<RecyclerView>(AppR.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(AppR.id.recyclerView).adapter = adapterPoll
        pollSelectManager = PollOptionsManager(adapterPoll)
        // Picking an option sets the reason by its index, rechecks the button, then asks the
        // presenter to regenerate the option list.
        pollDelegate = OptionDelegate(this) { i ->
            presenter.setPostReasonByIndex(i)
            presenter.checkButton()
            presenter.regenerateList()

        }

        adapterPoll.delegatesManager.addDelegate(pollDelegate)
    }

    override fun setForPost() {
        findViewById<TextView>(AppR.id.tvText).setText(R.string.complaint_publication)
    }

    override fun setForProfile() {
        findViewById<TextView>(AppR.id.tvText).setText(R.string.complaint_user)
    }
}
