/*
 * Screen for editing the user's contact details and social accounts. onCreate builds the
 * presenter, and presenter.start() leads back into setInfo, which fills the fields and wires the
 * work-phone row. Save sends every field and the switch state to the presenter, and the presenter
 * drives the screen's states through the View callbacks. The work phone is edited in
 * WorkPhoneActivity, and the value it returns goes only into tvWorkPhone until the next save.
 */
package ru.brivavia.user.settings.contacts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import com.amplitude.api.Amplitude
import kotlinx.android.synthetic.main.activity_contacts_settings.*
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.user.settings.contacts.work_phone.WorkPhoneActivity
import ru.brivavia.users.AccountType
import ru.brivavia.users.BigUser
import ru.kingdom.R

class ContactsSettingsActivity : BaseActivity(), ContactsSettingsPresenter.View, LoadState {

    lateinit var presenter: ContactsSettingsPresenter

    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override val mainView: View
        get() = findViewById(R.id.llBase)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts_settings)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)

        setListeners()
        Amplitude.getInstance().logEvent("Opened ActivityContactsSettings")

        // Listeners are set before the presenter exists, but the save listener reads presenter
        // only when clicked, so the lateinit field is filled by then.
        presenter = ContactsSettingsPresenter(
                this,
                Injection.provideGetMyBigUser(this),
                Injection.provideUpdateWorkPhone(),
                Injection.provideSaveAccounts(),
                Injection.updatePhoneVisibility(),
                Injection.uiScheduler
        )
        presenter.start()
    }

    fun setListeners() {
        btnSave.setOnClickListener(object : View.OnClickListener {
            val delayMs = DEFAULT_DELAY_MS

            /**
             * Переменная показывает была ли нажата кнопка
             * пока еще не ушел Runnable
             */
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    presenter.onSaveClick(
                            etVkontakte.text.toString(),
                            etFacebook.text.toString(),
                            etTelegram.text.toString(),
                            etSkype.text.toString(),
                            etTwitter.text.toString(),
                            etSlack.text.toString(),
                            etInstagram.text.toString(),
                            etLinkedin.text.toString(),
                            !switchEnableEditing.isChecked,
                            tvWorkPhone.text.toString())
                    btnSave.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(etVkontakte, 0)
        imm.showSoftInput(etFacebook, 0)
        imm.showSoftInput(etTelegram, 0)
        imm.showSoftInput(etSkype, 0)
        imm.showSoftInput(etTwitter, 0)
        imm.showSoftInput(etSlack, 0)
        imm.showSoftInput(etInstagram, 0)
    }

    override fun showToast(messageRes: Int) {
        switchToMain(true)
        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show()
    }

    /**
     * Any touch while a view has focus closes the keyboard. The event is still passed on, so
     * normal touch handling goes ahead.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (currentFocus != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun goOut() {
        finish()
    }

    override fun showContent() {
        switchToMain(true)
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun reloadAction() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // requestCode and resultCode are not checked, so any result that carries data replaces the
        // work phone text. If "extra_phone" is absent, the text is set to null.
        if (data != null) {
            val phone = data.getStringExtra("extra_phone")
            tvWorkPhone.text = phone
        }
    }

    override fun setInfo(bigUser: BigUser) {
        etPhoneMobile.setText(bigUser.contacts.phone)
        etEmail.setText(bigUser.contacts.email)
        tvWorkPhone.text = bigUser.contacts.workPhone

        // Account types that match no branch are skipped. If two accounts share a type, the later
        // one overwrites the earlier one's field.
        for (account in bigUser.contacts.accounts) {
            when (AccountType.fromString(account.type)) {
                AccountType.VK -> etVkontakte.setText(account.value)
                AccountType.FACEBOOK -> etFacebook.setText(account.value)
                AccountType.TELEGRAM -> etTelegram.setText(account.value)
                AccountType.SKYPE -> etSkype.setText(account.value)
                AccountType.TWITTER -> etTwitter.setText(account.value)
                AccountType.SLACK -> etSlack.setText(account.value)
                AccountType.INSTAGRAM -> etInstagram.setText(account.value)
                AccountType.LINKEDIN -> etLinkedin.setText(account.value)
                else -> {
                }
            }
        }
        switchEnableEditing.isChecked = bigUser.contacts.isPhoneHidden

        // This listener is replaced on each setInfo call. It captures the bigUser given at that
        // call, so WorkPhoneActivity is opened with that work phone, not with any value put into
        // tvWorkPhone since.
        rlWorkPhone.setOnClickListener(object : View.OnClickListener {
            val delayMs = DEFAULT_DELAY_MS

            /**
             * Переменная показывает была ли нажата кнопка
             * пока еще не ушел Runnable
             */
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    startActivityForResult(WorkPhoneActivity.createIntent(this@ContactsSettingsActivity, bigUser.contacts.workPhone), OPEN_WORK)
                    rlWorkPhone.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
    }

    /**
     * A null message leaves the error text empty.
     */
    override fun showError(message: String?) {
        switchToError(true)
        tvErrorMessage.text = message
    }

    companion object {
        /**
         * Request code for WorkPhoneActivity. onActivityResult does not compare against it.
         */
        const val OPEN_WORK = 0

        fun createIntent(context: Context): Intent {
            return Intent(context, ContactsSettingsActivity::class.java)
        }
    }
}
