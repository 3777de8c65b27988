/*
 * Presenter for the SNILS input screen. Its start does nothing, and clearSnils does its only work.
 */
package ru.brivavia.auth.snils.register.snils

import ru.brivavia.base.SubscriptionsPresenter

class SnilsInputPresenter(val view: View): SubscriptionsPresenter() {

    override fun start() {
        //nothing to do
    }

    /**
     * Keeps only digits; isDigit also accepts non-ASCII digits.
     */
    fun clearSnils(text: String): String {
        return buildString {
            text.forEach { letter ->
                if (letter.isDigit()) {
                    append(letter)
                }
            }
        }
    }

    //region View

    interface View {
    }

    //endregion
}
