package ru.brivavia.auth

/**
 * What e-mail login keeps from the home-code answer for the token step: the phone the user gave
 * (if any) and the code and uid the server sent.
 */
class HomeCodeHolder(
    val phone: String?,
    val code: String?,
    val uid: String?
)
