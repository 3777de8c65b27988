/*
 * Immutable value of five boolean password-rule flags, compared field by field through data-class
 * equality.
 */
package ru.brivavia.auth.snils.register.password

data class Highlights(
    val minPasswordLength: Boolean,
    val isUpperCaseLettersRequired: Boolean,
    val isLowerCaseLettersRequired: Boolean,
    val isNumbersRequired: Boolean,
    val isSymbolsRequired: Boolean
)
