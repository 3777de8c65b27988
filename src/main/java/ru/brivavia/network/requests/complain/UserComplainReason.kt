/*
 * Reasons for complaining about a user, each carrying the string it is sent as.
 */
package ru.brivavia.network.requests.complain

enum class UserComplainReason(val value: String = "") {
    SPAM("Spam"), // Спам
    CHEATING("Cheating"), // Обман
    INSULTS("Insults"), // Оскорбления
    FAKE_PROFILE("FakeProfile"), // Фейковый аккаунт
    ADULTS("MaterialsForAdults"); // 18+
}
