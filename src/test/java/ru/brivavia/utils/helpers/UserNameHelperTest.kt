/*
 * Checks that an avatar's initials are the upper-cased first letters of the name's first two
 * words.
 */
package ru.brivavia.utils.helpers

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserNameHelperTest {

    @Test
    fun avatarWithoutPhotoShowsInitialsOfFirstTwoWords() {
        assertEquals("ИП", UserNameHelper.getInitials("Иван Петров"))
        // Case, extra spaces and a third word make no difference.
        assertEquals("ИП", UserNameHelper.getInitials("  иван   петров Сергеевич "))
        assertEquals("A", UserNameHelper.getInitials("anna"))
        // Characters that aren't letters are skipped before the initial is taken.
        assertEquals("ОК", UserNameHelper.getInitials("(Олег) -Кузнецов"))
        // A name with no letters gives an empty string.
        assertEquals("", UserNameHelper.getInitials(" - "))
    }
}
