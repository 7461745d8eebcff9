package com.zalreria.chat.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Server frame announcing that the group conversation with this id was removed.
@Serializable
@SerialName("group_removed")
data class GroupRemovedFrame(val conversationId: Long) : ServerFrame
