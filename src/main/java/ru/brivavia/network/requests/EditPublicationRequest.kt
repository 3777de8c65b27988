/*
 * Request body for an edit by id, where title is null when omitted.
 */
package ru.brivavia.network.requests

class EditPublicationRequest(val id: Long, val text: String, val title: String? = null)
