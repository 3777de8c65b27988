/*
 * Pairs the overall pass flag with the settings and per-rule highlights the view renders.
 */
package ru.brivavia.auth.snils.register.password

import ru.brivavia.network.response.auth.PasswordSettings

data class PasswordVerificationResult(val isOk: Boolean,
                                      val displayRules: PasswordSettings,
                                      val highlightRules: Highlights)
