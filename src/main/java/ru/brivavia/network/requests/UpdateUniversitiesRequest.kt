/*
 * Request body that wraps a list of University objects under the key items.
 */
package ru.brivavia.network.requests

import ru.brivavia.users.University

data class UpdateUniversitiesRequest(val items: List<University>)
