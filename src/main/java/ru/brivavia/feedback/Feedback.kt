/*
 * Plain value holder for a feedback text with app, company, email and phone fields.
 */
package ru.brivavia.feedback

data class Feedback(val appName: String,
                    val companyTitle: String,
                    val email: String,
                    val phoneNumber: String,
                    val text: String)
