/*
 * Reward record that Gson fills by matching JSON keys to these property names, including
 * large_icon.
 */
package ru.brivavia.network.response.rewards

class Reward(
    val id: Long,
    val title: String,
    val description: String,
    val large_icon: String,
    val skills: String


)
