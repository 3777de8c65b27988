package ru.brivavia.users

/**
 * The social accounts a profile can show. The declaration order is the order of the contact
 * settings fields: ContactsSettingsPresenter.saveMedia sends field i as values()[i].name.
 */
enum class AccountType {
    VK,
    FACEBOOK,
    TELEGRAM,
    SKYPE,
    TWITTER,
    SLACK,
    INSTAGRAM,
    LINKEDIN;

    companion object {
        /**
         * Matches a type name ignoring case; null for a missing or unknown type.
         */
        fun fromString(type: String?): AccountType? =
            values().firstOrNull { it.name.equals(type, ignoreCase = true) }
    }
}
