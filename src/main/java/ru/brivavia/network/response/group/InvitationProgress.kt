/*
 * Holds two flags, join and invite, reported for an invitation's progress.
 */
package ru.brivavia.network.response.group

class InvitationProgress(
        val join: Boolean,
        val invite: Boolean
)
