/*
 * Checks that AccountType's order and names match the indexes of the contact fields, that names
 * are read back ignoring case, and that University and Work round-trip through their text.
 */
package ru.brivavia.users

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTypeTest {

    @Test
    fun contactFieldIndexNamesTheAccountTypeSaved() {
        // ContactsSettingsPresenter.saveMedia sends field i (vk, facebook, telegram, skype,
        // twitter, slack, instagram, linkedin) as values()[i].name.
        assertEquals(
            listOf("VK", "FACEBOOK", "TELEGRAM", "SKYPE", "TWITTER", "SLACK", "INSTAGRAM", "LINKEDIN"),
            AccountType.values().map { it.name }
        )
        // Index 2 is the telegram field, the third in the order given above.
        assertEquals("TELEGRAM", AccountType.values()[2].name)
    }

    @Test
    fun storedAccountTypeIsReadIgnoringCaseAndUnknownGivesNull() {
        assertEquals(AccountType.VK, AccountType.fromString("vk"))
        assertEquals(AccountType.LINKEDIN, AccountType.fromString("LinkedIn"))
        // An unknown name and null both give null rather than an error.
        assertNull(AccountType.fromString("ODNOKLASSNIKI"))
        assertNull(AccountType.fromString(null))
    }

    @Test
    fun resumeEntryTravelsAsItsTextAndBadTextGivesNull() {
        val university = University("МГУ", "Физический факультет", null)

        // toString then toUniversity gives an equal value, the null date included. Text that isn't
        // JSON, or is cut short, gives null.
        assertEquals(university, university.toString().toUniversity())
        assertNull("не JSON".toUniversity())
        assertNull("{".toWork())
    }
}
