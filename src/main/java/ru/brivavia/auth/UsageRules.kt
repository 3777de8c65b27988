/*
 * Holds an agreement's title and text plus the URL for accepting it.
 */
package ru.brivavia.auth

data class UsageRules(val agreementTitle: String,
                      val agreementText: String,
                      val acceptUrl: String)
