/*
 * Wraps ApiClient profile calls and maps each returned DTO to a User through the toModel mappers.
 * Avatar URLs are built only when the user has an avatarVersion. The companion holds a local
 * nickname check that returns an error message, or null when the name is allowed.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.data.model.User
import com.zalreria.chat.data.remote.ApiClient
import java.io.File

/**
 * Profile operations on users (own profile, search, nickname, avatar), mapped to UI models.
 */
class ProfileRepository(private val api: ApiClient) {

    /** The signed-in user's own profile. */
    suspend fun me(): User = api.me().toModel()

    /** Search users matching [query]. */
    suspend fun searchUsers(query: String): List<User> = api.searchUsers(query).map { it.toModel() }

    /** Set the nickname (display name); returns the updated own user. */
    suspend fun updateNickname(name: String): User =
        api.updateProfile(name).toModel()

    /** Upload a new avatar image; returns the updated own user. */
    suspend fun uploadAvatar(file: File): User = api.uploadAvatar(file).toModel()

    /** Delete own avatar. */
    suspend fun deleteAvatar(): User = api.deleteAvatar().toModel()

    /** Resolve an avatar URL for any user. Null if no avatar. */
    fun avatarUrl(user: User): String? = user.avatarVersion?.let { api.avatarUrl(user.id, it) }

    companion object {
        const val MAX_NICKNAME = 32

        /** Trim + size/control-char gate. Returns an error message, or null when allowed. */
        fun validateNickname(name: String): String? {
            val s = name.trim()
            // Counts code points, not chars, so an emoji made of a surrogate pair counts as 1
            // toward the 32 limit.
            val len = s.codePointCount(0, s.length)
            return when {
                len == 0 -> "昵称不能为空"
                len > MAX_NICKNAME -> "昵称不能超过 $MAX_NICKNAME 个字"
                // Trimming already strips newlines at the edges, so this catches inner ones and
                // other control chars, plus U+2028 and U+2029.
                s.any { it.isISOControl() || it == '\u2028' || it == '\u2029' } -> "昵称不能包含换行"
                else -> null
            }
        }
    }
}
