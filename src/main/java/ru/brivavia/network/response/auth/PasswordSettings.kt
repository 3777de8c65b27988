/*
 * Holds password rules read by Gson from snake_case JSON keys, one minimum length and six on/off
 * flags; the extensions in TokenResponses.kt turn it into a JSON string and back with the same
 * keys.
 */
package ru.brivavia.network.response.auth

import com.google.gson.annotations.SerializedName

/**
 * Gson fills this data class without running its constructor, so a key missing from the JSON
 * leaves 0 or false.
 */
data class PasswordSettings(
        @SerializedName("min_password_length") val minPasswordLength: Int,
        @SerializedName("is_exclude_repeats") val isExcludeRepeats: Boolean,
        @SerializedName("is_exclude_easy_combinations") val isExcludeEasyCombinations: Boolean,
        @SerializedName("is_upper_case_letters_required") val isUpperCaseLettersRequired: Boolean,
        @SerializedName("is_lower_case_letters_required") val isLowerCaseLettersRequired: Boolean,
        @SerializedName("is_numbers_required") val isNumbersRequired: Boolean,
        @SerializedName("is_symbols_required") val isSymbolsRequired: Boolean
)
