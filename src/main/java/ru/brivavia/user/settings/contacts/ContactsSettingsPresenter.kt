/*
 * Loads the current user's profile on start and caches it in bigUser. On save it checks eight
 * social-account fields, then writes the accounts, the phone visibility and the work phone in one
 * sequential Rx chain. getMe must finish before a save, because saveMedia and updateWorkPhone
 * compare the input with the cached bigUser to skip unchanged values. Results are observed on the
 * UI scheduler and sent to the View callbacks, and each subscription is added to the inherited
 * subscriptions.
 */
package ru.brivavia.user.settings.contacts

import androidx.annotation.StringRes
import io.reactivex.Completable
import io.reactivex.Scheduler
import java.util.regex.Pattern
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.users.Account
import ru.brivavia.users.AccountType
import ru.brivavia.users.BigUser
import ru.brivavia.users.GetMyBigUser
import ru.brivavia.users.SaveSocialAccounts
import ru.brivavia.users.UpdatePhoneVisibility
import ru.brivavia.users.UpdateWorkPhone
import ru.brivavia.utils.rx.UiThread
import ru.kingdom.R
import timber.log.Timber

class ContactsSettingsPresenter(private val view: View,
                                private val getBigUser: GetMyBigUser,
                                private val setWorkPhone: UpdateWorkPhone,
                                private val saveSocialAccounts: SaveSocialAccounts,
                                private val changePhoneVisibility: UpdatePhoneVisibility,
                                @UiThread private val uiScheduler: Scheduler) : SubscriptionsPresenter() {

    /**
     * Null until getMe succeeds; saveMedia dereferences it with !!, so a save needs the profile to
     * be loaded first.
     */
    var bigUser: BigUser? = null

    /**
     * Matches runs of letters, digits and underscores, optionally separated by whitespace; an
     * empty string matches too.
     */
    private val USERNAME_PATTERN = Pattern.compile("^[_A-Za-z0-9]*((\\s)*[_A-Za-z0-9])*$")

    override fun start() {
        getMe()
    }

    fun onSaveClick(vkontakte: String, facebook: String, telegram: String, skype: String, twitter: String,
                    slack: String, instagram: String, linkedin: String,
                    isEnableShowing: Boolean, workPhone: String) {
        view.showLoading()
        val isVkontakteValid = isLinkValid(vkontakte)
        val isFacebookValid = isLinkValid(facebook)
        val isTelegramValid = isLinkValid(telegram)
        val isSkypeValid = isLinkValid(skype)
        val isTwitterValid = isLinkValid(twitter)
        val isSlackValid = isLinkValid(slack)
        val isInstagramValid = isLinkValid(instagram)
        val isLinkedinValid = isLinkValid(linkedin)

        // All eight fields must pass; a single bad field shows the toast, and nothing is saved.
        if (isVkontakteValid && isFacebookValid && isTelegramValid && isSkypeValid && isTwitterValid
                && isSlackValid && isInstagramValid && isLinkedinValid) {
            val saveMedias: Completable = saveMedia(vkontakte, facebook, telegram, skype, twitter,
                    slack, instagram, linkedin)
            val saveVisibility = setVisibility(isEnableShowing)
            val saveWorkPhone = updateWorkPhone(workPhone)
            // andThen runs the three saves in order; if one fails, the later ones are never
            // subscribed and the error goes to showError; on success goOut leaves the screen.
            subscriptions += (saveMedias.andThen(saveVisibility).andThen(saveWorkPhone).observeOn(uiScheduler).subscribe({
                view.goOut()
            }, { e ->
                Timber.e(e)
                view.showError(e.message)
            }))
        } else {
            view.showToast(R.string.profile_fields_verification_error)
        }
    }

    private fun isLinkValid(url: String): Boolean {
        if (url.isEmpty()) {
            //Если оставлять поле пустым, то все норм
            return true
        }
        // Besides the pattern, any space is refused; "john_doe1" passes, while "john doe" and
        // "t.me/x" are rejected.
        val usernameMatcher = USERNAME_PATTERN.matcher(url)
        if (!usernameMatcher.matches() || url.contains(" ")) {
            return false
        }
        return true
    }

    private fun updateWorkPhone(workPhone: String): Completable {
        // Skips the update when the text equals the cached work phone; a null bigUser or contacts
        // never equals the input, so the update then runs.
        if (workPhone == bigUser?.contacts?.workPhone) {
            return Completable.fromCallable { Timber.i("Same") }
        }
        return setWorkPhone.execute(workPhone)
    }

    fun saveMedia(vkontakte: String, facebook: String, telegram: String, skype: String, twitter: String,
                  slack: String, instagram: String, linkedin: String): Completable {
        val socials = listOf(vkontakte, facebook, telegram, skype, twitter, slack, instagram, linkedin)
        // Takes the shortcut only when the stored list has exactly eight accounts and each one
        // equals the input at the same index; otherwise every non-empty field is resent.
        if (bigUser!!.contacts.accounts.size == socials.size) { //если были введены все поля
            if (socials.indices.all { socials[it] == bigUser!!.contacts!!.accounts!![it].value }) {
                return Completable.fromCallable { Timber.i("They've not changed") }
            }
        }
        // Index i maps to AccountType.values()[i], so the parameter order must match the enum's
        // declaration order. Empty fields are dropped, so a cleared field is left out of the
        // request; e.g. only telegram filled sends one Account typed AccountType.values()[2].
        val accounts = socials.indices
                .map { i -> Account(AccountType.values()[i].name, socials[i]) }
                .filter { it.value.isNotEmpty() }
        return saveSocialAccounts.execute(SaveSocialAccounts.Params(accounts))
    }

    private fun setVisibility(isEnableShowing: Boolean): Completable {
        Timber.i("Is enable showing: $isEnableShowing")
        return changePhoneVisibility.execute(isEnableShowing)
    }

    private fun getMe() {
        view.showLoading()
        // Passes null as params; on success it caches the user before setInfo so that later saves
        // can compare against it.
        subscriptions += (getBigUser.execute(null)
                .observeOn(uiScheduler)
                .subscribe({ user ->
                    bigUser = user
                    view.setInfo(user)

                    view.showContent()
                }, { e ->
                    Timber.e(e)
                    view.showError(e.message)
                }))
    }

    interface View {
        fun goOut()
        fun setInfo(user: BigUser)
        fun showContent()
        fun showLoading()
        fun showError(message: String?)
        fun showToast(@StringRes messageId: Int)
    }
}
