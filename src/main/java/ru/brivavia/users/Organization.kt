/*
 * Bundles a list of people, their coworkers and one manager.
 */
package ru.brivavia.users

data class Organization(
    val users: List<People>,
    val coworkers: Coworkers,
    val manager: People
)
