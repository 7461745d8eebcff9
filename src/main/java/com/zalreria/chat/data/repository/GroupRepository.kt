/*
 * Wraps the group API calls: each operation calls the server first, converts any returned reply to
 * GroupInfo, and only after that succeeds notifies ChatRepository, so an API error leaves chat
 * state unchanged.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.data.model.GroupInfo
import com.zalreria.chat.data.remote.ApiClient
import java.io.File

/** 群聊管理：创建 / 改名 / 邀请 / 踢人 / 退群 / 解散；改动后通知会话仓库。 */
class GroupRepository(
    private val api: ApiClient,
    private val chat: ChatRepository,
) {
    suspend fun get(id: Long): GroupInfo = api.group(id).toModel()

    suspend fun create(title: String, memberIds: List<Long>): GroupInfo =
        api.createGroup(title, memberIds).toModel().also {
            // Registers the new group with the chat repository before announcing the update.
            chat.rememberGroup(it.id)
            chat.groupUpdated(it.id)
        }

    suspend fun rename(id: Long, title: String): GroupInfo =
        api.renameGroup(id, title).toModel().also { chat.groupUpdated(id) }

    suspend fun invite(id: Long, memberIds: List<Long>): GroupInfo =
        api.inviteGroupMembers(id, memberIds).toModel().also { chat.groupUpdated(id) }

    suspend fun remove(id: Long, userId: Long) {
        api.removeGroupMember(id, userId)
        chat.groupUpdated(id)
    }

    suspend fun leave(id: Long) {
        api.leaveGroup(id)
        // Leaving removes the group locally instead of announcing an update.
        chat.removeGroup(id)
    }

    suspend fun dissolve(id: Long) {
        api.dissolveGroup(id)
        // Marks the group dissolved, then still announces an update, unlike leave.
        chat.dissolveGroup(id)
        chat.groupUpdated(id)
    }

    /** 上传群头像，返回更新后的群信息。 */
    suspend fun uploadAvatar(id: Long, file: File): GroupInfo =
        api.uploadGroupAvatar(id, file).toModel().also { chat.groupUpdated(id) }

    suspend fun deleteAvatar(id: Long): GroupInfo =
        api.deleteGroupAvatar(id).toModel().also { chat.groupUpdated(id) }

    /**
     * Builds the URL with no network call, passing version straight to the API client.
     */
    fun avatarUrl(id: Long, version: String): String = api.groupAvatarUrl(id, version)
}
