package ru.brivavia.network.requests.complain

/**
 * The value string, not the enum name, is the reason code.
 */
enum class PostComplainReason(val value: String = "") {
    RULES("RulesViolation"), //Нарушение правил
    SPAM("SpamAndExperienceFarming"), // Спам и накрутка опыта
    CHEATING("CurrencyCheating"), // Обман с валютой
    VIOLENCE("ViolenceAndHostility"), // Насилие и вражда
    ADULTS("MaterialsForAdults"); // 18+
}
