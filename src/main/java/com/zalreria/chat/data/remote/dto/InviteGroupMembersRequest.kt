/*
 * Serializable request body wrapping the list of member ids to invite.
 */
package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class InviteGroupMembersRequest(
    val memberIds: List<Long>,
)
