/*
 * Builds a SpannableString for a full name, with the last name in a medium sans-serif face and the
 * text before it in the regular face. The one-argument form gets the last name from FullNameParser
 * first.
 */
package ru.brivavia.base

import android.text.SpannableString
import android.text.Spanned
import android.text.style.TypefaceSpan

import timber.log.Timber

object FullNameSpannable {

    private val firstNameStyleSpan = TypefaceSpan("sans-serif")
    private val lastNameStyleSpan = TypefaceSpan("sans-serif-medium")

    fun construct(fullName: String): SpannableString {
        val lastName = FullNameParser.parseLastName(fullName)
        return construct(fullName, lastName)
    }

    fun construct(fullName: String, lastName: String): SpannableString {
        val spannable = SpannableString(fullName)
        val lastNameStartIndex = getLastNameStartIndex(fullName, lastName)

        Timber.d("fullName = $fullName  lastName = $lastName  lastNameStartIndex = $lastNameStartIndex")

        // Spans are set only for a positive start, so the text stays unstyled when indexOf returns
        // -1 (not found) or 0 (the name opens the string); e.g. "Ivan Petrov" with "Petrov" gives
        // 5, so the first span is 0–4 and the last is 5–11.
        if (lastNameStartIndex > 0) {
            // The first-name span stops one character early to leave out the separator before the last name
            spannable.setSpan(firstNameStyleSpan, 0, lastNameStartIndex - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(lastNameStyleSpan, lastNameStartIndex, fullName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        return spannable
    }

    /**
     * A null last name maps to the string's length, which passes the check above and leaves an
     * empty last-name range.
     */
    private fun getLastNameStartIndex(fullName: String, lastName: String?): Int =
            if (lastName == null)
                fullName.length
            else
                fullName.indexOf(lastName)
}
