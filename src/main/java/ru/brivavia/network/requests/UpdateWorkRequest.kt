/*
 * Wraps a list of Work entries in a single items field.
 */
package ru.brivavia.network.requests

import ru.brivavia.users.Work

data class UpdateWorkRequest(val items: List<Work>)
