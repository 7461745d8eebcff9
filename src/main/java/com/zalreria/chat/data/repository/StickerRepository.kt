/*
 * Keeps in-memory StateFlows of the user's sticker packs and favorite sticker ids, refreshed from
 * ApiClient, and stores recently used sticker ids in DataStore as one newline-joined string. Each
 * mutating method calls the API first and patches the local flows only after that call returns, so
 * a thrown error leaves local state unchanged. startSession should run before refresh or any pack
 * fetch, because toModel reads the session id to set each pack's mine flag. clearSession resets
 * the session id, both flows and the recent list.
 */
package com.zalreria.chat.data.repository

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.zalreria.chat.data.model.StickerPack
import com.zalreria.chat.data.remote.ApiClient
import com.zalreria.chat.data.remote.dto.StickerPackDto
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

class StickerRepository(
    private val preferences: DataStore<Preferences>,
    private val api: ApiClient,
) {
    /**
     * Read by toModel. While it is null (before startSession or after clearSession), no pack is
     * marked mine.
     */
    @Volatile private var myId: Long? = null

    fun startSession(userId: Long) {
        myId = userId
    }

    /** 清空会话：当前用户、表情包、收藏与最近使用。 */
    suspend fun clearSession() {
        myId = null
        _packs.value = emptyList()
        _favorites.value = emptyList()
        clearRecent()
    }

    /**
     * A missing key gives an empty list, and empty segments from split are dropped, so a stored
     * empty string also yields an empty list.
     */
    val recent: Flow<List<String>> = preferences.data.map { prefs ->
        prefs[RECENT]?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()
    }

    /** 我所有可用表情包（自建 + 收藏）。 */
    private val _packs = MutableStateFlow<List<StickerPack>>(emptyList())
    val packs: StateFlow<List<StickerPack>> = _packs.asStateFlow()

    /** 收藏的单张表情 id（有序）。 */
    private val _favorites = MutableStateFlow<List<String>>(emptyList())
    val favorites: StateFlow<List<String>> = _favorites.asStateFlow()

    /**
     * 在线拉取所有数据。
     * 说明：方法内部使用 coroutineScope + async 并发拉取表情包与收藏。
     */
    suspend fun refresh() = coroutineScope {
        // Both requests run concurrently. Packs are assigned before favorites are awaited, so a
        // failed favorites request can leave packs already replaced.
        val packsDeferred = async { api.stickerPacks().map(::toModel) }
        val favsDeferred = async { api.favoriteStickers() }
        _packs.value = packsDeferred.await()
        _favorites.value = favsDeferred.await()
    }

    /** 单个表情包（含全部 stickerId）。 */
    suspend fun pack(id: String): StickerPack = toModel(api.stickerPack(id))

    /** 某张表情所属包 id。 */
    suspend fun packOf(stickerId: String): String? = api.sticker(stickerId).packId

    /** 新建表情包。 */
    suspend fun createPack(title: String): StickerPack {
        val pack = toModel(api.createStickerPack(title.trim()))

        // A new pack goes to the front; the list is not checked for an existing entry with the
        // same id.
        _packs.update { listOf(pack) + it }
        return pack
    }

    /** 重命名。 */
    suspend fun renamePack(id: String, title: String): StickerPack {
        val pack = toModel(api.renameStickerPack(id, title.trim()))

        // replace only swaps a matching entry; if the id is not in the list, nothing is added.
        replace(pack)
        return pack
    }

    /** 删除表情包。 */
    suspend fun removePack(id: String) {
        api.removeStickerPack(id)
        _packs.update { list -> list.filterNot { it.id == id } }
    }

    /** 收藏他人表情包。 */
    suspend fun installPack(id: String): StickerPack {
        val pack = toModel(api.installStickerPack(id))

        // Any existing entry with this id is dropped before prepending, so reinstalling moves the
        // pack to the front instead of duplicating it.
        _packs.update { list ->
            listOf(pack) + list.filterNot { it.id == id }
        }
        return pack
    }

    /** 给表情包加贴纸。返回新 stickerId。 */
    suspend fun addToPack(packId: String, webp: File): String {
        val dto = api.addSticker(packId, webp)

        _packs.update { list ->
            list.map { pack ->
                if (pack.id == packId) {
                    // The new id is appended at the end. If no pack matches packId, the list is
                    // left unchanged.
                    pack.copy(stickers = pack.stickers + dto.id)
                } else {
                    pack
                }
            }
        }
        return dto.id
    }

    /** 删一张贴纸，并从收藏中移除。 */
    suspend fun deleteSticker(packId: String, stickerId: String) {
        api.deleteSticker(stickerId)

        _packs.update { list ->
            list.map { pack ->
                if (pack.id == packId) {
                    // List minus removes only the first occurrence of stickerId.
                    pack.copy(stickers = pack.stickers - stickerId)
                } else {
                    pack
                }
            }
        }

        _favorites.update { it - stickerId }
    }

    /** 收藏单张表情（移到最前）。 */
    suspend fun addFavorite(id: String) {
        api.addFavoriteSticker(id)
        // Moves the id to the front without duplicating it, e.g. [a, b, c] with b becomes [b, a,
        // c].
        _favorites.update { listOf(id) + (it - id) }
    }

    /** 直接从散文件收藏。返回新 stickerId。 */
    suspend fun uploadFavorite(webp: File): String {
        val dto = api.uploadFavoriteSticker(webp)
        _favorites.update { listOf(dto.id) + it }
        return dto.id
    }

    /** 取消收藏单张表情。 */
    suspend fun removeFavorite(id: String) {
        api.removeFavoriteSticker(id)
        _favorites.update { it - id }
    }

    private fun replace(pack: StickerPack) {
        _packs.update { list ->
            list.map { if (it.id == pack.id) pack else it }
        }
    }

    /** isOwn = 是当前登录用户创建。 */
    private fun toModel(dto: StickerPackDto): StickerPack {
        val owner = dto.owner.toModel()
        val me = myId
        // Compares the owner id from the DTO with the session id captured once in me.
        val isOwn = me != null && dto.owner.id == me

        return StickerPack(
            id = dto.id,
            title = dto.title,
            owner = owner,
            stickers = dto.stickers,
            added = dto.added,
            mine = isOwn
        )
    }

    /** 标记最近使用。 */
    suspend fun used(id: String) {
        preferences.edit { prefs ->
            val existing = prefs[RECENT]?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()
            // Most recent first, deduplicated, capped at RECENT_LIMIT. For example, [x, y, id]
            // becomes [id, x, y]; a 21st distinct id pushes out the oldest one.
            val updated = (listOf(id) + (existing - id)).take(RECENT_LIMIT)
            prefs[RECENT] = updated.joinToString("\n")
        }
    }

    /** 清空最近使用。 */
    suspend fun clearRecent() {
        preferences.edit { prefs ->
            prefs.remove(RECENT)
        }
    }

    /** 贴纸文件 URL。 */
    fun fileUrl(id: String): String = api.stickerFileUrl(id)

    companion object {
        const val RECENT_LIMIT = 20
        const val MAX_PICK = 10
        const val MAX_STICKERS_PER_PACK = 120
        private val RECENT = stringPreferencesKey("recent")

        /**
         * 客户端标题校验。
         * 返回 null 表示合法；否则返回人可读的原因。
         * 规则：trim；trim 后为空非法；> 32 码点非法；含换行/控制字符非法。
         */
        fun validateTitle(title: String): String? {
            val trimmed = title.trim()

            // Counts code points rather than chars, so a character written as a surrogate pair
            // counts as one toward the 32 limit.
            val length = trimmed.codePointCount(0, trimmed.length)

            if (length == 0) return "标题不能为空"

            if (length > 32) return "标题不能超过 32 个字"

            // 换行 / 控制字符 全拒，含 U+2028 / U+2029
            for (ch in trimmed) {
                // trim already removed leading and trailing chars up to U+0020, so only inner
                // newlines or tabs reach this check. U+2028 and U+2029 are not ISO controls, which
                // is why they are tested separately.
                if (Character.isISOControl(ch)) return "标题不能包含换行"
                if (ch == '\u2028' || ch == '\u2029') return "标题不能包含换行"
            }

            return null
        }
    }
}
