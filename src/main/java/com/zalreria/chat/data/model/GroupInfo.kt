/*
 * Holds a group's full details, from which a compact summary is built.
 */
package com.zalreria.chat.data.model

/** Full group details, including its member list. */
data class GroupInfo(
    val id: Long,
    val title: String,
    val ownerId: Long,
    val avatarVersion: String?,
    val createdAt: Long,
    val endedAt: Long?,
    val members: List<User>
) {
    /**
     * memberCount is the member list's size, so three members give 3.
     */
    val summary get() = GroupSummary(title, ownerId, avatarVersion, members.size)
}
