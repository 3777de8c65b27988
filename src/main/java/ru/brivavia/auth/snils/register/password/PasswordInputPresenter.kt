/*
 * Checks a password against the supplied PasswordSettings and submits the registration. The view
 * calls evaluatePassword on each edit to get per-rule highlights, and checkPasswordCorrespondence
 * to compare the repeat field. completePhoneRegistration sends the password only after
 * checkPassword passes. It runs the registration, then the state download, and reports the result
 * on the main thread.
 */
package ru.brivavia.auth.snils.register.password

import io.reactivex.android.schedulers.AndroidSchedulers
import ru.brivavia.auth.CompleteSnilsRegistration
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.network.response.auth.PasswordSettings
import ru.brivavia.users.DownloadState
import timber.log.Timber

class PasswordInputPresenter(val view: View,
                             val url: String,
                             val hash: String,
                             val login: String,
                             private val passwordSettings: PasswordSettings,
                             private val completeSnilsRegistration: CompleteSnilsRegistration,
                             private val downloadState: DownloadState
) : SubscriptionsPresenter() {
  override fun start() {
    // Shows the empty-password state, so a required rule starts unmet while an optional one
    // already shows as met.
    evaluatePassword("")
  }

  fun completePhoneRegistration(password: String) {
    // Repeats the same checks the view saw, so a password that fails any required rule never
    // reaches the network call.
    if (!checkPassword(password).isOk) {
      return
    }
    // The download starts only after registration completes, and an error from either step reaches
    // the error callback.
    subscriptions += completeSnilsRegistration.execute(CompleteSnilsRegistration.Params(url, login, "android", password, hash))
        .andThen(downloadState.execute(null))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          view.onLoginSuccess()
        }, {
          Timber.e(it)
          // Uses an empty string when the error carries no message.
          view.displayError(it.message ?: "")
        })
  }

  private fun containsSymbol(value: String): Boolean {
    return value.any { SPECIAL_CHARACTERS.contains(it) }
  }

  private fun containsLowerCase(value: String) = value.any { it.isLetter() && it.isLowerCase() }

  private fun containsUpperCase(value: String) = value.any { it.isLetter() && it.isUpperCase() }

  private fun containsNumber(value: String) = value.any { it.isDigit() }

  fun checkPasswordCorrespondence(password: String, repeat: String) {
    val match = password == repeat
    view.setCorrespondenceVisibility(match)
  }

  fun evaluatePassword(password: String) {
    val checkPasswordStrength = checkPassword(password)
    view.setRequiredThings(checkPasswordStrength)
  }

  private fun checkPassword(password: String): PasswordVerificationResult {
    // Each flag starts true when its rule is not required, so only required rules scan the
    // password; for example, with numbers optional, "Abc!" still counts as containing a number.
    var containsUpperCase = !passwordSettings.isUpperCaseLettersRequired
    var containsLowerCase = !passwordSettings.isLowerCaseLettersRequired
    var containsSymbol = !passwordSettings.isSymbolsRequired
    var containsNumber = !passwordSettings.isNumbersRequired

    val containsLength = password.length >= passwordSettings.minPasswordLength

    if (!containsUpperCase) containsUpperCase = containsUpperCase(password)
    if (!containsLowerCase) containsLowerCase = containsLowerCase(password)
    if (!containsNumber) containsNumber = containsNumber(password)
    if (!containsSymbol) containsSymbol = containsSymbol(password)
    val highlights = Highlights(containsLength, containsUpperCase, containsLowerCase, containsNumber, containsSymbol)

    // All five must hold: with minimum length 8 and every rule required, "Abcdef1!" passes, while
    // "abcdef1!" fails on the upper-case check.
    val strength = containsLength && containsUpperCase && containsLowerCase && containsNumber
        && containsSymbol
    return PasswordVerificationResult(strength, passwordSettings, highlights)
  }

  interface View {
    fun setCorrespondenceVisibility(isPasswordMatch: Boolean)
    fun showMain()
    fun showLoading()
    fun displayError(text: String)
    fun onLoginSuccess()
    fun goToMainScreen()
    fun setRequiredThings(result: PasswordVerificationResult)
  }

  companion object {
    /**
     * Only these characters count as symbols, so a space, backslash, double quote or tilde does
     * not satisfy the symbol rule.
     */
    val SPECIAL_CHARACTERS = "!@#$%&*()'+,-./:;<=>?[]^_`{|}".toCharArray()
  }
}
