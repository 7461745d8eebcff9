/*
 * Reacts to access-map updates by looking up this group's entry and resetting the model's state
 * when the user loses access.
 */
package com.zalreria.chat.ui.groups

import androidx.compose.ui.text.input.TextFieldValue
import com.zalreria.chat.data.model.GroupAccess
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * 被踢(REMOVED)：清空消息、草稿和回复栏并标记已退群；解散(DISSOLVED)：清空回复栏并标记已解散
 */
internal class AccessCollector(private val model: GroupChatViewModel) : FlowCollector<Map<Long, GroupAccess>> {

    override suspend fun emit(value: Map<Long, GroupAccess>) {
        // A missing entry or any other status changes nothing.
        when (value[model.id]) {
            GroupAccess.REMOVED -> {
                // The map is replaced outright rather than merged, so earlier messages are gone.
                model.confirmed.value = emptyMap()
                model.input = TextFieldValue("")
                model.replying = null
                // Setting left also makes MessageCollector stop merging later messages.
                model.content.update { it.copy(error = null, left = true, typers = emptySet()) }
            }
            GroupAccess.DISSOLVED -> {
                model.replying = null
                model.content.update { it.copy(dissolved = true, typers = emptySet()) }
            }
            else -> {}
        }
    }
}
