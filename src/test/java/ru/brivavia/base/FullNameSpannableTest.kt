/*
 * Checks that FullNameSpannable.construct gives the first word a sans-serif TypefaceSpan and the
 * second word sans-serif-medium, each span covering only its own word.
 */
package ru.brivavia.base

import android.text.style.TypefaceSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FullNameSpannableTest {

    @Test
    fun firstAndLastNamesGetTheirOwnWeights() {
        val name = FullNameSpannable.construct("Jane Doe")

        // Each span becomes the text it covers paired with its font family, in getSpans order.
        val spans = name.getSpans(0, name.length, TypefaceSpan::class.java)
            .map { name.substring(name.getSpanStart(it), name.getSpanEnd(it)) to it.family }
        assertEquals(listOf("Jane" to "sans-serif", "Doe" to "sans-serif-medium"), spans)
    }
}
