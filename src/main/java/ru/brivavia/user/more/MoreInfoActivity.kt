/*
 * Displays a user's extended profile: region, subdivision, position, hobbies, contacts, social
 * accounts, birthday, follower and group counts, and received badges. onCreate inflates the
 * layout, wires click listeners, the cross-fade animator and the badge list, then builds a
 * MoreInfoPresenter from the intent's user id and injected sources and calls start. Through the
 * View callbacks showLoading, setUserInfo and showError, the screen switches between its loading,
 * content and error states. The click listeners and the retry action reach back into the presenter
 * for userId and reload.
 */
package ru.brivavia.user.more

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude

import java.text.SimpleDateFormat

import kotlinx.android.synthetic.main.activity_user_more_info.*

import ru.brivavia.app.R
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.extensions.onClick
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.internal.di.Injection
import ru.brivavia.user.reward.RewardInfoActivity
import ru.brivavia.user.resume.ResumeActivity
import ru.brivavia.user.list.UserListActivity
import ru.brivavia.group.list.GroupsListActivity
import ru.brivavia.users.AccountType
import ru.brivavia.users.BigUser
import ru.brivavia.users.User

import timber.log.Timber

class MoreInfoActivity : BaseActivity(), LoadState, MoreInfoPresenter.View {

    /**
     * Holds the badges shown in rvAwards; the badge click callback reads items from this adapter
     * by position.
     */
    private val adapter = DelegationAdapter()
    lateinit var presenter: MoreInfoPresenter
    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    /**
     * Looked up with findViewById on every access, so it only resolves after setContentView has
     * run.
     */
    override val mainView: View get() = findViewById<NestedScrollView>(R.id.vgRoot)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ru.kingdom.R.layout.activity_user_more_info)
        setListeners()
        initCrossFadeAnimator()
        initRecyclerView()
        addLoadAndErrorViews(this)
        Amplitude.getInstance().logEvent("Opened MoreInfo")
        // If the extra is absent the id falls back to -1; createIntent always puts it.
        presenter = MoreInfoPresenter(
                this,
                intent.getLongExtra(EXTRA_USER_ID, -1),
                Injection.provideGetBigUser(),
                Injection.provideAuthDataSource(this),
                Injection.uiScheduler
        )
        // Runs last, so every view the callbacks touch is already inflated and wired.
        presenter.start()
    }

    private fun initRecyclerView() {
        // The callback gets an adapter position and casts that item to User.Badge; setUserInfo
        // fills this adapter only from user.badges.received.
        adapter.delegatesManager.addDelegate(UserRewardsDelegate(this) { position ->
            val badge = adapter.getItem(position) as User.Badge
            startActivity(RewardInfoActivity.createIntent(this, badge.id))
        })
        // Horizontal and not reversed, so badges run left to right in list order.
        rvAwards.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvAwards.adapter = adapter
    }

    /**
     * Switches to the error state first, then shows the message; passing null to a TextView shows
     * empty text.
     */
    override fun showError(message: String?) {
        switchToError(true)
        tvErrorMessage.text = message
    }

    /**
     * Each optional field is null-or-blank checked: such a row is hidden, otherwise it is made
     * visible and filled. Setting VISIBLE explicitly restores a row that an earlier call had
     * hidden, since reload can deliver the user again.
     */
    override fun setUserInfo(user: BigUser) {
        switchToMain(true)
        val city = user.region
        if (city.isNullOrBlank()) llCity.visibility = View.GONE else {
            llCity.visibility = View.VISIBLE
            tvCity.text = user.region
        }
        val division = user.subdivision
        if (division.isNullOrBlank()) llDivision.visibility = View.GONE else {
            llDivision.visibility = View.VISIBLE
            tvDivision.text = user.subdivision
        }
        val work = user.position
        if (work.isNullOrBlank()) llWork.visibility = View.GONE else {
            llWork.visibility = View.VISIBLE
            tvWork.text = user.position
        }
        val hobbies = user.info.hobby
        if (hobbies.isNullOrBlank()) llHobbies.visibility = View.GONE else {
            llHobbies.visibility = View.VISIBLE
            tvHobbies.text = user.info.hobby
        }
        val note = user.info.aboutMe
        if (note.isNullOrBlank()) llNote.visibility = View.GONE else {
            llNote.visibility = View.VISIBLE
            tvNote.text = user.info.aboutMe
        }
        val languages = user.info.languages
        if (languages.isNullOrBlank()) llLanguages.visibility = View.GONE else {
            llLanguages.visibility = View.VISIBLE
            tvLanguages.text = user.info.languages
        }
        val mobilePhone = user.contacts.phone
        if (mobilePhone.isNullOrBlank()) vgMobilePhone.visibility = View.GONE else {
            vgMobilePhone.visibility = View.VISIBLE
            tvMobilePhone.text = user.contacts.phone
        }
        val workPhone = user.contacts.workPhone
        if (workPhone.isNullOrBlank()) vgWorkPhone.visibility = View.GONE else {
            vgWorkPhone.visibility = View.VISIBLE
            tvWorkPhone.text = user.contacts.workPhone
        }
        val email = user.contacts.email
        if (email.isNullOrBlank()) vgEmail.visibility = View.GONE else {
            vgEmail.visibility = View.VISIBLE
            tvEmail.text = user.contacts.email
        }
        // Each recognised account type writes its value into its own TextView; a later account of
        // the same type overwrites an earlier one, and unrecognised types fall into else and are
        // skipped.
        for (account in user.contacts.accounts) {
            when (AccountType.fromString(account.type)) {
                AccountType.VK -> tvVkontakte.text = account.value
                AccountType.FACEBOOK -> tvFacebook.text = account.value
                AccountType.TELEGRAM -> tvTelegram.text = account.value
                AccountType.SKYPE -> tvSkype.text = account.value
                AccountType.TWITTER -> tvTwitter.text = account.value
                AccountType.SLACK -> tvSlack.text = account.value
                AccountType.INSTAGRAM -> tvInstagram.text = account.value
                AccountType.LINKEDIN -> tvLinkedin.text = account.value
                else -> Unit
            }
        }
        Timber.i("Vkontakte: ${tvVkontakte.text}")
        // Visibility is judged from the TextView text after the loop, so a blank account value
        // hides its row just as a missing account does.
        if (tvVkontakte.text.toString().isBlank())
            vgVkontakte.visibility = View.GONE
        if (tvFacebook.text.toString().isBlank())
            vgFacebook.visibility = View.GONE
        if (tvTelegram.text.toString().isBlank())
            vgTelegram.visibility = View.GONE
        if (tvSkype.text.toString().isBlank())
            vgSkype.visibility = View.GONE
        if (tvTwitter.text.toString().isBlank())
            vgTwitter.visibility = View.GONE
        if (tvSlack.text.toString().isBlank())
            vgSlack.visibility = View.GONE
        if (tvInstagram.text.toString().isBlank())
            vgInstagram.visibility = View.GONE
        if (tvLinkedin.text.toString().isBlank())
            vgLinkedin.visibility = View.GONE
        val birthday = user.info.birthDate
        if (birthday != null) {
            Timber.i("User birthday is $birthday")
            // Comparing with true treats a null flag as false. With the year hidden, 5 March 1990
            // renders as "05" plus the month name in the default locale; otherwise it renders as
            // "05.03.1990".
            val dateFormat = if (user.info.isHiddenYearBirthDate == true) {
                SimpleDateFormat("dd MMMM")
            } else {
                SimpleDateFormat("dd.MM.yyyy")
            }
            tvBirthdayDate.text = dateFormat.format(birthday)
        } else {
            llBirthday.visibility = View.GONE
        }
        // Counters are shown as plain numbers, with no formatting.
        tvReaders.text = user.counters.followers.toString()
        tvGroups.text = user.counters.groups.toString()
        // With badges present, the list replaces the placeholder; clear before addAll makes a
        // repeat call replace the items instead of appending.
        if (user.badges.received.isNotEmpty()) {
            vgAwards.visibility = View.VISIBLE
            rlNoAwards.visibility = View.GONE
            adapter.clear()
            adapter.addAll(user.badges.received)
        } else {
            vgAwards.visibility = View.GONE
            rlNoAwards.visibility = View.VISIBLE
        }
    }

    override fun showLoading() = switchToLoad(true)

    /**
     * Each listener reads presenter.userId when clicked, not when registered. So it is fine that
     * presenter is assigned later in onCreate, as long as clicks only arrive after onCreate
     * completes.
     */
    fun setListeners() {
        rlResume.onClick {
            startActivity(ResumeActivity.createIntent(this@MoreInfoActivity, presenter.userId))
        }
        rlReaders.onClick {
            startActivity(UserListActivity.openForFollowers(this@MoreInfoActivity, presenter.userId))
        }
        rlGroups.onClick {
            startActivity(GroupsListActivity.forViewingUserGroups(this@MoreInfoActivity, presenter.userId))
        }
    }

    /**
     * Retry from the error state goes straight to the presenter, which keeps the user id it was
     * built with.
     */
    override fun reloadAction() {
        presenter.reload()
    }

    companion object {
        const val EXTRA_USER_ID = "EXTRA_USER_ID"

        /**
         * Puts the id under EXTRA_USER_ID, which onCreate reads back with getLongExtra.
         */
        fun createIntent(context: Context, userId: Long): Intent =
                Intent(context, MoreInfoActivity::class.java).putExtra(EXTRA_USER_ID, userId)
    }

}
